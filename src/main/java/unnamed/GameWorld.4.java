package unnamed;
import java.util.Vector;

/**
 * 地图游戏逻辑视图，负责地图、玩家/NPC/敌人/建筑的管理，以及战斗、事件、存档等核心玩法
 */
public final class GameWorld extends BaseCanvas implements GameListener {
    public static int frameCounter;
    public static Camera camera;
    private static byte cameraSpeed = 10;
    private static byte phase;
    private static short arrowX;
    private static short arrowY;
    private static Actor focusSprite;
    private static Actor[] effectSprites;
    public static Enemy player;
    public static Vector npcList = new Vector();
    private static Vector buildingList = new Vector();
    private static Vector actors = new Vector();
    private static Vector effectList = new Vector();
    private static Vector actorList = new Vector();
    private static Vector animations = new Vector();
    private static Vector pendingList;
    private static byte loadState;
    private static Screen pendingScript;
    public static Screen mapScript;
    private static Screen activeDialog;
    private static String dialogKey;
    private static short boxId;
    public static boolean inputLocked;
    private static Vector messages = new Vector();
    private static byte difficulty2;
    private static short[] blockedBounds = null;
    private static String lastMessage = "";
    private static short boundTop;
    private static short boundRight;
    private static byte animIndex = 0;
    private static boolean autoRun = true;
    private static boolean autoSaveOn = true;
    private static boolean canFly = false;
    private static boolean exitRequested;
    static Vector annotations;
    private Screen focusDialog;
    public boolean closeOnSelect;
    private boolean closeAtEnd;
    private String keyLabel;
    private static Vector actionLog = new Vector();
    private static byte[] buffer = new byte[0];
    public static Skill activeSkill;
    public static Npc audioPlayer;
    private static short npcId;
    private static String extraText = "";
    private static boolean autoSave = true;
    private static boolean canFight = true;
    private static boolean needRefresh;
    private static Screen eventStream;
    private static boolean continuanceActive;
    private static Vector continuanceList;
    public static Vector keyItems = new Vector();
    private static Vector bossSprites = new Vector();
    private static short stateCode;
    public static boolean soundOn = true;
    private static boolean enemyAiRun = true;
    private static short atk;
    private static short enemyNumTarget = -1;
    private static short lastItemIndex = -1;
    private static Enemy judgeEnemy;
    private static short durationTicks;
    private static boolean gameOver;
    public static boolean debugMode;
    public static boolean hardMode;
    private static short cursorRow;
    private static byte[] repetitionIds;
    private short[] repetitionSlots = new short[2];
    private short bossMoney;
    private byte[] bossPhysicLevels;
    private byte[] bossWeaponLevels;
    private byte[] bossRecoveryLevels;
    private short[] bossPhysicKeys;
    private short[] bossWeaponIds;
    private short[] bossRecoveryIds;
    private static Screen cursorEffect;
    private byte actionState;
    private static boolean initialized = true;
    private byte jumpHeight = 30;
    private static byte[] mapDataBytes;
    private static boolean flashing;
    private byte bossPhase;
    private static boolean bossDefeated;
    private boolean bagOpen;
    private boolean arrowVisible;
    private static boolean blackScreen;
    private static boolean blackScreenSet;
    private static short blackScreenTimer;
    private static short blackScreenFade = 3;
    private static short blackScreenHeight = 50;
    private static boolean cameraLocked = true;
    /**
     * Save record names are this prefix followed by the slot id.
     */
    private static String recordKeyPrefix = new StringBuffer().append("record").append(GameWorld.saveSuffix).toString();
    private static String mapName;
    private static String mapName2 = "地图";

