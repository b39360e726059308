package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class GameWorld extends BaseCanvas
        implements GameListener {
    //--------------------- 字段定义 ---------------------//
    public static int frameCounter;

    /** 主摄像机 */
    public static Camera camera;

    /** 摄像机跟随时每帧的最大移动步长 */
    private static byte cameraSpeed = 10;

    /** 摄像机跟随模式(1=跟随格子坐标,2=跟随精灵) */
    private static byte phase;

    /** 摄像机跟随的格子坐标 */
    private static short arrowX;
    private static short arrowY;

    /** 摄像机跟随的精灵 */
    private static Actor focusSprite;
    /** 摄像机到达目标后关闭的对话 */
    private static Screen currentDialog;

    private static Actor[] effectSprites;

    // ---- 实体列表 ----
    /** 玩家精灵 */
    public static Enemy player;

    public static Vector npcList = new Vector();

    /**
     * 敌人列表
     */
    private static Vector actors = new Vector();

    /**
     * 子弹与特效列表
     */
    private static Vector effects = new Vector();

    private static Vector effectList = new Vector();

    private static Vector actorList = new Vector();

    private static Vector animations = new Vector();

    private static Vector pendingList;
    private static byte loadState;
    public static Screen mapScript;
    private static Screen activeDialog;
    private static short boxId;

    public static boolean inputLocked;

    private static Vector messages = new Vector();

    private static short[] blockedBounds = null;
    private static String lastMessage = "";

    // ---- 摄像机边界 ----
    private static short boundLeft;         // 左边界下限
    private static short boundTop;         // 上边界下限
    private static short boundRight;        // 右边界上限
    private static short boundBottom;       // 下边界上限

    private static boolean autoRun = true;
    private static boolean autoSaveOn = true;
    private static boolean canFly = false;
    private static boolean exitRequested;
    static Vector annotations;

    private Screen focusDialog;
    private boolean closeAtEnd;
    private String keyLabel;
    private static Vector actionLog = new Vector();

    public static Npc audioPlayer;

    private static boolean autoSave = true;
    private static boolean canFight = true;
    private static boolean canJump = true;
    /** 特效列表有改动 */
    private static boolean needRefresh;
    public static boolean dirty;

    private static Screen eventStream;

    // ---- 持续伤害区域 ----
    /** 持续伤害区域开关 */
    private static boolean continuanceActive;
    /** 持续伤害区域列表(每项为 x,y,w,h) */
    private static Vector continuanceList;

    private static GameDatabase backdrop;
    /** 任务列表 */
    public static Vector keyItems = new Vector();

    // ---- 屏幕震动 ----
    /** 震动计时 */
    private static int cameraBase = 0;
    /** 震动方式(0=不震动) */
    private static byte playerX = 0;
    /** 震动幅度 */
    private static byte fadeLevel;

    private static short stateCode;
    private static short itemCount;
    private static short frameCounter2;

    /** 震动剩余帧数 */
    private static int cameraOffsetX = 0;

    public static boolean soundOn = true;

    private static boolean enemyAiRun = true;

    // ---- 脚本等待条件 ----
    /** 监视敌人的方式(0=等待死亡,其他=等待血量降到下限) */
    private static short judgeMode;
    /** 敌人数量降到此值时继续脚本 */
    private static short enemyNumTarget = -1;
    /** 玩家血量降到此百分比时继续脚本 */
    private static short lastItemIndex = -1;
    /** 被监视的敌人 */
    private static Enemy judgeEnemy;

    private static short spareCounter;

    private static boolean gameOver;

    public static boolean debugMode;

    public static boolean allowSkip = true;

    public static byte difficulty = 3;

    public static boolean hardMode;

    private Vector pathNodes = new Vector();
    private short bossMoney;
    private byte[] bossRecoveryLevels;

    // ---- 定时火焰 ----
    private static byte[] fireData;
    private static int fireDelay;
    private static byte fireIndex;

    /** 条件满足后继续执行的脚本 */
    private static Screen cursorEffect;

    private static Vector questList = null;

    /** 玩家四周的位置(上、下、左、右) */
    public static short[][] spawnTable = new short[4][2];

    /** Boss行为开关 */
    private static boolean initialized = true;

    /** 小兵出场前的等待帧数 */
    private byte jumpHeight = 30;
    /** Boss技能序号 */
    private static byte[] mapDataBytes;
    private static boolean flashing;

    private static Skill combatPanel;
    private static byte skipCount;
    /** 待绘制的精灵(每项依次为精灵、X、Y、层次) */
    private static Vector partyMembers = new Vector();
    /** 小兵驻守的剩余帧数 */
    private short hpBarY;
    /** 小兵是否在场 */
    private boolean hasCompanion;
    /** 小兵出现的X范围 */
    private static short[] enemyHp;
    private static Image backgroundImage;
    private static boolean bossDefeated;
    private boolean bannerActive;
    private boolean bagOpen;

    /** 快捷栏物品 */
    public static GameEvent[] pickups = new GameEvent[4];
    private boolean arrowVisible;

    private static boolean blackScreen;
    private static boolean blackScreenSet;

    private static boolean cameraDirty;
    private static byte lastDirection = -1;

    //--------------------- 方法定义 ---------------------//

    public final void onStart() {
        // Nothing in the frame runs while backgroundImage is set, so camera, potions, enemy AI,
        // effects and the trailing tick/update calls all pause until it is cleared.
        if (backgroundImage != null) {
            return;
        }

        // 1. 摄像机跟随逻辑
        int targetX = -1;
        int targetY = -1;
        cameraFollow: {
            if (phase == 2) {
                if (focusSprite == null) {
                    break cameraFollow;
                }
                targetX = focusSprite.posX - MainCanvas.canvasWidth / 2;
                targetY = focusSprite.posY - MainCanvas.canvasHeight / 2;
            } else if (phase == 1) {
                // Centres the screen on a 16-pixel tile: tile 5 gives 16*5+8 = 88, minus half the
                // canvas width.
                targetX = 16 * arrowX + 8 - MainCanvas.canvasWidth / 2;
                targetY = 16 * arrowY + 8 - MainCanvas.canvasHeight / 2;
            }
            // 限制摄像机在地图边界内
            int clampedX = Math.max(targetX, boundLeft);
            int clampedY = Math.max(targetY, boundTop);
            int clampedRight = Math.min(clampedX, boundRight - MainCanvas.canvasWidth);
            int clampedBottom = Math.min(clampedY, boundBottom - MainCanvas.canvasHeight);
            // 平滑跟随（阻尼效果）
            int moveStep_X = Math.min(cameraSpeed, Math.abs(clampedRight - camera.getX()) / 2);
            int moveStep_Y = Math.min(cameraSpeed, Math.abs(clampedBottom - camera.getY()) / 2);
            int scrollX = 0;
            int scrollY = 0;
            if (camera.getY() < clampedBottom) {
                scrollY = moveStep_Y <= 2 ? clampedBottom - camera.getY() : moveStep_Y;
            } else if (camera.getY() > clampedBottom) {
                scrollY = moveStep_Y <= 2 ? clampedBottom - camera.getY() : -moveStep_Y;
            }
            if (camera.getX() < clampedRight) {
                scrollX = moveStep_X <= 2 ? clampedRight - camera.getX() : moveStep_X;
            } else if (camera.getX() > clampedRight) {
                scrollX = moveStep_X <= 2 ? clampedRight - camera.getX() : -moveStep_X;
            }

            camera.scrollBy(scrollX, scrollY);
            // 到达目标位置后关闭对话
            if (camera.getX() == clampedRight && camera.getY() == clampedBottom
                    && currentDialog != null) {
                currentDialog.dismissed = true;
                currentDialog = null;
            }
        }

        // 2. 玩家四周位置
        for (int idx = 0; idx < spawnTable.length; idx++) {
            spawnTable[idx][0] = (short) (player.posX + (idx < 2 ? 0 : 1) * ((idx == 2 ? -1 : 1) * 29));
            spawnTable[idx][1] = (short) (player.posY + (idx < 2 ? 1 : 0) * ((idx == 0 ? -1 : 1) * 19));
        }

        // 3. 自动使用药水
        boolean shouldUsePotion = false;
        int potionType = 0;
        // Health is checked first: at or below one fifth of max HP only a health potion (kind 9)
        // is considered, even if MP is also low and an MP potion is ready.
        if (player.hp <= player.maxHp / 5) {
            if (GameEvent.hpPotionReady) {
                shouldUsePotion = true;
                potionType = 9;
            }
        } else if (player.mp <= player.maxMp / 5 && GameEvent.mpPotionReady) {
            shouldUsePotion = true;
            potionType = 8;
        }
        if (shouldUsePotion) {
            for (int itemIdx = 0; itemIdx < GameEvent.items.length; itemIdx++) {
                if (GameEvent.items[itemIdx] != null
                        && (GameEvent.items[itemIdx].kind == potionType || GameEvent.items[itemIdx].kind == 10)) {
                    GameEvent.apply(player, GameEvent.items[itemIdx]);
                    for (int pickupIdx = 0; pickupIdx < pickups.length; pickupIdx++) {
                        if (pickups[pickupIdx] == GameEvent.items[itemIdx]) {
                            // A shortcut slot is cleared only when its item has one use left,
                            // which assumes GameEvent.removeItem then uses up that last charge.
                            if (pickups[pickupIdx].usesLeft == 1) {
                                pickups[pickupIdx] = null;
                            }
                            break;
                        }
                    }
                    GameEvent.removeItem(itemIdx);
                    break;
                }
            }
        }

        // 4. 摄像机震动效果
        if (camera != null) {
            cameraBase++;
            switch (playerX) {
                case 1:
                    // Modes 1 and 2 alternate +fadeLevel and -fadeLevel every frame, so the camera
                    // returns to its start position after each pair of frames.
                    if (cameraBase % 2 == 0) {
                        camera.posY += fadeLevel;
                        break;
                    }
                    camera.posY -= fadeLevel;
                    break;
                case 2:
                    if (cameraBase % 2 == 0) {
                        camera.posX += fadeLevel;
                        break;
                    }
                    camera.posX -= fadeLevel;
                    break;
                // Mode 3 traces a 4-frame diamond of ±4 pixels on alternating axes, with a net
                // offset of zero per cycle.
                case 3:
                    if (cameraBase % 4 == 0) {
                        camera.posX += 4;
                    } else if (cameraBase % 4 == 2) {
                        camera.posX -= 4;
                    }
                    if (cameraBase % 4 == 1) {
                        camera.posY -= 4;
                        break;
                    }
                    if (cameraBase % 4 == 3) {
                        camera.posY += 4;
                    }
                    break;
                case 4:
                    if (cameraBase % 2 == 0) {
                        camera.posX++;
                    } else {
                        camera.posX--;
                    }
                    if (cameraBase % 2 == 0) {
                        camera.posY++;
                        break;
                    }
                    camera.posY--;
                    break;
                default:
                    break;
            }
            // cameraOffsetX counts the shake frames left; when it reaches 0, shake mode is set
            // back to none, and a value of 0 at the outset means the shake runs until it is
            // stopped elsewhere.
            if (cameraOffsetX > 0 && --cameraOffsetX == 0) {
                playerX = 0;
            }
        }

        // 5. 更新精灵
        if (effectSprites != null) {
            for (int idx = 0; idx < effectSprites.length; idx++) {
                // Speed 7 actors are never updated here; speed 5 actors update only while soundOn
                // is set, and then only if they are kind 3, doing action 30, or within 100 pixels
                // of the visible screen.
                if (effectSprites[idx] != null && effectSprites[idx].speed != 7 && effectSprites[idx].movable
                        && (effectSprites[idx].speed != 5 || soundOn)
                        && (effectSprites[idx].speed != 5
                        || ((Enemy) effectSprites[idx]).kind == 3
                        || effectSprites[idx].actionId == 30
                        || StreamUtil.intersects(effectSprites[idx].posX, effectSprites[idx].posY, 1, 1,
                        camera.getX() - 100, camera.getY() - 100,
                        MainCanvas.canvasWidth + 200, MainCanvas.canvasHeight + 200))) {
                    effectSprites[idx].onUpdate();
                }
            }
        }

        // 6. 持续伤害区域碰撞检测
        if (continuanceActive) {
            int areaCount = continuanceList.size();
            for (int idx = 0; idx < areaCount; idx++) {
                short[] area = (short[]) continuanceList.elementAt(idx);
                // Only the first overlapping area can hit in a frame, because canBeHit is cleared
                // on the first hit and checked for the later areas.
                if (player.canBeHit && StreamUtil.intersects(player.posX, player.posY, 1, 1,
                        area[0], area[1], area[2], area[3])) {
                    player.useSkillSlot(-1);
                    player.setFrame(-1, false);
                    player.idleTimer = 5;
                    player.canBeHit = false;
                    if (player.hp <= 0) {
                        player.actionId = 5;
                    }
                }
            }
        }

        // 7. 敌人数量降到目标值时继续脚本
        if (enemyNumTarget != -1 && actors.size() <= enemyNumTarget) {
            if (cursorEffect != null) {
                cursorEffect.open("main");
                cursorEffect = null;
            }
            enemyNumTarget = -1;
        }
        // 8. 被监视的敌人满足条件时继续脚本
        if (judgeEnemy != null) {
            if (judgeMode == 0) {
                if (judgeEnemy.hp == 0) {
                    // Kinds 3 and 13 never reach battleState 2 the normal way, so their death is
                    // detected through the flashing flag set when the death animation ends.
                    if (judgeEnemy.kind != 3 && judgeEnemy.kind != 13) {
                        if (judgeEnemy.battleState == 2) {
                            if (cursorEffect != null) {
                                cursorEffect.open("main");
                                cursorEffect = null;
                            }
                            judgeEnemy = null;
                        }
                    } else if (flashing) {
                        if (cursorEffect != null) {
                            cursorEffect.open("main");
                            cursorEffect = null;
                        }
                        judgeEnemy = null;
                    }
                }
            } else if (judgeEnemy.hp <= judgeEnemy.minHp) {
                if (cursorEffect != null) {
                    cursorEffect.open("main");
                    judgeEnemy.minHp = 0;
                    cursorEffect = null;
                }
                judgeEnemy.actionId = 0;
                judgeEnemy.idleTimer = 20;
                judgeEnemy = null;
            }
        }
        // lastItemIndex is a percentage: with 50 and maxHp 300, the script resumes once hp is at
        // or below 150.
        if (lastItemIndex != -1 && player != null && player.hp <= player.maxHp * lastItemIndex / 100) {
            if (cursorEffect != null) {
                cursorEffect.open("main");
                cursorEffect = null;
            }
            lastItemIndex = -1;
        }
        // 9. 敌人逻辑
        if (autoSave && soundOn && loadState != 0 && enemyAiRun) {
            int slot = 0;
            if (player != null) {
                // Walks actors from the end so removeElementAt on a null entry does not shift
                // enemies that are still to be visited.
                for (int actorIdx = actors.size() - 1; actorIdx >= 0; actorIdx--) {
                    Enemy enemy = (Enemy) actors.elementAt(actorIdx);
                    if (enemy == null) {
                        actors.removeElementAt(actorIdx);
                        continue;
                    }
                    // slot picks a spawnTable row: the first live enemy gets 1, the second 2,
                    // every later one 3, so row 0 (the position above the player) is never used as
                    // a home point here.
                    slot++;
                    slot = Math.min(3, slot);
                    if (enemy.battleState == 2) {
                        if (enemy.questFlag == 0) {
                            // 计入任务击杀数
                            short enemyType = enemy.objectType;
                            int missionCount = keyItems.size();
                            for (int missionIdx = 0; missionIdx < missionCount; missionIdx++) {
                                Mission mission = (Mission) keyItems.elementAt(missionIdx);
                                if (mission.count > 0) {
                                    int done = 0;
                                    for (int goal = 0; goal < mission.count; goal++) {
                                        for (int target = 0; target < mission.targets[goal].length; target++) {
                                            if (mission.targets[goal][target] == enemyType
                                                    || mission.targets[goal][target] == 0) {
                                                mission.progress[goal]++;
                                            }
                                        }
                                        if (mission.progress[goal] >= mission.required[goal]) {
                                            done++;
                                        }
                                    }
                                    if (done == mission.count) {
                                        // A mission's goal data is cleared only when its script
                                        // runs; an empty keyName removes the mission, and the
                                        // break stops the scan, so one kill finishes at most one
                                        // mission per frame.
                                        if (runTaskScript(mission)) {
                                            mission.count = 0;
                                            mission.targets = null;
                                            mission.progress = null;
                                            mission.required = null;
                                        }
                                        if (mission.keyName.equals("")) {
                                            keyItems.removeElementAt(missionIdx);
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                        // A defeated enemy is handed to pathNodes instead of being removed from
                        // actors directly; needRefresh marks that the lists have changed.
                        if (enemy.spawnDelay == 0 || enemy.kind == 3) {
                            pathNodes.addElement(enemy);
                            needRefresh = true;
                        }
                        continue;
                    }

                    if (enemy.kind == 3) {
                        byte tier = enemy.tier;
                        if (initialized) {
                            switch (tier) {
                                case 1: {
                                    // Boss本体
                                    if (enemy.hp <= 0 && enemy.actionId != 5) {
                                        enemy.actionId = 5;
                                        questList = null;
                                        flashing = false;
                                        inputLocked = false;
                                        player.setVisible(true);
                                        enemy.setAction(5 + enemy.spriteWidth);
                                        break;
                                    }
                                    // spriteWidth is used as an animation offset of 0 or 5, which
                                    // picks the left- or right-facing set of sequences.
                                    if (enemy.posX > player.posX) {
                                        enemy.spriteWidth = 0;
                                    } else if (enemy.posX <= player.posX) {
                                        enemy.spriteWidth = 5;
                                    }
                                    if (enemy.actionId == 0) {
                                        if (enemy.animation.isLastFrame() && enemy.animation.getSequence() == 0) {
                                            enemy.setAction(1 + enemy.spriteWidth);
                                        } else if (enemy.animation.getSequence() != 0) {
                                            enemy.setAction(1 + enemy.spriteWidth);
                                        }
                                        if (!enemy.isOutsideRange(player.posX, player.posY - player.height / 2,
                                                enemy.rangeX, enemy.rangeY)) {
                                            // Once skipCount exceeds 10, the attack wait is
                                            // skipped entirely.
                                            if (skipCount > 10) {
                                                enemy.waitCounter = Enemy.idleLimit;
                                            } else {
                                                enemy.waitCounter++;
                                            }
                                            if (enemy.waitCounter >= Enemy.idleLimit) {
                                                enemy.actionId = 2;
                                                int roll = StreamUtil.randomRange(0, 100);
                                                enemy.rageLevel += 10;
                                                // rageLevel rises by 10 with each decision,
                                                // shrinking the chances of sequences 2 and 3: with
                                                // rage 20, a roll below 30 plays 2, below 70 plays
                                                // 3, otherwise the skill runs and rage resets to 0.
                                                if (roll < 50 - enemy.rageLevel) {
                                                    enemy.setAction(2 + enemy.spriteWidth);
                                                    break;
                                                }
                                                if (roll < 80 - enemy.rageLevel / 2) {
                                                    enemy.setAction(3 + enemy.spriteWidth);
                                                    break;
                                                }
                                                enemy.rageLevel = 0;
                                                enemy.actionId = 3;
                                                enemy.subPhase = 0;
                                                // At or below a quarter of max HP the skill switches
                                                // to mapDataBytes[1].
                                                if (enemy.hp <= enemy.maxHp / 4) {
                                                    enemy.variant = 1;
                                                } else {
                                                    enemy.variant = 0;
                                                }
                                                enemy.waitCounter = 0;
                                                skipCount = 0;
                                            }
                                        }
                                        break;
                                    }
                                    if (enemy.actionId == 2) {
                                        if (enemy.animation.getSequence() == 2 + enemy.spriteWidth
                                                && enemy.animation.getFrame() == 10) {
                                            setPlayerPosition(2, 2, 2);
                                        }
                                        if (enemy.animation.isLastFrame()) {
                                            enemy.actionId = 0;
                                            enemy.waitCounter = 0;
                                            skipCount = 0;
                                        }
                                        break;
                                    }
                                    if (enemy.actionId == 5) {
                                        // 死亡动画播完
                                        if (!flashing && enemy.animation.isLastFrame()) {
                                            flashing = true;
                                            inputLocked = true;
                                            clearSlots();
                                            enemy.battleState = 1;
                                        }
                                        break;
                                    }
                                    if (enemy.actionId == 3) {
                                        // 使用技能
                                        if (mapDataBytes == null) {
                                            mapDataBytes = new byte[]{4, 5};
                                        }
                                        if (enemy.subPhase == 0) {
                                            if (combatPanel == null) {
                                                (combatPanel = new Skill(this, enemy))
                                                        .setup(mapDataBytes[enemy.variant], null);
                                            }
                                            enemy.setAction(4 + enemy.spriteWidth);
                                            if (enemy.animation.getFrame() == 6) {
                                                setPlayerPosition(1, 2, 2);
                                            }
                                            if (enemy.animation.isLastFrame()) {
                                                enemy.subPhase = 1;
                                                queueAction(combatPanel);
                                                enemy.setAction(1 + enemy.spriteWidth);
                                            }
                                            break;
                                        }
                                        // combatPanel is shared across all kind-3 enemies, so only
                                        // one boss skill can be in progress at a time.
                                        if (enemy.subPhase == 1 && !combatPanel.active) {
                                            combatPanel = null;
                                            enemy.subPhase = 0;
                                            if (StreamUtil.randomRange(0, 100) <= 70) {
                                                enemy.actionId = 0;
                                            }
                                        }
                                    }
                                    break;
                                }
                                case 2: {
                                    // Boss的小兵
                                    System.out.println(new StringBuffer().append("brother emy.dir111 =")
                                            .append(enemy.direction).toString());
                                    if (enemy.actionId == 0) {
                                        if (enemy.hp <= 0) {
                                            flashing = false;
                                            questList = null;
                                            enemy.actionId = 5;
                                        }
                                        if (enemy.animation.isLastFrame() && enemy.animation.getSequence() == 0) {
                                            enemy.setAction(1);
                                        } else if (enemy.animation.getSequence() != 0 && enemy.subPhase != 1) {
                                            enemy.setAction(1);
                                        }
                                        enemy.direction = 1;
                                        // The minion retreats and reappears after more than 5
                                        // skips or once it is below the player, but only while it
                                        // is movable.
                                        if ((skipCount > 5 || enemy.posY > player.posY) && enemy.movable) {
                                            skipCount = 0;
                                            enemy.subPhase = 1;
                                        }
                                        if (enemy.subPhase == 1) {
                                            if (hasCompanion) {
                                                // 缩回
                                                enemy.movable = true;
                                                enemy.setAction(4);
                                                if (enemy.animation.isLastFrame()) {
                                                    hasCompanion = false;
                                                    enemy.subPhase = 0;
                                                    enemy.waitCounter = 0;
                                                }
                                            } else {
                                                // 出现
                                                enemy.setAction(3);
                                                if (enemy.animation.isLastFrame()) {
                                                    hasCompanion = true;
                                                    hpBarY = (short) StreamUtil.randomRange(30, 50);
                                                    enemy.subPhase = 2;
                                                    enemy.movable = false;
                                                }
                                            }
                                        } else if (enemy.subPhase == 2) {
                                            hpBarY--;
                                            if (hpBarY < 0) {
                                                if (enemyHp == null) {
                                                    enemyHp = new short[]{176, 512};
                                                }
                                                enemy.subPhase = 1;
                                                int nx = StreamUtil.randomRange(enemyHp[0], enemyHp[1]);
                                                // The new Y lies between 48 pixels below the camera
                                                // top and the player's Y; this expects the player to
                                                // be more than 48 pixels below the camera top, the
                                                // range randomInt is assumed to take.
                                                int ny = player.posY - StreamUtil.randomInt(player.posY - camera.getY() - 48);
                                                enemy.setPosition(nx, ny);
                                                // 随机换位，直到在屏幕内且不与玩家重叠，最多重试50次
                                                int tries = 0;
                                                // The first position is checked again inside the
                                                // loop; after 51 failed tries the last random
                                                // position stays even if it is off screen or
                                                // overlapping.
                                                do {
                                                    if (StreamUtil.intersects(nx, ny, 1, 1,
                                                            camera.getX() - 20, camera.getY() - 20,
                                                            MainCanvas.canvasWidth + 40, MainCanvas.canvasHeight + 40)
                                                            && !spritesOverlap((Actor) enemy, (Actor) player)) {
                                                        break;
                                                    }
                                                    nx = StreamUtil.randomRange(enemyHp[0], enemyHp[1]);
                                                    ny = player.posY - StreamUtil.randomInt(player.posY - camera.getY() - 48);
                                                    enemy.setPosition(nx, ny);
                                                } while (++tries <= 50);
                                            }
                                        } else if (enemy.subPhase == 0) {
                                            // The minion waits jumpHeight frames (30 to start)
                                            // before each attack decision.
                                            if (enemy.waitCounter < jumpHeight) {
                                                enemy.waitCounter++;
                                                break;
                                            }
                                            enemy.waitCounter = 0;
                                            if (StreamUtil.randomRange(0, 100) < 50 - enemy.rageLevel) {
                                                enemy.actionId = 2;
                                            } else {
                                                enemy.actionId = 3;
                                                enemy.rageLevel = 0;
                                            }
                                            enemy.rageLevel += 10;
                                        }
                                    } else if (enemy.actionId != 2 && enemy.actionId != 3) {
                                        if (enemy.actionId == 5) {
                                            enemy.setAction(enemy.animation.getSequenceCount() - 1);
                                            if (enemy.animation.isLastFrame()) {
                                                flashing = true;
                                                clearSlots();
                                                enemy.battleState = 1;
                                            }
                                        }
                                    } else {
                                        enemy.setAction(2);
                                        System.out.println(new StringBuffer().append("emy.spriteX =")
                                                .append(enemy.animation.getFrame()).toString());
                                        if (enemy.animation.getFrame() == 1) {
                                            if (enemy.actionId == 2) {
                                                // 发射三颗子弹
                                                int bulletDx = 0;
                                                // Three bullets go out with horizontal speeds 0, +2
                                                // and -2 (carried in hitBoxWidth) and a downward
                                                // speed of 4 (carried in hitBoxHeight); the effects
                                                // loop adds these every frame.
                                                for (int shot = 0; shot < 3; shot++) {
                                                    switch (shot) {
                                                        case 0:
                                                            break;
                                                        case 1:
                                                            bulletDx = 2;
                                                            break;
                                                        default:
                                                            bulletDx = -2;
                                                            break;
                                                    }
                                                    Actor bullet = new Actor(this);
                                                    bullet.setPosition(enemy.posX, enemy.posY - 10);
                                                    bullet.animation = SpriteRenderer.getKSprite(new StringBuffer()
                                                            .append(Skill.skillSpriteNames[9])
                                                            .append(".sprite").toString(), Skill.skillSpriteNames[9]);
                                                    bullet.animation.setSequence(0);
                                                    bullet.direction = 1;
                                                    bullet.objectType = 1;
                                                    bullet.hitBoxWidth = (byte) bulletDx;
                                                    bullet.hitBoxHeight = 4;
                                                    bullet.direction = enemy.direction;
                                                    bullet.hitX = enemy.hitX;
                                                    bullet.hitHeight = enemy.hitHeight;
                                                    bullet.hitWidth = enemy.hitWidth;
                                                    effects.addElement(bullet);
                                                    needRefresh = true;
                                                }
                                            } else {
                                                spawnHitEffect(enemy, 2);
                                            }
                                        }
                                        if (enemy.animation.isLastFrame()) {
                                            enemy.actionId = 0;
                                        }
                                    }
                                    System.out.println(new StringBuffer().append("brother emy.dir222 =")
                                            .append(enemy.direction).toString());
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                    } else if (enemy.kind == 10) {
                        byte tier = enemy.tier;
                        if (enemy.actionId == 0) {
                            if (!player.invulnerable && !enemy.isOutsideRange(player.posX, player.posY,
                                    enemy.chaseRangeX, enemy.chaseRangeY) && enemy.hp > 0) {
                                enemy.waitCounter++;
                                // Higher tiers attack sooner: the wait is Enemy.idleLimit minus
                                // tier.
                                if (enemy.waitCounter >= Enemy.idleLimit - tier) {
                                    enemy.actionId = 3;
                                    enemy.waitCounter = 0;
                                    enemy.subPhase = 0;
                                }
                            }
                        } else if (enemy.actionId == 3) {
                            // 使用技能
                            if (enemy.levelTable == null) {
                                // Tier 5 and below cycle through skills 6 and 7; higher tiers add
                                // 8. variant increases without limit and is taken modulo the table
                                // length.
                                if (tier <= 5) {
                                    enemy.levelTable = new byte[]{6, 7};
                                } else {
                                    enemy.levelTable = new byte[]{6, 7, 8};
                                }
                            }
                            if (enemy.subPhase == 0) {
                                if (enemy.skillSlot == null) {
                                    enemy.skillSlot = new Skill(this, enemy);
                                    enemy.skillSlot.setup(
                                            enemy.levelTable[enemy.variant++ % enemy.levelTable.length], null);
                                }
                                enemy.subPhase = 1;
                                queueAction(enemy.skillSlot);
                            } else if (enemy.subPhase == 1 && !enemy.skillSlot.active) {
                                enemy.skillSlot = null;
                                enemy.actionId = 0;
                            }
                        } else if (enemy.actionId == 5) {
                            enemy.setAction(2);
                            if (enemy.animation.isLastFrame()) {
                                clearSlots();
                                enemy.setAction(3);
                                enemy.height = 25;
                                enemy.actionId = 0;
                            }
                        } else if (enemy.actionId == 4) {
                            enemy.setAction(1);
                            if (enemy.animation.isLastFrame()) {
                                enemy.setAction(0);
                                enemy.actionId = 0;
                            }
                        }
                    } else if (enemy.kind == 13) {
                        short homeX = spawnTable[slot][0];
                        short homeY = spawnTable[slot][1];
                        if (enemy.actionId != 4) {
                            if (enemy.actionId == 5) {
                                skipCount = 0;
                                flashing = true;
                                enemy.setAction(enemy.animation.getSequenceCount() - 1);
                            } else if (enemy.actionId != 0 && enemy.actionId != 1) {
                                if (enemy.actionId != 2 && enemy.actionId == 3) {
                                    enemy.setAction(16);
                                    if (enemy.animation.isLastFrame()) {
                                        enemy.actionId = 0;
                                        skipCount = 0;
                                    }
                                }
                            } else if (!player.invulnerable && !enemy.isOutsideRange(player.posX, player.posY,
                                    enemy.chaseRangeX, enemy.chaseRangeY)) {
                                boolean ready = false;
                                enemy.waitCounter++;
                                if (Math.abs(player.posX - enemy.posX) < enemy.rangeX
                                        && Math.abs(player.posY - player.height / 2
                                        - (enemy.posY - enemy.height / 2)) < enemy.height / 2 + 2) {
                                    if (enemy.posX - player.posX <= 0) {
                                        enemy.direction = 3;
                                    } else if (enemy.posX - player.posX > 0) {
                                        enemy.direction = 2;
                                    }
                                    // The attack wait shrinks by 5 frames per tier; with skipCount
                                    // at 10 or more, the stronger action 3 is used instead of 2.
                                    if (enemy.waitCounter >= Enemy.idleLimit - enemy.tier * 5) {
                                        ready = true;
                                    }
                                } else if (Math.abs(player.posY - player.height / 2 - enemy.posY
                                        - enemy.height / 2) < enemy.rangeY
                                        && Math.abs(player.posX - enemy.posX) < enemy.width / 2 + 2) {
                                    if (enemy.posY - player.posY <= 0) {
                                        enemy.direction = 1;
                                    } else if (enemy.posY - player.posY > 0) {
                                        enemy.direction = 0;
                                    }
                                    if (enemy.waitCounter >= Enemy.idleLimit - enemy.tier * 5) {
                                        ready = true;
                                    }
                                }
                                if (ready) {
                                    if (skipCount >= 10) {
                                        enemy.actionId = 3;
                                    } else {
                                        enemy.actionId = 2;
                                    }
                                    enemy.waitCounter = 0;
                                } else {
                                    moveTowardTarget(enemy, homeX, homeY);
                                }
                            } else {
                                moveTowardTarget(enemy, homeX, homeY);
                            }
                        }
                    }

                    // Enemies that are already defeated, dying, not movable or blocked skip all
                    // hit checks and movement below.
                    if (enemy.battleState != 0
                            || enemy.actionId == 5
                            || enemy.actionId == 6
                            || !enemy.movable
                            || isSpriteBlocking((Actor) enemy)) {
                        continue;
                    }
                    // 玩家攻击敌人
                    if (enemy.canBeHit && player.actionId != 5 && player.auxSprite.collidesWith(enemy.animation)) {
                        // A tier-10 enemy drops to tier 2 on its first hit and reveals the NPC
                        // with the same typeId.
                        if (enemy.tier == 10) {
                            enemy.tier = 2;
                            Npc npc = (Npc) findSpriteByType(enemy.typeId, npcList);
                            if (npc != null) {
                                npc.setVisible(true);
                            }
                        }
                        applyHit((Actor) player, enemy);
                        spawnEffect(0, StreamUtil.randomInt(4), enemy, 1);
                    }
                    if (enemy.hp <= 0) {
                        continue;
                    }

                    // 敌人攻击玩家
                    if (enemy.actionId == 2) {
                        if (player.canBeHit && enemy.actionId != 5) {
                            if (enemy.kind == 4) {
                                int boxIdx = 1;
                                // Hit boxes are read from index 1 until getBoxAt returns null, and
                                // only the first overlapping box deals damage.
                                while (true) {
                                    short[] box = enemy.animation.getBoxAt(boxIdx);
                                    if (box == null) {
                                        break;
                                    }
                                    if (StreamUtil.intersects(enemy.posX + box[0], enemy.posY + box[1], box[2], box[3],
                                            player.posX - player.width / 2, player.posY - player.height,
                                            player.width, player.height)) {
                                        applyHit((Actor) enemy, player);
                                        spawnEffect(0, 4, player, 1);
                                        break;
                                    }
                                    boxIdx++;
                                }
                            } else if (enemy.kind == 3 || enemy.isTargetAhead(player)) {
                                if (enemy.attackSprite != null) {
                                    if (enemy.attackSprite.collidesWith(player.animation)) {
                                        applyHit((Actor) enemy, player);
                                        spawnEffect(0, 4, player, 1);
                                    }
                                } else if (StreamUtil.spritesCollide(enemy.animation, player.animation, 1, 0)) {
                                    applyHit((Actor) enemy, player);
                                    spawnEffect(0, 4, player, 1);
                                }
                            }
                        }
                    } else if (enemy.kind == 6 && player.canBeHit && enemy.isTargetAhead(player)
                            && StreamUtil.spritesCollide(enemy.animation, player.animation, 1, 0)) {
                        applyHit((Actor) enemy, player);
                        spawnEffect(0, 4, player, 1);
                    }

                    if (enemy.kind == 1 || enemy.kind == 12) {
                        updateMonsterAI(enemy, enemy.tier, spawnTable[slot][0], spawnTable[slot][1]);
                    } else if (enemy.kind == 11) {
                        short homeX = spawnTable[slot][0];
                        short homeY = spawnTable[slot][1];
                        // While the summon animation (stage 1) plays, the enemy does nothing else;
                        // once it ends, the chase range widens to 100.
                        if (enemy.summonStage == 1 && !enemy.animation.isLastFrame()) {
                            continue;
                        }
                        if (enemy.summonStage == 1) {
                            enemy.chaseRangeX = 100;
                            enemy.chaseRangeY = 100;
                            enemy.summonStage = 2;
                            enemy.setVisible(true);
                        }
                        if (enemy.actionId == 5) {
                            continue;
                        }
                        if (enemy.actionId != 0 && enemy.actionId != 1) {
                            if (enemy.actionId == 2) {
                                switch (enemy.direction) {
                                    case 0:
                                        enemy.setAction(19);
                                        break;
                                    case 1:
                                        enemy.setAction(17);
                                        break;
                                    case 2:
                                        enemy.setAction(18);
                                        break;
                                    case 3:
                                        enemy.setAction(20);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        } else if (!player.invulnerable && !enemy.isOutsideRange(player.posX,
                                player.posY - player.height / 2, enemy.chaseRangeX, enemy.chaseRangeY)) {
                            if (enemy.animation.getSequence() <= 7) {
                                enemy.setAction(8);
                                enemy.summonStage = 1;
                            } else {
                                enemy.waitCounter++;
                                byte attackWait = (byte) (Enemy.idleLimit - 10);
                                boolean ready = false;
                                if (Math.abs(player.posX - enemy.posX) < enemy.rangeX
                                        && Math.abs(player.posY - player.height / 2
                                        - (enemy.posY - enemy.height / 2)) < enemy.height) {
                                    if (enemy.posX - player.posX <= 0) {
                                        enemy.direction = 3;
                                    } else if (enemy.posX - player.posX > 0) {
                                        enemy.direction = 2;
                                    }
                                    if (enemy.waitCounter >= attackWait) {
                                        ready = true;
                                    }
                                } else if (Math.abs(player.posY - player.height / 2 - enemy.posY
                                        - enemy.height / 2) < enemy.rangeY
                                        && Math.abs(player.posX - enemy.posX) < enemy.width) {
                                    if (enemy.posY - player.posY <= 0) {
                                        enemy.direction = 1;
                                    } else if (enemy.posY - player.posY > 0) {
                                        enemy.direction = 0;
                                    }
                                    if (enemy.waitCounter >= attackWait) {
                                        ready = true;
                                    }
                                }
                                if (ready) {
                                    enemy.actionId = 2;
                                    enemy.waitCounter = 0;
                                    enemy.moveCounter = 0;
                                    // Tier 3 gets an extra idle timer 30% of the time, tier 4 70%,
                                    // and tier 5 and up always.
                                    if (enemy.tier == 3) {
                                        if (StreamUtil.randomInt(10) < 3) {
                                            enemy.idleTimer = enemy.idleBase + 1;
                                        }
                                    } else if (enemy.tier == 4) {
                                        if (StreamUtil.randomInt(10) < 7) {
                                            enemy.idleTimer = enemy.idleBase + 1;
                                        }
                                    } else if (enemy.tier >= 5) {
                                        enemy.idleTimer = enemy.idleBase + 1;
                                    }
                                } else {
                                    moveTowardTarget(enemy, homeX, homeY);
                                }
                            }
                        } else {
                            updateStrike(enemy, 20);
                        }
                    } else if (enemy.kind == 6) {
                        updateMonsterAI(enemy, enemy.tier, player.posX, player.posY);
                    } else if (enemy.kind == 2) {
                        byte tier = enemy.tier;
                        if (enemy.actionId == 4) {
                            if (tier == 1) {
                                enemy.moveCounter = 0;
                                enemy.waitCounter = 0;
                            } else {
                                // Tier 2 gives a random wait between 8 and 13, tier 3 between 11
                                // and 17; tier 1 resets to 0 instead.
                                enemy.waitCounter = (byte) StreamUtil.randomRange(tier * 3 + 2, (tier << 2) + 5);
                            }
                        } else if (enemy.actionId == 3) {
                            if (enemy.animation.getFrame() == 3) {
                                spawnHitEffect(enemy, 1);
                            }
                        } else if (enemy.actionId == 2) {
                            enemy.waitCounter++;
                            if (enemy.animation.getFrame() == 5) {
                                spawnHitEffect(enemy, 1);
                            }
                        } else if (enemy.actionId != 5 && (enemy.actionId == 0 || enemy.actionId == 1) && tier != 0) {
                            if (!player.invulnerable && !enemy.isOutsideRange(player.posX, player.posY,
                                    enemy.chaseRangeX, enemy.chaseRangeY)) {
                                if (enemy.isOutsideRange(player.posX, player.posY, enemy.rangeX, enemy.rangeY)
                                        && !enemy.hasRetreated) {
                                    if (enemy.moveCounter > 10) {
                                        moveTowardTarget(enemy, player.posX, player.posY);
                                    } else {
                                        enemy.moveCounter++;
                                    }
                                } else {
                                    int dx = enemy.posX - player.posX;
                                    int dy = enemy.posY - player.posY;
                                    int facing;
                                    if (Math.abs(dx) >= Math.abs(dy)) {
                                        if (dx > 0) {
                                            facing = 2;
                                        } else {
                                            facing = 3;
                                        }
                                    } else if (dy > 0) {
                                        facing = 0;
                                    } else {
                                        facing = 1;
                                    }
                                    if (!enemy.isOutsideRange(player.posX, player.posY, 50, 50)) {
                                        if (!enemy.turnFlag && StreamUtil.randomInt(100) < tier * 30) {
                                            System.out.println("is move");
                                            enemy.waitCounter = 20;
                                            enemy.actionId = 1;
                                            // XOR 1 swaps 0↔1 and 2↔3, turning to face away from
                                            // the player as a one-time evasion when within 50
                                            // pixels; turnFlag blocks a second evasion until the
                                            // player leaves that range.
                                            enemy.direction = (byte) (facing ^ 1);
                                            enemy.turnFlag = true;
                                        }
                                    } else {
                                        enemy.turnFlag = false;
                                    }
                                    if (enemy.waitCounter < Enemy.idleLimit) {
                                        enemy.waitCounter++;
                                    } else {
                                        enemy.waitCounter = 0;
                                        enemy.moveCounter = 0;
                                        enemy.direction = (byte) facing;
                                        if (tier > 2) {
                                            enemy.hasRetreated = true;
                                        }
                                        enemy.actionId = 2;
                                    }
                                }
                            } else {
                                enemy.hasRetreated = false;
                                updateStrike(enemy, 20);
                            }
                        }
                    } else if (enemy.kind == 4) {
                        if (enemy.actionId != 5) {
                            if (enemy.waitCounter < enemy.cooldown) {
                                if (enemy.actionId != 2) {
                                    enemy.waitCounter++;
                                }
                            } else {
                                enemy.waitCounter = 0;
                                enemy.actionId = 2;
                            }
                        }
                    } else if (enemy.kind == 5) {
                        updateWander(enemy, spawnTable[slot][0], spawnTable[slot][1]);
                    } else if (enemy.kind == 8) {
                        if (enemy.actionId != 5) {
                            if (enemy.actionId == 0) {
                                if (enemy.subPhase == 0) {
                                    if (!player.invulnerable && !enemy.isOutsideRange(player.posX, player.posY,
                                            enemy.chaseRangeX, enemy.chaseRangeY)) {
                                        enemy.subPhase = 1;
                                    }
                                } else if (enemy.subPhase == 1) {
                                    switch (enemy.direction) {
                                        case 0:
                                            enemy.setAction(6);
                                            break;
                                        case 1:
                                            enemy.setAction(4);
                                            break;
                                        case 2:
                                            enemy.setAction(5);
                                            break;
                                        case 3:
                                            enemy.setAction(7);
                                            break;
                                        default:
                                            break;
                                    }
                                    if (enemy.animation.isLastFrame()) {
                                        enemy.subPhase = 2;
                                    }
                                } else if (enemy.subPhase == 2) {
                                    switch (enemy.direction) {
                                        case 0:
                                            enemy.setAction(18);
                                            break;
                                        case 1:
                                            enemy.setAction(16);
                                            break;
                                        case 2:
                                            enemy.setAction(17);
                                            break;
                                        case 3:
                                            enemy.setAction(19);
                                            break;
                                        default:
                                            break;
                                    }
                                    enemy.waitCounter++;
                                    boolean inLine = false;
                                    if (Math.abs(player.posX - enemy.posX) < enemy.rangeX
                                            && Math.abs(player.posY - player.height / 2 - enemy.posY
                                            + enemy.height / 2) < enemy.height / 2 + 2) {
                                        if (enemy.posX - player.posX <= 0) {
                                            enemy.direction = 3;
                                        } else if (enemy.posX - player.posX > 0) {
                                            enemy.direction = 2;
                                        }
                                        inLine = true;
                                    } else if (Math.abs(player.posY - player.height / 2 - enemy.posY
                                            + enemy.height / 2) < enemy.rangeY
                                            && Math.abs(player.posX - enemy.posX) < enemy.width / 2 + 2) {
                                        if (enemy.posY - player.posY <= 0) {
                                            enemy.direction = 1;
                                        } else if (enemy.posY - player.posY > 0) {
                                            enemy.direction = 0;
                                        }
                                        inLine = true;
                                    }
                                    if (inLine) {
                                        if (enemy.waitCounter > enemy.cooldownMax) {
                                            enemy.actionId = 2;
                                            enemy.durationTicks = 0;
                                            enemy.waitCounter = 0;
                                            // Below 30% HP the enemy attacks faster (a wait of 5)
                                            // and picks variant 1 twice as often as variant 2.
                                            if (enemy.hp < enemy.maxHp * 3 / 10) {
                                                byte[] type_arrys = {1, 1, 2};
                                                enemy.variant = type_arrys[StreamUtil.randomInt(type_arrys.length)];
                                                enemy.cooldownMax = 5;
                                            } else {
                                                enemy.variant = 0;
                                                enemy.cooldownMax = 20;
                                            }
                                            enemy.animation.defaultLoops = 1;
                                        }
                                    } else if (enemy.waitCounter > enemy.cooldownMax) {
                                        enemy.actionId = 2;
                                        enemy.durationTicks = 0;
                                        enemy.waitCounter = 0;
                                        if (player.posY - player.height / 2 - (enemy.posY - enemy.height / 2)
                                                > enemy.height + player.height) {
                                            enemy.direction = 1;
                                        } else if (player.posY - player.height / 2 - (enemy.posY - enemy.height / 2)
                                                < -enemy.height - player.height) {
                                            enemy.direction = 0;
                                        } else if (enemy.posX - player.posX <= 0) {
                                            enemy.direction = 3;
                                        } else if (enemy.posX - player.posX > 0) {
                                            enemy.direction = 2;
                                        }
                                        enemy.variant = 2;
                                        enemy.animation.defaultLoops = 4;
                                        enemy.pauseTimer = 10;
                                        enemy.cooldownMax = 30;
                                    }
                                }
                            } else if (enemy.actionId != 1) {
                                if (enemy.actionId == 2) {
                                    int direction = 0;
                                    switch (enemy.direction) {
                                        case 0:
                                            if (enemy.variant == 0) {
                                                enemy.setAction(10);
                                                break;
                                            }
                                            if (enemy.variant == 1) {
                                                enemy.setAction(22);
                                                break;
                                            }
                                            if (enemy.variant == 2) {
                                                enemy.setAction(26);
                                                // direction here is a sequence index for the ysgj
                                                // effect, not a facing value.
                                                direction = 2;
                                            }
                                            break;
                                        case 1:
                                            if (enemy.variant == 0) {
                                                enemy.setAction(8);
                                                break;
                                            }
                                            if (enemy.variant == 1) {
                                                enemy.setAction(20);
                                                break;
                                            }
                                            if (enemy.variant == 2) {
                                                enemy.setAction(24);
                                                direction = 0;
                                            }
                                            break;
                                        case 2:
                                            if (enemy.variant == 0) {
                                                enemy.setAction(9);
                                                break;
                                            }
                                            if (enemy.variant == 1) {
                                                enemy.setAction(21);
                                                break;
                                            }
                                            if (enemy.variant == 2) {
                                                enemy.setAction(25);
                                                direction = 1;
                                            }
                                            break;
                                        case 3:
                                            if (enemy.variant == 0) {
                                                enemy.setAction(11);
                                                break;
                                            }
                                            if (enemy.variant == 1) {
                                                enemy.setAction(23);
                                                break;
                                            }
                                            if (enemy.variant == 2) {
                                                enemy.setAction(27);
                                                direction = 3;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    if (enemy.variant == 2 && enemy.animation.getFrame() == 5) {
                                        int fxX = enemy.posX + StreamUtil.randomRange(-10, 10);
                                        int fxY = enemy.posY + StreamUtil.randomRange(-10, 10);
                                        // partyMembers stores four entries per sprite: the sprite,
                                        // then X, Y and layer as strings, and readers must always
                                        // consume the entries in groups of four.
                                        if (partyMembers != null) {
                                            // 精灵、X、Y、层次
                                            Sprite spr = SpriteRenderer.getKSprite("ysgj", "ysgj");
                                            spr.defaultLoops = 6;
                                            spr.setSequence(direction);
                                            partyMembers.addElement(spr);
                                            partyMembers.addElement(new StringBuffer().append("").append(fxX)
                                                    .toString());
                                            partyMembers.addElement(new StringBuffer().append("").append(fxY)
                                                    .toString());
                                            partyMembers.addElement(new StringBuffer().append("").append(2)
                                                    .toString());
                                        }
                                        setPlayerPosition(1, 4, 1);
                                        int dx = player.posX + StreamUtil.randomRange(-20, 20);
                                        int dy = player.posY + StreamUtil.randomRange(-20, 20);
                                        spawnSkillEffect(enemy, 3, dx, dy);
                                        spawnSkillEffect(enemy, 2, dx, dy);
                                    }
                                } else if (enemy.actionId == 4) {
                                    enemy.lastX = enemy.posX;
                                    enemy.lastY = enemy.posY;
                                }
                            }
                        }
                    } else if (enemy.kind == 9) {
                        trackTarget(enemy, player);
                    }
                }
            }
            // Fires the next entry of fireData when the delay counts down to 1 and wraps fireIndex
            // to 0 at the end, so fireData must be non-null and non-empty whenever fireDelay is
            // set.
            if (fireDelay > 0 && --fireDelay == 0) {
                spawnHitEffect((Enemy) null, (int) fireData[fireIndex]);
                if (++fireIndex >= fireData.length) {
                    fireIndex = 0;
                }
            }

            // ---- 子弹与特效的移动、移除和碰撞 ----
            for (int fxIdx = effects.size() - 1; fxIdx >= 0; fxIdx--) {
                Actor fx = (Actor) effects.elementAt(fxIdx);
                boolean remove = false;
                switch (fx.objectType) {
                    case 1:
                    case 5:
                        fx.posX += fx.hitBoxWidth;
                        fx.posY += fx.hitBoxHeight;
                        if (isSpriteBlocking(fx)) {
                            remove = true;
                        }
                        break;
                    case 2:
                        if (fx.animation.isLastFrame()) {
                            remove = true;
                        }
                        break;
                    case 3:
                        // 下落，落地后移除其后的一项
                        fx.posY += fx.hitBoxHeight;
                        if (fx.animation.getSequence() != 2) {
                            fx.hitBoxHeight++;
                            if (fx.posY >= fx.offsetY) {
                                fx.hitBoxHeight = 0;
                                fx.posY = fx.offsetY;
                                fx.setAction(2);
                                // This removes the element just after the falling item, so a
                                // type-3 effect must always be added directly before its companion
                                // entry; the loop runs backwards, so that index was already
                                // visited this frame and the removal cannot skip an unvisited
                                // item.
                                effects.removeElementAt(fxIdx + 1);
                                needRefresh = true;
                            }
                            break;
                        }
                        if (fx.animation.isLastFrame()) {
                            remove = true;
                        }
                        break;
                    case 4:
                        if (fx.animation.isLoopFinished()) {
                            remove = true;
                        }
                        break;
                    default:
                        break;
                }
                // Types 50 and up (except 59) stay still for lastAction frames, then become
                // movable and are removed when their loop ends.
                if (fx.objectType >= 50 && fx.objectType != 59) {
                    if (fx.lastAction > 0) {
                        fx.lastAction--;
                    } else {
                        fx.movable = true;
                        if (fx.animation.isLoopFinished()) {
                            remove = true;
                        }
                    }
                } else if (fx.objectType >= 10) {
                    // For types 10..49, hitWidth counts down the animation loops that remain, and
                    // hitHeight then counts frames; when it reaches 0, the sprite switches to
                    // skill sprite 12 at sequence 22.
                    if (fx.hitWidth > 0 && fx.animation.isLastFrame()) {
                        fx.hitWidth--;
                    }
                    if (fx.hitWidth == 0) {
                        if (fx.hitHeight >= 0) {
                            if (fx.hitHeight == 0) {
                                fx.animation = SpriteRenderer.getKSprite(new StringBuffer()
                                        .append(Skill.skillSpriteNames[12]).append(".sprite").toString(),
                                        Skill.skillSpriteNames[12]);
                                fx.setAction(22);
                            }
                            fx.hitHeight--;
                        } else if (fx.animation.isLoopFinished()) {
                            // A finished type 10..49 effect with hitHeight below zero is never
                            // removed here; it re-arms fireDelay every frame, so the timed fire
                            // only triggers once the effect leaves the list some other way.
                            fireDelay = 10;
                            continue;
                        }
                    }
                }
                // After removal fx.animation is null, which makes the player-hit test below skip
                // the item, so a removed effect never deals damage in the same frame.
                if (remove) {
                    fx.animation = null;
                    effects.removeElementAt(fxIdx);
                    needRefresh = true;
                }

                if (player.canBeHit && fx.animation != null && fx.animation.collidesWith(player.animation)) {
                    applyHit(fx, player);
                    spawnEffect(0, 4, player, 1);
                    switch (fx.objectType) {
                        case 1:
                            fx.animation = null;
                            // Only type 1 bullets are consumed on hit; other effect types stay and
                            // can hit again once player.canBeHit is restored.
                            effects.removeElementAt(fxIdx);
                            break;
                        default:
                            break;
                    }
                    needRefresh = true;
                }
            }
        }

        // These updates run after all enemy and effect logic, so they see the final positions and
        // hits for this frame.
        tickCounters();
        updateCamera();
        updateCollisions();
        updateHud();
        updateStatus();
        updateInput();
        tickEffects();
    }
}