    /**
     * 解析地图逻辑脚本指令并执行对应操作，按指令名称进行条件分发处理
     *
     * @param script  脚本流，提供命令参数
     * @param command 命令名称字符串，决定执行哪条分支逻辑
     */
    private void runCommand(Screen script, String command) {
        int x;
        int y;
        int w;
        int h;
        String label;
        String key;
        String param;
        int id;
        int y1;
        String str;
        int count;
        byte[] buf;
        int freq;
        int xx1;
        int yy1;
        int stepX;
        int stepY;
        int cols;
        int rows;
        int ci;
        int cj;
        int mx;
        int my;

        if (command.equals("addBldg")) {
            x = script.readInt();
            y = script.readInt();
            w = script.readInt();
            h = script.readInt();
            label = script.readString();
            key = script.readString();
            param = script.readString();
            id = script.readInt();
            // The arguments are passed in reverse of the order they were read.
            addSlot(TileData.TYPE_BUILDING, id, param, key, label, h, w, y, x);
        } else if (command.equals("addGoods")) {
                // Tile to pixel, with 16-pixel tiles. y is the bottom edge of the row, (row+1)*16,
                // and x is the column centre, col*16+8. Row 2 and column 3 give y 48 and x 56.
                y1 = (script.readInt() + 1) << 4;
                x = (script.readInt() << 4) + 8;
                int npcId2 = script.readInt();
                id = script.readInt();
                GameEvent s = GameEvent.create(id, npcId2, 0);
                s.setPosition(x, y1);
                s.tileX = (short) x;
                s.tileY = (short) y1;
                addSprite(s);
        } else if (command.equals("isMinusMp")) {
                StreamUtil.vibrateEnabled = script.readBoolean();
        } else if (command.equals("setBldgTarget")) {
                boolean bl2 = script.readBoolean();
                x = script.readInt();
                y = script.readInt();
                w = script.readInt();
                id = script.readInt();
                TileData b = (TileData) GameWorld.findSpriteByType(id, buildingList);
                if (b != null) {
                    b.state = TileData.STATE_ACTIVE;
                    b.offsetX = (short) w;
                    b.offsetY = (short) y;
                    b.cellX = (byte) x;
                    b.cellY = (byte) x;
                    // When the flag is false, the script is marked not done and kept in
                    // activeDialog, so it waits until the building's target handling releases it.
                    if (!bl2) {
                        script.done = false;
                        activeDialog = script;
                        return;
                    }
                    activeDialog = null;
                }
        } else if (command.equals("menuIsBack")) {
                SaveSettings.menuIsBack = script.readBoolean();
        } else if (command.equals("setHaveStar")) {
                bagOpen = script.readBoolean();
        } else if (command.equals("removeEnemy")) {
                id = script.readInt();
                Actor b = GameWorld.findSpriteByType(id, actors);
                if (b != null) {
                    Enemy en2 = (Enemy) b;
                    // Kind 3 enemies have their animation frames reset before removal.
                    if (en2.kind == 3) {
                        ImageCache.resetFrames(b.animation.frames);
                    }
                    actors.removeElement(b);
                    // The flag asks for the sprite list to be rebuilt after this removal.
                    needRefresh = true;
                }
        } else if (command.equals("addFireArea")) {
                xx1 = script.readInt();
                yy1 = script.readInt();
                stepX = script.readInt();
                stepY = script.readInt();
                cols = script.readInt();
                rows = script.readInt();
                label = script.readString();
                key = script.readString();
                int extra = script.readInt();
                // The corner values are inclusive, so the count is end+1-start. Rows 2 to 5 give 4
                // cells.
                int w2 = stepY + 1 - rows;
                int h2 = stepX + 1 - cols;
                for (ci = 0; ci < h2; ++ci) {
                    for (cj = 0; cj < w2; ++cj) {
                        // Each cell is placed at its column centre and the bottom of its row, the
                        // same convention used for single placements.
                        mx = ((rows + cj) << 4) + 8;
                        my = (cols + ci + 1) << 4;
                        int z = xx1;
                        // An xx1 of -1 means the last building argument takes this cell's own
                        // pixel y.
                        if (xx1 == -1) {
                            z = my;
                        }
                        addSlot(TileData.TYPE_BUILDING, extra, key, label, "", mx, my, yy1, z);
                    }
                }
        } else if (command.equals("setRepetitionSite")) {
                hardMode = true;
                int[] poslst = new int[3];
                int count2 = script.readInt();
                for (int i = 0; i < count2; ++i) {
                    poslst[2] = script.readInt();
                    poslst[1] = script.readInt();
                    poslst[0] = script.readInt();
                    short rand;
                    // Until both slots hold an id, each pick comes from repetitionIds, so
                    // setRepetitionId must run first. Once both slots are filled, later picks
                    // choose only between those two ids.
                    if (repetitionSlots[1] != 0) {
                        rand = repetitionSlots[StreamUtil.randomInt(repetitionSlots.length)];
                    } else {
                        rand = repetitionIds[StreamUtil.randomInt(repetitionIds.length)];
                    }
                    // Only the first two distinct picks are stored. Later picks leave the slots as
                    // they are.
                    if (repetitionSlots[0] == 0) {
                        repetitionSlots[0] = rand;
                    } else if (repetitionSlots[1] == 0) {
                        repetitionSlots[1] = rand;
                    }
                    addSpriteActor(rand, 0, poslst[0], poslst[1], poslst[2], true);
                }
                // The id pool is dropped after use. A later setRepetitionSite only works if both
                // slots were filled by then, or if setRepetitionId runs again.
                repetitionIds = null;
        } else if (command.equals("setRepetitionId")) {
                // The first int gives the pool size.
                repetitionIds = new byte[id = script.readInt()];
                // Values are stored back to front, so the first value read ends up in the last
                // slot.
                for (int i = id - 1; i >= 0; --i) {
                    repetitionIds[i] = (byte) script.readInt();
                }
        } else if (command.equals("setRepetition")) {
                cursorRow = (short) script.readInt();
        } else if (command.equals("repetitionTask")) {
                Mission task = new Mission();
                task.script = script.readString();
                String s = task.script;
                int index;
                int len = s.length();
                // Scans the task string for three inline markers. '#' has a one-digit count n,
                // then n two-digit values, then a two-digit count at index+3+2n. '@' has two
                // two-digit values at index+1 and index+4. '*' has a three-digit count. The scan
                // stops four characters before the end, so a marker must start before that point.
                for (index = 0; index < len - 4; ++index) {
                    if (s.charAt(index) == '#') {
                        // For "#2" with the values "0305", len2 is 2, buf is {3, 5}, and the count
                        // is read from index+7 to index+8. Non-digit text here throws
                        // NumberFormatException.
                        int len2 = Integer.parseInt(s.substring(index + 1, index + 2));
                        buf = new byte[len2];
                        for (int i = 0; i < len2; ++i) {
                            buf[i] = (byte) Integer.parseInt(s.substring(index + 2 + (i << 1), index + 4 + (i << 1)));
                        }
                        count = Integer.parseInt(s.substring(index + 3 + (len2 << 1), index + 5 + (len2 << 1)));
                        appendTaskData(task, buf, count);
                        // Together with the loop's ++, the next scan starts at index+6+2n, just
                        // past the count and one following character.
                        index += 5 + (len2 << 1);
                        continue;
                    }
                    if (s.charAt(index) == '@') {
                        appendTaskEntry(task, Integer.parseInt(s.substring(index + 1, index + 3)),
                                Integer.parseInt(s.substring(index + 4, index + 6)));
                        // With the loop's ++, scanning resumes at index+7, past both two-digit
                        // values.
                        index += 6;
                        continue;
                    }
                    if (s.charAt(index) == '*') {
                        count = Integer.parseInt(s.substring(index + 1, index + 4));
                        // A '*' entry carries no data bytes, only a single zero byte together with
                        // its three-digit count.
                        appendTaskData(task, new byte[1], count);
                        // With the loop's ++, scanning resumes at index+5, past the three-digit
                        // count.
                        index += 4;
                    }
                }
                task.extra = script.readString();
                task.id = -1;
                keyItems.addElement(task);
        } else if (command.equals("mapToning")) {
                difficulty2 = (byte) script.readInt();
        } else if (command.equals("setContinuance")) {
                x = script.readInt();
                y = script.readInt();
                w = script.readInt();
                h = script.readInt();
                // Inclusive tile spans, as in addFireArea.
                int w2 = y + 1 - h;
                int h2 = x + 1 - w;
                continuanceActive = true;
                short[] region = new short[4];
                // The region is kept in pixels (tile*16). Start tile 3 becomes 48.
                region[0] = (short) (h << 4);
                region[1] = (short) (w << 4);
                region[2] = (short) (w2 << 4);
                region[3] = (short) (h2 << 4);
                // The list is created lazily, so it stays null until the first setContinuance.
                if (continuanceList == null) {
                    continuanceList = new Vector();
                }
                continuanceList.addElement(region);
        } else if (command.equals("addBossBox")) {
                x = script.readInt();
                y = script.readInt();
                String s1 = script.readString();
                key = script.readString();
                id = script.readInt();
                TileData b = new TileData(this, id);
                b.setPosition(y, x);
                b.state = TileData.STATE_OPEN;
                b.animation = ImageCache.getKSprite(key, s1);
                short[] io = b.animation.getSize();
                b.spriteHeight = io[2];
                b.frameCount = io[3];
                b.queuedAction = 1;
                addMonster(b);
        } else if (command.equals("addBossMoney")) {
                bossMoney = (short) script.readInt();
        } else if (command.equals("addBossPhysic")) {
                bossPhysicKeys = new short[count = script.readInt()];
                bossPhysicLevels = new byte[count];
                for (int i = 0; i < count; ++i) {
                    bossPhysicKeys[i] = (short) script.readInt();
                    bossPhysicLevels[i] = (byte) script.readInt();
                }
        } else if (command.equals("addBossWeapon")) {
                bossWeaponLevels = new byte[count = script.readInt()];
                bossWeaponIds = new short[count];
                for (int i = 0; i < count; ++i) {
                    bossWeaponIds[i] = (short) script.readInt();
                    bossWeaponLevels[i] = (byte) script.readInt();
                }
        } else if (command.equals("addBossRecovery")) {
                bossRecoveryLevels = new byte[count = script.readInt()];
                bossRecoveryIds = new short[count];
                for (int i = 0; i < count; ++i) {
                    bossRecoveryIds[i] = (short) script.readInt();
                    bossRecoveryLevels[i] = (byte) script.readInt();
                }
        } else if (command.equals("setBldgAction")) {
                id = script.readInt();
                x = script.readInt();
                y = script.readInt();
                TileData b = (TileData) GameWorld.findSpriteByType(y, buildingList);
                if (b != null) {
                    b.setAction(x);
                    b.queuedAction = (byte) id;
                }
        } else if (command.equals("setBldgAlive")) {
                boolean bl2 = script.readBoolean();
                id = script.readInt();
                TileData b = (TileData) GameWorld.findSpriteByType(id, buildingList);
                if (b != null) {
                    b.movable = bl2;
                }
        } else if (command.equals("setNpcNextAction")) {
                x = script.readInt();
                id = script.readInt();
                Npc c = (Npc) GameWorld.findSpriteByType(id, npcList);
                if (c != null) {
                    c.nextAction = (byte) x;
                }
        } else if (command.equals("setEliteEnemy")) {
                id = script.readInt();
                // Applies to every enemy with this elite id.
                for (int i = actors.size() - 1; i >= 0; --i) {
                    Enemy en2 = (Enemy) actors.elementAt(i);
                    if (en2.eliteId != id) {
                        continue;
                    }
                    en2.loadEliteSprite();
                }
        } else if (command.equals("setMissionEnemy")) {
                id = script.readInt();
                x = script.readInt();
                for (int i = actors.size() - 1; i >= 0; --i) {
                    Enemy en2 = (Enemy) actors.elementAt(i);
                    if (en2.groupId != x) {
                        continue;
                    }
                    en2.setSummon(id);
                }
        } else if (command.equals("setRevivalEnemy")) {
                id = script.readInt();
                x = script.readInt();
                for (int i = actors.size() - 1; i >= 0; --i) {
                    Enemy en2 = (Enemy) actors.elementAt(i);
                    if (en2.groupId != x) {
                        continue;
                    }
                    en2.revivalCount = (byte) id;
                }
        } else if (command.equals("setRevival")) {
                id = script.readInt();
                for (int i = actors.size() - 1; i >= 0; --i) {
                    Enemy en2 = (Enemy) actors.elementAt(i);
                    en2.revivalCount = (byte) id;
                }
        } else if (command.equals("setNpcCartoonTime")) {
                id = script.readInt();
                x = script.readInt();
                Npc c = (Npc) GameWorld.findSpriteByType(x, npcList);
                if (c != null) {
                    c.cartoonTime = (byte) id;
                }
        } else if (command.equals("removeBldg")) {
                id = script.readInt();
                // The list is walked backwards so that removeSlot can drop entries without
                // skipping the next one.
                for (int i = buildingList.size() - 1; i >= 0; --i) {
                    TileData b2 = (TileData) buildingList.elementAt(i);
                    if (b2.buildingId != id) {
                        continue;
                    }
                    removeSlot(b2);
                }
        } else if (command.equals("addNpcEffect")) {
                id = script.readInt();
                x = script.readInt();
                Npc c = null;
                // Id 0 stands for the player, not an NPC.
                if (x == 0) {
                    c = player;
                } else {
                    c = (Npc) GameWorld.findSpriteByType(x, npcList);
                }
                if (c != null) {
                    spawnEffect(0, 4, c, id);
                }
        } else if (command.equals("setNpcCue")) {
                boolean bl2 = script.readBoolean();
                id = script.readInt();
                x = script.readInt();
                Npc c = (Npc) GameWorld.findSpriteByType(x, npcList);
                if (c != null) {
                    if (bl2) {
                        c.setImage(null);
                    } else {
                        c.setImage(ImageCache.getKSprite("/taohao.sprite", "/taohao.png"));
                        c.setAction(id);
                    }
                }
        } else if (command.equals("toMapCue")) {
                addString(script.readString());
        } else if (command.equals("toPropMenu")) {
                MainCanvas.openGameMenu();
                MainCanvas.buyView.open();
                SaveSettings.propMenuOpen = true;
        } else if (command.equals("toGameMenu")) {
                MainCanvas.openGameMenu();
        } else if (command.equals("removeMenu")) {
                MainCanvas.removeView(MainCanvas.buyView);
                MainCanvas.buyView.close();
        } else if (command.equals("setMenuKey")) {
                id = script.readInt();
                FlagSet.flags = 1;
                SaveSettings.menuIsBack = true;
                MainCanvas.keyEnabled = true;
                // Keys are briefly enabled so that this simulated press gets through, then
                // disabled again, so user input stays blocked.
                MainCanvas.getInstance().keyPressed(FlagSet.slots[id]);
                MainCanvas.keyEnabled = false;
                MainCanvas.buyView.selectedIndex = 0;
                MainCanvas.buyView.resetOptions();
        } else if (command.equals("toSmallMap")) {
                player.updateDirection(false);
                MainCanvas.openGameMenu();
                MainCanvas.buyView.setMap(mapName2);
        } else if (command.equals("setUserIsKepress")) {
                MainCanvas.keyEnabled = script.readBoolean();
        } else if (command.equals("setSelectKey")) {
                id = script.readInt();
                DialogBox.setAutoSkip(x = script.readInt(), id);
        } else if (command.equals("setTeachKey")) {
                if (annotations == null) {
                    annotations = new Vector();
                }
                // The current lock state is kept in closeOnSelect before input is locked for the
                // tutorial.
                closeOnSelect = inputLocked;
                inputLocked = true;
                loadState = 1;
                setFocus(player, null, false);
                closeAtEnd = script.readBoolean();
                keyLabel = "";
                count = script.readInt();
                for (int i = 0; i < count; ++i) {
                    keyLabel = script.readString();
                    // Each recognised key label adds one entry to annotations. Labels not listed
                    // here are ignored.
                    if (keyLabel.equals("2")) {
                        annotations.addElement(new Integer(8200));
                        continue;
                    }
                    if (keyLabel.equals("4")) {
                        annotations.addElement(new Integer(32800));
                        continue;
                    }
                    if (keyLabel.equals("6")) {
                        annotations.addElement(new Integer(65664));
                        continue;
                    }
                    if (keyLabel.equals("8")) {
                        annotations.addElement(new Integer(16896));
                        continue;
                    }
                    if (keyLabel.equals("5")) {
                        annotations.addElement(new Integer(131136));
                        continue;
                    }
                    if (keyLabel.equals("*") || keyLabel.equals("B")) {
                        annotations.addElement(new Integer(2048));
                        continue;
                    }
                    if (keyLabel.equals("#") || keyLabel.equals("C")) {
                        annotations.addElement(new Integer(4096));
                        continue;
                    }
                    if (keyLabel.equals("7") || keyLabel.equals("A")) {
                        annotations.addElement(new Integer(256));
                        continue;
                    }
                    if (keyLabel.equals("9") || keyLabel.equals("D")) {
                        annotations.addElement(new Integer(1024));
                        continue;
                    }
                    if (!keyLabel.equals("0"))
                        continue;
                    annotations.addElement(new Integer(2));
                }
                // The script is held as focusDialog and marked not done, so it stays paused during
                // the tutorial.
                focusDialog = script;
                script.done = false;
        } else if (command.equals("setBlackScreen")) {
                blackScreenFade = (short) script.readInt();
                blackScreenHeight = (short) script.readInt();
                // The height is given for a 320-pixel-high reference screen and is scaled to the
                // real canvas. A value of 50 on a 640-high canvas gives 100.
                blackScreenHeight = (short) (MainCanvas.canvasHeight * blackScreenHeight / 320);
                if (blackScreen = script.readBoolean()) {
                    // The input lock state is saved before input is released for the black screen.
                    closeOnSelect = inputLocked;
                    inputLocked = false;
                    blackScreenTimer = 0;
                }
                blackScreenSet = true;
                // When the second flag is true, the script pauses in mapScript until the effect
                // ends.
                if (script.readBoolean()) {
                    mapScript = script;
                    script.done = false;
                    return;
                }
        } else if (command.equals("playFlash")) {
                x = script.readInt();
                str = script.readString();
                // The second argument is parsed as hexadecimal text, so "1F" gives 31. Text that
                // is not hex throws NumberFormatException.
                setCameraTarget(x, Integer.parseInt(str, 16));
        } else if (command.equals("playSkill")) {
                id = script.readInt();
                player.actionId = 3;
                activeSkill = new Skill(this, player);
                activeSkill.setup(id, null);
                player.npcId = activeSkill.params;
                // A skill with a nonzero lifetime gives the player 4 duration ticks, otherwise
                // none.
                if (activeSkill.lifetime != 0) {
                    player.durationTicks = 4;
                } else {
                    player.durationTicks = 0;
                }
        } else if (command.equals("enemyPlaySkill")) {
                id = script.readInt();
                x = script.readInt();
                Enemy en2 = (Enemy) GameWorld.findSpriteByType(x, actors);
                if (en2 != null) {
                    activeSkill = new Skill(this, en2);
                    activeSkill.setup(id, null);
                    queueAction(activeSkill);
                } else {
                    MainCanvas.showMessage(new StringBuffer().append("enemyVector id null:").append(x).toString());
                }
        } else if (command.equals("setEnemyAi")) {
                id = script.readInt();
                for (int i = actors.size() - 1; i >= 0; --i) {
                    Enemy en2 = (Enemy) actors.elementAt(i);
                    en2.aiType = (byte) id;
                }
        } else if (command.equals("npcPlaySkill")) {
                id = script.readInt();
                x = script.readInt();
                Npc c = (Npc) GameWorld.findSpriteByType(x, npcList);
                if (c != null) {
                    activeSkill = new Skill(this, c);
                    activeSkill.setup(id, null);
                    queueAction(activeSkill);
                } else {
                    MainCanvas.showMessage(new StringBuffer().append("normalNpcVector id null:").append(x).toString());
                }
        } else if (command.equals("setSkillLayout")) {
                id = script.readInt();
                if (activeSkill != null) {
                    for (int i = 0; i < activeSkill.sprites.length; ++i) {
                        if (activeSkill.sprites[i] == null)
                            continue;
                        activeSkill.sprites[i].mirrored = true;
                        activeSkill.sprites[i].pendingAction = (short) id;
                    }
                }
        } else if (command.equals("drawPlaerState")) {
                cameraLocked = script.readBoolean();
        } else if (command.equals("addBox")) {
                id = script.readInt();
                x = script.readInt();
                String s1 = script.readString();
                script.readInt();
                int boxIndex = script.readInt();
                int state = LabelStore.getBoxLabel(boxIndex);
                // Label state 2 means the box is not placed at all. State 0 sets action 0 and
                // state 1 sets action 1.
                if (state == 2) {
                    return;
                }
                TileData b = new TileData(this, boxIndex);
                // The first int read is the row and the second is the column. The position is the
                // column centre and the bottom of the row.
                b.setPosition((x << 4) + 8, id + 1 << 4);
                b.animation = ImageCache.getKSprite("box", "box");
                b.label = s1;
                short[] io = b.animation.getSize();
                b.spriteHeight = io[2];
                b.frameCount = io[3];
                if (state == 0) {
                    b.setAction(0);
                } else if (state == 1) {
                    b.setAction(1);
                }
                addMonster(b);
        } else if (command.equals("openBox")) {
                id = script.readInt();
                int boxIndex = script.readInt();
                // The label is stored before the sprite lookup, so the box state is recorded even
                // if the sprite is missing.
                LabelStore.setBoxLabel(boxIndex, id);
                TileData b = (TileData) GameWorld.findSpriteByType(boxIndex, buildingList);
                if (b == null) {
                    MainCanvas.showMessage(new StringBuffer().append("openBox :").append(boxIndex).append("没有找到").toString());
                    return;
                }
                b.opened = true;
                if (id == 1) {
                    b.setAction(1);
                } else if (id == 2) {
                    b.setAction(1);
                }
                // The script stays paused after opening the box.
                script.done = false;
        } else if (command.equals("setMapView")) {
                x = script.readInt();
                id = script.readInt();
                arrowX = (short) id;
                arrowY = (short) x;
                phase = 1;
                setDialog(script, true);
        } else if (command.equals("setToView")) {
                x = script.readInt();
                id = script.readInt();
                arrowX = (short) id;
                arrowY = (short) x;
                // Centres the view on the tile centre. Column 10 on a 240-wide screen gives
                // 168-120=48.
                int x2 = arrowX * 16 + 8 - MainCanvas.canvasWidth / 2;
                int y2 = arrowY * 16 + 8 - MainCanvas.canvasHeight / 2;
                // The view is clamped, first to the map origin and then to the far map edge.
                x2 = Math.max(x2, 0);
                y2 = Math.max(y2, 0);
                x2 = Math.min(x2, (camera.getCols() << 4) - MainCanvas.canvasWidth);
                y2 = Math.min(y2, (camera.getRows() << 4) - MainCanvas.canvasHeight);
                camera.setViewSize(x2, y2);
                phase = 1;
                setDialog(script, false);
        } else if (command.equals("addNpc")) {
                x = script.readInt();
                int visible = script.readInt();
                id = script.readInt();
                key = script.readString();
                str = script.readString();
                String s1 = script.readString();
                count = script.readInt();
                addNpc(count, s1, str, key, id, visible, x, true);
        } else if (command.equals("exAddNPC")) {
                x = script.readInt();
                int visible = script.readInt();
                id = script.readInt();
                key = script.readString();
                str = script.readString();
                String s1 = script.readString();
                count = script.readInt();
                addNpc(count, s1, str, key, id, visible, x, false);
        } else if (command.equals("addEnemy")) {
                boolean bl2 = script.readBoolean();
                id = script.readInt();
                y = script.readInt();
                x = script.readInt();
                w = script.readInt();
                addSpriteActor(script.readInt(), w, x, y, id, bl2);
        } else if (command.equals("getBoxId")) {
                script.setIntResult(boxId);
        } else if (command.equals("getNpcId")) {
                script.setIntResult(npcId);
        } else if (command.equals("setViewToEnemy")) {
                boolean bl2 = script.readBoolean();
                id = script.readInt();
                Actor b3 = GameWorld.findSpriteByType(id, actors);
                if (b3 == null) {
                    MainCanvas.showMessage(new StringBuffer().append("setViewToNpc id 错误：").append(id).toString());
                    return;
                }
                setFocus(b3, script, bl2);
        } else if (command.equals("setViewToNpc")) {
                boolean bl2 = script.readBoolean();
                id = script.readInt();
                Actor b3 = GameWorld.findSpriteByType(id, npcList);
                if (b3 == null) {
                    MainCanvas.showMessage(new StringBuffer().append("setViewToNpc id 错误：").append(id).toString());
                    return;
                }
                setFocus(b3, script, bl2);
        } else if (command.equals("setViewToPlayer")) {
                setFocus(player, script, script.readBoolean());
        } else if (command.equals("setViewToGrid")) {
                x = script.readInt();
                id = script.readInt();
                arrowX = (short) id;
                arrowY = (short) x;
                phase = 1;
                setDialog(script, true);
        } else if (command.equals("setCameraSpeed")) {
                cameraSpeed = (byte) (x = script.readInt());
        } else if (command.equals("setNpcAction")) {
                id = script.readInt();
                Npc c = (Npc) GameWorld.findSpriteByType(id, npcList);
                if (c == null) {
                    MainCanvas.showMessage(new StringBuffer().append("setNpcAction wrong:").append(id).toString());
                    return;
                }
                c.runCommand(script, "setAction");
                c.actionId = 0;
        } else if (command.equals("setNpcCartoon")) {
                id = script.readInt();
                Npc c = (Npc) GameWorld.findSpriteByType(id, npcList);
                if (c == null) {
                    MainCanvas.showMessage(new StringBuffer().append("setNpcCartoon wrong:").append(id).toString());
                    return;
                }
                // Java evaluates the arguments left to right, so the three ints are passed in
                // script order.
                c.setCartoon(script.readInt(), script.readInt(), script.readInt());
        } else if (command.equals("setEnemyCartoon")) {
                id = script.readInt();
                Enemy en2 = GameWorld.findSpriteActorById(id);
                if (en2 == null) {
                    MainCanvas.showMessage(new StringBuffer().append("setEnemyCartoon wrong:").append(id).toString());
                    return;
                }
                en2.setCartoon(script.readInt(), script.readInt(), script.readInt());
        } else if (command.equals("setEnemyDir")) {
                id = script.readInt();
                x = script.readInt();
                Enemy en2 = GameWorld.findSpriteActorById(x);
                if (en2 == null) {
                    MainCanvas.showMessage(new StringBuffer().append("setNpcDir wrong:").append(x).toString());
                    return;
                }
                en2.direction = (byte) id;
                en2.updateDirection(true);
        } else if (command.equals("setNpcFlash")) {
                id = script.readInt();
                Npc c = (Npc) GameWorld.findSpriteByType(id, npcList);
                if (c == null) {
                    MainCanvas.showMessage(new StringBuffer().append("setNpcAction wrong:").append(id).toString());
                    return;
                }
                c.flashEnabled = script.readBoolean();
                c.flashTimes = (byte) script.readInt();
                c.flashIndex = 0;
                c.flashVisible = script.readBoolean();
                c.flashTarget = null;
        } else if (command.equals("setPlayerCartoon")) {
                player.setCartoon(script.readInt(), script.readInt(), script.readInt());
        } else if (command.equals("setNpcRoute")) {
                id = script.readInt();
                Npc c = (Npc) GameWorld.findSpriteByType(id, npcList);
                if (c == null) {
                    MainCanvas.showMessage(new StringBuffer().append("setNpcRoute wrong:").append(id).toString());
                    return;
                }
                c.runCommand(script, "setRoute");
        } else if (command.equals("addNpcSaunter")) {
                buf = new byte[count = script.readInt()];
                for (int i = 0; i < count; ++i) {
                    buf[i] = (byte) script.readInt();
                }
                freq = script.readInt();
                str = script.readString();
                id = script.readInt();
                Npc c = (Npc) GameWorld.findSpriteByType(id, npcList);
                if (c == null) {
                    MainCanvas.showMessage(new StringBuffer().append("setNpcSaunter wrong:").append(id).toString());
                    return;
                }
                c.setSaunter(str, freq, buf);
        } else if (command.equals("setEnemyAction")) {
                id = script.readInt();
                Enemy en2 = (Enemy) GameWorld.findSpriteByType(id, actors);
                if (en2 == null) {
                    MainCanvas.showMessage(new StringBuffer().append("setEnemyAction wrong:").append(id).toString());
                    return;
                }
                en2.runCommand(script, "setAction");
                en2.actionId = 0;
        } else if (command.equals("setEnemyRoute")) {
                x = script.readInt();
                y = script.readInt();
                boolean bl2 = script.readBoolean();
                boolean bl4 = script.readBoolean();
                str = script.readString();
                for (int i = actors.size() - 1; i >= 0; --i) {
                    Enemy en2 = (Enemy) actors.elementAt(i);
                    if (en2 == null || en2.groupId != x) continue;
                    en2.setRoute(str, y, bl2, bl4, script);
                }
        } else if (command.equals("setEnemySpeed")) {
                x = script.readInt();
                y = script.readInt();
                id = script.readInt();
                for (int i = actors.size() - 1; i >= 0; --i) {
                    Enemy en2 = (Enemy) actors.elementAt(i);
                    if (en2.groupId != id) continue;
                    en2.setSpeed(y, x);
                }
        } else if (command.equals("addEnemyEffect")) {
                id = script.readInt();
                x = script.readInt();
                Enemy en2 = GameWorld.findSpriteActorById(x);
                if (en2 != null) {
                    spawnEffect(0, 4, en2, id);
                }
        } else if (command.equals("setEnemyFlash")) {
                id = script.readInt();
                Enemy en2 = GameWorld.findSpriteActorById(id);
                if (en2 != null) {
                    en2.flashEnabled = script.readBoolean();
                    en2.flashTimes = (byte) script.readInt();
                    en2.flashIndex = 0;
                    en2.flashVisible = script.readBoolean();
                }
        } else if (command.equals("setControl")) {
                // The assignment is also the test. Control mode locks input and focuses the view
                // on the player.
                if (Enemy.controlled = script.readBoolean()) {
                    inputLocked = true;
                    loadState = 1;
                    setFocus(player, script, false);
                } else {
                    inputLocked = false;
                    Enemy.controlled = false;
                    player.updateDirection(false);
                }
        } else if (command.equals("loadMap")) {
                String fname = script.readString();
                mapName = fname;
                setPhase(0);
                bossPhase = 1;
                LoadingScreen.active = true;
                // The buy view is closed before all views are cleared, and then this world is
                // added back as the only view.
                if (MainCanvas.isViewShown(MainCanvas.buyView)) {
                    MainCanvas.buyView.close();
                }
                MainCanvas.clearViews();
                MainCanvas.addView(this);
                mapScript = script;
                // A null script is accepted. In that case no script waits for the load.
                if (script != null) {
                    mapScript.done = false;
                }
        } else if (command.equals("setPlayerTo")) {
                boolean bl2 = script.readBoolean();
                y = script.readInt();
                x = script.readInt();
                // Tile to pixel, with the column centre and the bottom of the row.
                player.setPosition((x << 4) + 8, y + 1 << 4);
                if (!bl2) {
                    centerViewOnActor();
                }
        } else if (command.equals("setPlayerSite")) {
                y = script.readInt();
                x = script.readInt();
                // Unlike setPlayerTo, these are raw pixel coordinates.
                player.setPosition(x, y);
                centerViewOnActor();
        } else if (command.equals("setNpcSite")) {
                y = script.readInt();
                x = script.readInt();
                id = script.readInt();
                Npc c = (Npc) GameWorld.findSpriteByType(id, npcList);
                if (c != null) {
                    c.setPosition((x << 4) + 8, y + 1 << 4);
                }
        } else if (command.equals("setEnemySite")) {
                y = script.readInt();
                x = script.readInt();
                id = script.readInt();
                Enemy en2 = null;
                for (int i = actors.size() - 1; i >= 0; --i) {
                    en2 = (Enemy) actors.elementAt(i);
                    if (en2.groupId == id) break;
                }
                if (en2 == null) {
                    MainCanvas.showMessage(new StringBuffer().append("setEnemyCartoon wrong:").append(id).toString());
                    return;
                }
                en2.setPosition((x << 4) + 8, y + 1 << 4);
        } else if (command.equals("setNpcAlive")) {
                boolean bl2 = script.readBoolean();
                id = script.readInt();
                Npc c2 = (Npc) GameWorld.findSpriteByType(id, npcList);
                if (c2 != null) {
                    c2.movable = bl2;
                }
        } else if (command.equals("getPlayerMapX")) {
                // Pixel to tile, using integer division: 40 becomes 2.
                script.setIntResult(player.posX / 16);
        } else if (command.equals("getPlayerMapY")) {
                script.setIntResult(player.posY / 16);
        } else if (command.equals("setPlayerAction")) {
                x = script.readInt();
                player.setAction(x);
                player.actionId = 0;
        } else if (command.equals("setPlayerAlive")) {
                player.movable = script.readBoolean();
        } else if (command.equals("setPlayerRoute")) {
                closeOnSelect = inputLocked;
                inputLocked = false;
                player.runCommand(script, "setRoute");
        } else if (command.equals("setNpcLook")) {
                x = script.readInt();
                setNpcLook(id = script.readInt(), x);
        } else if (command.equals("closeNpcLook")) {
                id = script.readInt();
                Npc c = (Npc) GameWorld.findSpriteByType(id, npcList);
                if (c == null) {
                    MainCanvas.showMessage(new StringBuffer().append("closeNpcLook id wrong:").append(id).toString());
                    return;
                }
                c.setLook(null);
        } else if (command.equals("setEnemyLook")) {
                x = script.readInt();
                setSpriteLook(id = script.readInt(), x);
        } else if (command.equals("closeEnemyLook")) {
                id = script.readInt();
                Enemy en2 = null;
                for (int i = actors.size() - 1; i >= 0; --i) {
                    en2 = (Enemy) actors.elementAt(i);
                    if (en2.groupId == id) break;
                }
                if (en2 != null) {
                    en2.setLook(null);
                }
        } else if (command.equals("isHaveEnemy")) {
                id = script.readInt();
                for (int i = actors.size() - 1; i >= 0; --i) {
                    Enemy en2 = (Enemy) actors.elementAt(i);
                    if (en2.groupId != id) continue;
                    script.setBooleanResult(true);
                    return;
                }
                script.setBooleanResult(false);
        } else if (command.equals("setPlayerLook")) {
                setNpcLook(0, script.readInt());
        } else if (command.equals("closePlayerLook")) {
                if (player != null) {
                    player.setLook(null);
                }
        } else if (command.equals("addScriptTile")) {
                x = script.readInt();
                id = script.readInt();
                str = script.readString();
                addMessageEntry(str, id, x, "main");
        } else if (command.equals("addMoreScript")) {
                x = script.readInt();
                y = script.readInt();
                w = script.readInt();
                h = script.readInt();
                str = script.readString();
                int w2 = y + 1 - h;
                int h2 = x + 1 - w;
                for (int i = 0; i < h2; ++i) {
                    for (int j = 0; j < w2; ++j) {
                        addMessageEntry(str, h + j, w + i, "main");
                    }
                }
        } else if (command.equals("delectScriptTile")) {
                removeEntryByName(script.readString());
        } else if (command.equals("addTouchScript")) {
                x = script.readInt();
                y = script.readInt();
                w = script.readInt();
                h = script.readInt();
                str = script.readString();
                int w2 = y + 1 - h;
                int h2 = x + 1 - w;
                for (int i = 0; i < h2; ++i) {
                    for (int j = 0; j < w2; ++j) {
                        addMessageEntry(lastMessage, h + j, w + i, str);
                    }
                }
        } else if (command.equals("setTouchName")) {
                lastMessage = script.readString();
        } else if (command.equals("delectTouchScript")) {
                removeEntryByKey(script.readString());
        } else if (command.equals("hideEnemy")) {
                autoSave = false;
                needRefresh = true;
        } else if (command.equals("showEnemy")) {
                autoSave = true;
                needRefresh = true;
        } else if (command.equals("setLoadEnemy")) {
                canFight = script.readBoolean();
        } else if (command.equals("moveNpcTo")) {
                id = script.readInt();
                Npc c = (Npc) GameWorld.findSpriteByType(id, npcList);
                if (c == null) {
                    MainCanvas.showMessage(new StringBuffer().append("moveNpcTo id wrong:").append(id).toString());
                    return;
                }
                c.runCommand(script, "moveTo");
        } else if (command.equals("movePlayerTo")) {
                player.runCommand(script, "moveTo");
        } else if (command.equals("setNpcSpeed")) {
                id = script.readInt();
                Npc c = (Npc) GameWorld.findSpriteByType(id, npcList);
                if (c == null) {
                    MainCanvas.showMessage(new StringBuffer().append("setNpcSpeed id wrong:").append(id).toString());
                    return;
                }
                c.runCommand(script, "setSpeed");
        } else if (command.equals("setPlayerSpeed")) {
                x = script.readInt();
                y = script.readInt();
                player.setSpeed(y, x);
        } else if (command.equals("clearMemory")) {
                // The calling script is registered before the reset, so it can resume after memory
                // is cleared.
                StreamUtil.setScreen(script);
                Enemy.clearAll();
                setPhase(2);
                bossPhase = 1;
                loadState = 0;
                effectSprites = null;
                unload();
                focusSprite = null;
        } else if (command.equals("saveRMS")) {
                saveGame(id = script.readInt());
        } else if (command.equals("loadRMS")) {
                id = script.readInt();
                StreamUtil.setScreen(script);
                loadGame(id);
        } else if (command.equals("isHaveRMS")) {
                id = script.readInt();
                RecordStoreStream rSear = new RecordStoreStream();
                // Checks whether a save slot exists by opening the record store named by the
                // prefix plus the slot id.
                boolean ish = rSear.open(new StringBuffer().append(recordKeyPrefix).append(id).toString(), 1);
                script.setBooleanResult(ish);
        } else if (command.equals("removeNpc")) {
                id = script.readInt();
                Actor b3 = GameWorld.findSpriteByType(id, npcList);
                if (b3 != null) {
                    npcList.removeElement(b3);
                    needRefresh = true;
                }
        } else if (command.equals("wearEquip")) {
                x = script.readInt();
                y = script.readInt();
                id = script.readInt();
                GameEvent s2 = GameEvent.create(id, y, x);
                // Event id to equip slot: 0 goes to 3, 1 to 1, 7 to 0 and 8 to 2. Any other id
                // falls back to slot 0.
                int i = 0;
                if (id == 0) {
                    i = 3;
                } else if (id == 1) {
                    i = 1;
                } else if (id == 7) {
                    i = 0;
                } else if (id == 8) {
                    i = 2;
                }
                GameEvent.clearSlot(GameEvent.equipSlots[i]);
                GameEvent.equip(player, i, s2);
        } else if (command.equals("doffEquip")) {
                x = script.readInt();
                // Uses the same id to slot mapping as wearEquip.
                int i = 0;
                if (x == 0) {
                    i = 3;
                } else if (x == 1) {
                    i = 1;
                } else if (x == 7) {
                    i = 0;
                } else if (x == 8) {
                    i = 2;
                }
                GameEvent.clearSlot(GameEvent.equipSlots[i]);
                GameEvent.equip(player, i, null);
        } else if (command.equals("showMapName")) {
                setMapLabel(script.readString());
        } else if (command.equals("getEnemyHp")) {
                // 不执行任何操作
        } else if (command.equals("getNowEnemyHp")) {
                id = (short) script.readInt();
                Enemy en2 = (Enemy) GameWorld.findSpriteByType(id, actors);
                if (en2 == null) {
                    MainCanvas.showMessage(new StringBuffer().append("enemyVector id null:").append(id).toString());
                    return;
                }
                // Reports HP as a percentage: 30 of 120 gives 25. A maxHp of 0 would throw
                // ArithmeticException.
                script.setIntResult(en2.hp * 100 / en2.maxHp);
        } else if (command.equals("getNowEnemyNum")) {
                script.setIntResult(actors.size());
        } else if (command.equals("getEnemyNum")) {
                // 不执行任何操作
        } else if (command.equals("addExp")) {
                player.gainExp(script.readInt());
        } else if (command.equals("upgrade")) {
                x = script.readInt();
                for (int i = 0; i < x; ++i) {
                    player.levelUp();
                }
                player.levelUpPending = true;
        } else if (command.equals("revertHp")) {
                x = script.readInt();
                // Heals by a percentage of max HP. 25 of 200 gives 50.
                player.changeHp(player.maxHp * x / 100);
        } else if (command.equals("revertMp")) {
                x = script.readInt();
                player.changeMp(player.maxMp * x / 100);
        } else if (command.equals("hpIsFull")) {
                script.setBooleanResult(player.hp == player.maxHp);
        } else if (command.equals("mpIsFull")) {
                script.setBooleanResult(player.mp == player.maxMp);
        } else if (command.equals("minusEnemyHp")) {
                // A value of exactly 100 removes every enemy at once instead of damaging them.
                if ((x = script.readInt()) == 100) {
                    actors.removeAllElements();
                    // The sprite list is rebuilt after the clear.
                    rebuildSpriteList(autoSave);
                    return;
                }
                int size = actors.size();
                for (int i = 0; i < size; ++i) {
                    Enemy en2 = (Enemy) actors.elementAt(i);
                    // Blocking sprites are skipped.
                    if (en2 == null || GameWorld.isSpriteBlocking((Actor) en2))
                        continue;
                    // Damage is a percentage of each enemy's max HP, truncated: 10% of 55 gives 5.
                    en2.changeHp(-en2.maxHp * x / 100);
                }
        } else if (command.equals("setInvincibility")) {
                player.idleTimer = (short) script.readInt();
        } else if (command.equals("addAttribute")) {
                x = script.readInt();
                player.addMaxHp(x);
                player.addSpeed(x);
                player.addDefense(x);
                player.addAttack(x);
        } else if (command.equals("addForce")) {
                x = script.readInt();
                player.addSpeed(x);
        } else if (command.equals("addCelerity")) {
                x = script.readInt();
                player.addDefense(x);
        } else if (command.equals("addStamina")) {
                x = script.readInt();
                player.addMaxHp(x);
        } else if (command.equals("addPlayerAttribute")) {
                GameWorld.player.bonusAttribute += (short) script.readInt();
        } else if (command.equals("addSkillNum")) {
                GameWorld.player.bonusSkillNum += (short) script.readInt();
        } else if (command.equals("tremorScreen")) {
                setPlayerPosition(1, 2, script.readInt());
        } else if (command.equals("cycleTremor")) {
                // The arguments are read left to right in script order.
                setupStage(script.readInt(), script.readInt(), script.readInt());
        } else if (command.equals("getPlayerHp")) {
                // 不执行任何操作
        } else if (command.equals("addEnemyHp")) {
                x = script.readInt();
                id = script.readInt();
                Enemy en2 = (Enemy) GameWorld.findSpriteByType(id, actors);
                if (en2 != null) {
                    // Changes HP by a percentage of max HP, like revertHp.
                    en2.changeHp(en2.maxHp * x / 100);
                } else {
                    MainCanvas.showMessage(new StringBuffer().append("enemyVector id null:").append(id).toString());
                }
        } else if (command.equals("addEnemyAttack")) {
                x = script.readInt();
                id = script.readInt();
                Enemy en2 = (Enemy) GameWorld.findSpriteByType(id, actors);
                if (en2 != null) {
                    // Raises attack by a percentage: 25 on an attack of 40 adds 10.
                    en2.attack += en2.attack * x / 100;
                } else {
                    MainCanvas.showMessage(new StringBuffer().append("enemyVector id null:").append(id).toString());
                }
        } else if (command.equals("initPlayer")) {
                initActor();
        } else if (command.equals("isEnemyRun")) {
                soundOn = script.readBoolean();
        } else if (command.equals("enemyAIRun")) {
                enemyAiRun = script.readBoolean();
        } else if (command.equals("setNpcDir")) {
                x = script.readInt();
                id = script.readInt();
                Npc c = (Npc) GameWorld.findSpriteByType(id, npcList);
                if (c == null) {
                    MainCanvas.showMessage(new StringBuffer().append("setNpcDir wrong:").append(id).toString());
                    return;
                }
                c.direction = (byte) x;
                c.updateDirection(true);
        } else if (command.equals("setPlayerDir")) {
                player.direction = (byte) script.readInt();
                player.updateDirection(true);
        } else if (command.equals("setPlayerInv")) {
                player.invincible = script.readBoolean();
        } else if (command.equals("setEnemyInv")) {
                id = script.readInt();
                Enemy en2 = (Enemy) GameWorld.findSpriteByType(id, actors);
                if (en2 != null) {
                    en2.invincible = script.readBoolean();
                } else {
                    MainCanvas.showMessage(new StringBuffer().append("enemyVector id null:").append(id).toString());
                }
        } else if (command.equals("toFly")) {
                setFlyMode(true, false);
        } else if (command.equals("toLand")) {
                setFlyMode(false, false);
        } else if (command.equals("isCanFly")) {
                canFly = script.readBoolean();
                onFlySettingChanged();
        } else if (command.equals("getIsCanFly")) {
                script.setBooleanResult(canFly);
        } else if (command.equals("tempCanFly")) {
                exitRequested = script.readBoolean();
        } else if (command.equals("mapCanFly")) {
                autoSaveOn = script.readBoolean();
        } else if (command.equals("canKeyNum1")) {
                autoRun = script.readBoolean();
        } else if (command.equals("revivalTime")) {
                Enemy.revivalTime = (short) script.readInt();
        } else if (command.equals("addDbNpc")) {
                x = script.readInt();
                y = script.readInt();
                w = script.readInt();
                str = script.readString();
                id = script.readInt();
                // Looks up the object table row whose key is the id text. Columns 1 and 2 supply
                // the sprite names.
                String[] strs = StreamUtil.findRow(getObjDb(), new StringBuffer().append("").append(id).toString());
                addNpc(script.readInt(), strs[1], strs[2], str, w, y, x, true);
        } else if (command.equals("judgeEnemyHp")) {
                str = script.readString();
                atk = (short) script.readInt();
                id = (short) script.readInt();
                judgeEnemy = (Enemy) GameWorld.findSpriteByType(id, actors);
                if (judgeEnemy != null) {
                    // The HP threshold is a percentage of max HP. 30 of 200 gives 60.
                    judgeEnemy.minHp = (short) (judgeEnemy.maxHp * atk / 100);
                    cursorEffect = ImageCache.loadScript(str, this);
                }
        } else if (command.equals("judgeEnemyNum")) {
                str = script.readString();
                enemyNumTarget = (short) script.readInt();
                cursorEffect = ImageCache.loadScript(str, this);
        } else if (command.equals("judgePlayerHp")) {
                str = script.readString();
                lastItemIndex = (short) script.readInt();
                cursorEffect = ImageCache.loadScript(str, this);
        } else if (command.equals("setPlayerFollow")) {
                id = script.readInt();
                Npc c3 = (Npc) GameWorld.findSpriteByType(id, npcList);
                if (c3 != null) {
                    player.follower = c3;
                }
        } else if (command.equals("clearPlayerFollow")) {
                player.follower = null;
        } else if (command.equals("addBreachObj")) {
                x = script.readInt();
                y = script.readInt();
                w = script.readInt();
                key = script.readString();
                str = script.readString();
                label = script.readString();
                id = script.readInt();
                addSlot(TileData.TYPE_BREACH, id, label, str, key, w, y, x, y);
        } else if (command.equals("npcVanish")) {
                boolean bl2 = script.readBoolean();
                x = script.readInt();
                boolean bl4 = script.readBoolean();
                id = script.readInt();
                // When the flag is false, the script is held in mapScript and marked not done, so
                // it waits for the vanish to finish.
                if (!bl2) {
                    script.done = bl2;
                    mapScript = script;
                }
                // Id 0 targets the player. Any other id is looked up in npcList and used without a
                // null check.
                if (id != 0) {
                    Npc c4 = (Npc) GameWorld.findSpriteByType(id, npcList);
                    c4.setVanish(bl4, x, !bl2);
                } else {
                    player.setVanish(bl4, x, !bl2);
                }
        } else if (command.equals("mapEmsImage")) {
                bossDefeated = script.readBoolean();
        } else if (command.equals("dropProp")) {
                x = script.readInt();
                y = script.readInt();
                byte proptp = (byte) script.readInt();
                id = script.readInt();
                TileData b4 = (TileData) GameWorld.findSpriteByType(id, buildingList);
                if (b4 == null) {
                    MainCanvas.showMessage(new StringBuffer().append("openBox :").append(y).append("没有找到").toString());
                    return;
                }
                for (int i = 0; i < x; ++i) {
                    dropItem(proptp, y, b4);
                }
        } else if (command.equals("addCloud")) {
                x = script.readInt();
                y = script.readInt();
                int i = script.readInt();
                count = script.readInt();
                TileData b5 = new TileData(this, 0);
                b5.state = TileData.TYPE_CLOUD;
                // The last int read is the first coordinate and the third int is the second.
                b5.setPosition(count, i);
                b5.direction = (byte) y;
                b5.cellX = (byte) x;
                b5.animation = ImageCache.getKSprite("/map/yun.sprite", "map/yun");
                b5.setAction(y);
                b5.mirrored = true;
                // The cloud is mirrored with a pending action of 2000.
                b5.pendingAction = 2000;
                addMonster(b5);
        }
    }
}
