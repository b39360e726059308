/*
 * Runs one fighting actor on top of Npc. The actor is either a monster filled from the enemy table
 * by loadEnemy, or the player (enemyKind 0) filled from the actor table by loadActor. After
 * loading, update runs each tick as a state machine keyed first on battleState and then on
 * actionId; it moves the actor through owner.moveNpc and hands off to super.update. paint draws
 * floating numbers, the combo counter, status effects and the level-up and shield beams. Dying
 * goes through action 5, which pays out experience and drops for monsters or offers a paid revive
 * to the player. States 1 and 2 then handle removal and respawn. Static fields such as hitCount,
 * rageLevel, jumpOffset and enemyDb are shared by every instance.
 */
package unnamed;

import java.util.Vector;

public final class Enemy extends Npc {

    /** 攻击类型标志 */
    public byte attackType;

    /** 攻击阶段 */
    public byte attackPhase;

    /**
     * Read only by respawn, and only for an actor whose speed is 3. There it makes death refill hp
     * and mp instead of starting the death action.
     */
    public boolean autoRevive;

    /**
     * While set, the hurt action of kinds other than 3, 4 and 10 holds the actor in place and
     * counts comboIndex up instead of pushing it back. It is cleared when that hurt animation loop
     * finishes.
     */
    public boolean attackDone;

    /**
     * Cleared by respawn when the death action starts.
     */
    public boolean respawning;

    /** 当前状态子标志 */
    private byte subState = 0;

    /** 战斗状态 0=正常 1=死亡 2=等待复活 */
    public byte battleState = 0;

    public short[][] moveTable;

    public byte hitFlag;

    public short attackRange;

    /** 异常状态 0=正常 1=持续掉血 2=定身 */
    public byte passivityState;
    /**
     * Counts ticks inside the current passivityState. Both update, when a state ends, and paint,
     * when hp reaches 0, put it back to 0.
     */
    private byte phaseTimer;

    /** 死亡/复活计时 */
    public short stateTimer;

    /** 剩余复活次数, -1 为不限 */
    public byte revivesLeft = -1;
    /**
     * Ticks a monster spends in battleState 2 before it may respawn. It is shared by all enemies,
     * so changing it changes every respawn delay.
     */
    public static short waitLimit = 600;

    public boolean dirtyFlag = false;

    /** 无敌计时 */
    public int invincibleTimer;

    /**
     * This field hides the Npc field of the same name. update ticks this one and the level-up
     * effect changes its sequence, but the early exit in paint checks the Npc one.
     */
    public Sprite effectSprite;

    /** 附加精灵 */
    public Sprite auxSprite;

    /** 连击数 */
    public static int hitCount;
    /**
     * hitCount value at the last rage step. paint raises rageLevel when hitCount gets more than 15
     * past it, then moves this up to hitCount.
     */
    private static int lastHitCount;

    /** 连击等级: 0、1、2、3、4、5 */
    public static int rageLevel;

    /** 连击效果开关 */
    private static boolean hitEffectActive;
    /**
     * hitCount as seen by the previous paint. A difference picks the large digits for the counter;
     * equality counts idle frames toward resetting the combo.
     */
    private static int prevHitCount;

    /** 连击数未变化的帧数 */
    private int sameHitCount;

    /** 连击数未变化时保持显示的最大帧数 */
    private int maxSameHitCount = 20;
    /**
     * Recomputed on every update from invincibleTimer and flying. The burn tick and the non-player
     * special attack also clear it directly.
     */
    public boolean canBeHit;
    /**
     * Behaviour class, picked at random from the table's kind list. It selects sizes in loadEnemy
     * and branches throughout update and paint. 0 is the default that loadActor keeps, and it
     * selects the player paths such as the revive offer and the combo counter.
     */
    public byte enemyKind = 0;

    public short moveDelay = 20;
    public static byte maxAttackTicks = 20;
    /**
     * During kind 1 and 2 attacks the animation, effect and aux sprites are pinned to frame 1
     * while attackCounter / attackInterval is 0. Example: counter 5 and interval 7 give 0, so the
     * frame is pinned. It goes back to 0 when an attack ends.
     */
    public byte attackCounter = 10;
    public boolean aiPaused = false;
    public boolean isBoss;

    public short extraBonus;

    /**
     * Shared counter whose meaning depends on the action. In the basic attack it marks how far the
     * player's first hit has gone. In the non-player special attack it counts finished loops up to
     * 100, and in the hurt action it counts held ticks up to 5.
     */
    public byte comboIndex;

    /** 普攻段数 */
    public byte attackVariant;

    /** 范围, 为数据表值的16倍 */
    public short rangeX = 100;
    public short rangeY = 100;

    public short hitRadiusX = 70;
    public short hitRadiusY = 70;
    public byte tier = 0;
    public byte levelTens = 0;
    public byte attackInterval = 7;
    /**
     * Used by kind 4 only and set through setCartoon. When kind 4's attack ends, it returns to
     * this sequence with actionId 0 instead of going through setIdle.
     */
    public byte idleSequence;
    /**
     * Kind 4's basic attack plays this sequence instead of a direction-based one.
     */
    public byte attackSequence;
    public byte cartoonParam;

    public byte[] itemData;

    public Skill skill;

    /** 名称 */
    public String enemyName = "\u7279\u6960\u79d1\u65af";
    /**
     * For a monster, compared with the player's level to scale experience down. For the player, it
     * drives addForce, expNeeded and the revive price.
     */
    public short level = 1;
    /**
     * For a monster this is the experience it gives on death. For the player it is progress toward
     * the next level, and checkLevelUp subtracts expNeeded from it for each level gained.
     */
    public int expPoints;
    public int maxHp;
    public int maxMp;
    public int hp;
    public int mp;
    /**
     * Floor applied by changeHp after clamping to 0..maxHp. A positive value keeps changeHp from
     * taking the actor below it.
     */
    public int minHp;
    public short defense;
    public short fleeChance;
    public short strength;
    public short intellect;
    public short hpGrowth;
    public short mpGrowth;
    public short attackGrowth;
    public short celerityGrowth;
    /**
     * Parallel to floatTextData: index i holds the text, and the other vector holds its six values
     * {x, y, dx, dy, age, critical}. paint removes both entries at the same index together.
     */
    private Vector floatTexts = new Vector();
    private Vector floatTextData = new Vector();
    /**
     * Height of the animation box, cached at load. It places floating numbers and the burn sprite
     * above the body.
     */
    private short spriteBoxHeight;
    private short hpDropAmount;
    /**
     * Every id in this list is rolled on its own against bodyDropChance when the monster dies, so
     * one death can drop several.
     */
    private byte bodyDropIds[];
    private byte dropItemA;
    private byte dropItemB;
    /**
     * One id chosen at random from its table list at load time. 0 turns the mission drop off.
     */
    private short missionDropId;
    private short hpDropChance;
    private short bodyDropChance;
    private short dropChanceA;
    private short dropChanceB;
    private short missionDropChance;
    private short dropItemC;
    private short dropChanceC;
    private short dropItemD;
    private short dropChanceD;
    /**
     * Cap for both level and experience gain. Shared by every instance.
     */
    private static short maxLevel = 60;
    private static short levelOffset = 0;
    public short goldDrop;

    /** 升级动画 */
    private Sprite levelUpSprite;
    /**
     * Width term of the level-up beam. It starts at -2, grows by 4 per paint on frames 3 to 6 and
     * shrinks by 4 after frame 6. The beam is drawn only while it is at least 2.
     */
    private byte levelUpOffset;

    /** 指定掉落提示精灵 */
    private Sprite djtsSprite;
    /**
     * -1 means the normal random drops are rolled on death. Any id of 0 or more replaces all of
     * them with this one item, always dropped and marked selected.
     */
    public byte missionItemId = -1;

    /** 精英怪特效精灵 */
    private Sprite eliteSprite;

    /**
     * Set to null when a non-player special-attack loop finishes.
     */
    public Sprite targetSprite;

    /** 飞行精灵 */
    public Sprite flySprite;
    /**
     * Combo counter sprites, created only by loadActor. paint uses them on the enemyKind 0 path
     * whenever hitCount is not 0, so that path relies on loadActor having run.
     */
    private Sprite ljSprite;
    private Sprite ljEffectSprite;
    /**
     * Created lazily in paint when a status effect is active, and released when hp reaches 0.
     */
    private Sprite passivitySprite;

    /** 怪物基础DB */
    public static DataTable enemyDb;
    /**
     * Set when the player accepts the paid revive. It makes revival restore a third of maxHp
     * instead of full hp and mp with a queued skill, and it is cleared at the next player death.
     */
    private boolean reviveByGold;
    /**
     * Price computed at the player's death from the level. Example: level 25 gives 500 + (24 / 10)
     * * 200 = 900.
     */
    private static int reviveCost;

    /** 经验与掉落倍率 */
    public static byte globalScale = 1;

    /**
     * Per-frame knockback distances for the hurt action, indexed by the animation frame clamped to
     * 5. The array starts all zero, so there is no knockback until it is written.
     */
    public short[] hurtSteps = new short[6];

    /**
     * Base distance per tick of the jump action; jumpOffset is added to it.
     */
    private static byte jumpStep = 6;
    private static byte jumpOffset;

    /**
     * Per-frame push applied during the player's basic attack, against the step for directions 1
     * and 2. It is replaced by a fresh all-zero array whenever an attack animation ends.
     */
    public short attackRecoilSteps[] = new short[6];
    /**
     * Per-tick dash distance of attack type 2. It applies on each frame up to six frames before
     * the end of the animation.
     */
    public static int attackDistance = 24;
    /**
     * How many times attack type 3 may reach its last frame before returning to idle. Example: 10
     * means it ends on the eleventh.
     */
    public static int maxRetries = 10;
    private static int retryCount = 0;
    /**
     * Gates steering with held direction flags during attack type 3.
     */
    public static boolean moveKeysEnabled = true;
    /**
     * Set by checkLevelUp. The next update starts level-up action 7, and paint clears the flag
     * while the effect plays so the action is not restarted.
     */
    public boolean levelUpPending;
    /**
     * Set by setFlying. While true, update lowers drawOffset by 7 per tick from 32 and paint draws
     * a narrowing beam. Five ticks take it through 25, 18, 11 and 4 to 0, which clears it.
     */
    public boolean isShielded;
    /**
     * Used by two effects: paint uses it to index the beam tables while shielded, and update uses
     * it to count the 4-tick bob of a flying actor.
     */
    private byte shakeStep;

    /** GameWorld 的怪物AI与脚本命令使用的状态 */
    public short blockChance, moveTimer, bonusAttribute, bonusSkillNum;
    public byte durationTicks, summonLevel, deathType, idleBase, idleTime, summonStage;
    public boolean invincible, attacking, controllable, hasRetreated, turnFlag, spawned;

    /** 技能震动强度与时长(Skill 写入) */
    public static short shakeStrength, shakeTime;

    /**
     * 创建新的敌方对象
     *
     * @param world 所属游戏世界
     */
    public Enemy(GameWorld world) {
        // Stats, sprites and box sizes come later from loadEnemy or loadActor; only the facing is
        // set here.
        super(world);
        direction = 1;
    }

    /**
     * 加载怪物数据
     *
     * @param id 怪物ID
     */
    public final void loadEnemy(int id) {
        speed = 5;
        // frameIndex keeps the table id. The death reward switch in update reads it to grant extra
        // frameCounter for certain ids.
        frameIndex = (short) id;
        hitBoxWidth = 4;
        hitBoxHeight = 4;
        // The enemy table is read once and cached in a static field for all enemies until clearAll
        // drops it.
        if (enemyDb == null)
            enemyDb = Util.loadDataFile("/gamedb/enemy.db");
        // The row is found by the id as a decimal string, and all fields below are read by fixed
        // column position. A missing column or a non-numeric cell makes Integer.parseInt or the
        // array access throw.
        String data[] = Util.getStringField(enemyDb, (new StringBuffer()).append("").append(id).toString());
        level = (short) Integer.parseInt(data[1]);
        enemyName = data[2];
        // Stats are narrowed to short, so a table value above 32767 wraps around.
        maxHp = (short) Integer.parseInt(data[3]);
        hp = maxHp;
        attack = (short) Integer.parseInt(data[4]);
        defense = (short) Integer.parseInt(data[5]);
        hitWidth = (short) Integer.parseInt(data[6]);
        fleeChance = (short) Integer.parseInt(data[7]);
        hitHeight = (short) Integer.parseInt(data[8]);
        // Column 30 is read ahead of the others; it is the highest column used.
        moveStep = (short) Integer.parseInt(data[30]);
        // Body drops keep every listed id. The other drop lists each keep one entry chosen at load
        // time, so two monsters with the same id can drop different items.
        String bodyDropData[] = Util.split(data[9], ',');
        bodyDropIds = new byte[bodyDropData.length];
        for (int i = 0; i < bodyDropIds.length; i++)
            bodyDropIds[i] = (byte) Integer.parseInt(bodyDropData[i]);

        bodyDropChance = (short) Integer.parseInt(data[10]);
        String itemDropDataA[] = Util.split(data[11], ',');
        // One random index chooses both the item and its chance, so the item list and the chance
        // list must line up and be the same length.
        int indexA = Util.randomInt(itemDropDataA.length);
        dropItemA = (byte) Integer.parseInt(itemDropDataA[indexA]);
        String itemDropChanceDataA[] = Util.split(data[12], ',');
        dropChanceA = (short) Integer.parseInt(itemDropChanceDataA[indexA]);
        String itemDropDataB[] = Util.split(data[13], ',');
        int indexB = Util.randomInt(itemDropDataB.length);
        dropItemB = (byte) Integer.parseInt(itemDropDataB[indexB]);
        String itemDropChanceDataB[] = Util.split(data[14], ',');
        dropChanceB = (short) Integer.parseInt(itemDropChanceDataB[indexB]);
        String monsterDropData[] = Util.split(data[15], ',');
        // The mission drop list has no parallel chance list; column 16 holds one chance for
        // whichever id is chosen.
        missionDropId = (short) Integer.parseInt(monsterDropData[Util.randomInt(monsterDropData.length)]);
        missionDropChance = (short) Integer.parseInt(data[16]);
        hpDropAmount = (short) Integer.parseInt(data[17]);
        hpDropChance = (short) Integer.parseInt(data[18]);
        // Experience is narrowed to short like the other stats.
        expPoints = (short) Integer.parseInt(data[19]);
        String itemDropDataC[] = Util.split(data[20], ',');
        int indexC = Util.randomInt(itemDropDataC.length);
        dropItemC = (short) Integer.parseInt(itemDropDataC[indexC]);
        String itemDropChanceDataC[] = Util.split(data[21], ',');
        dropChanceC = (short) Integer.parseInt(itemDropChanceDataC[indexC]);
        String itemDropDataD[] = Util.split(data[22], ',');
        int indexD = Util.randomInt(itemDropDataD.length);
        dropItemD = (short) Integer.parseInt(itemDropDataD[indexD]);
        String itemDropChanceDataD[] = Util.split(data[23], ',');
        dropChanceD = (short) Integer.parseInt(itemDropChanceDataD[indexD]);
        String enemyKindData[] = Util.split(data[24], ',');
        int kindIndex = Util.randomInt(enemyKindData.length);
        enemyKind = (byte) Integer.parseInt(enemyKindData[kindIndex]);
        // The animation is built from the sprite and image paths in columns 25 and 26, and its box
        // height is cached for placing text.
        animation = SpriteRenderer.getKSprite(data[25], data[26]);
        spriteBoxHeight = (short) animation.getBoxHeight();
        // The data column is split into decimal digits. Example: 35 gives tier 5 and
        // levelTens 3. For kind 3, tier picks the size variant.
        tier = (byte) (Integer.parseInt(data[27]) % 10);
        levelTens = (byte) (Integer.parseInt(data[27]) / 10);
        hitBoxWidth = (byte) Integer.parseInt(data[28]);
        hitBoxHeight = (byte) Integer.parseInt(data[28]);
        // Example: a column value of 5 becomes 80 after the shift.
        int range = Integer.parseInt(data[29]);
        rangeX = (short) (range << 4);
        rangeY = (short) (range << 4);
        // Each kind overrides box size, hit radii and sometimes range. A kind with no case keeps
        // the table range, the default radii of 70 and whatever box size it had.
        switch (enemyKind) {
            default:
                break;

            case 1:
                boxWidth = 20;
                boxHeight = 10;
                hitRadiusX = 50;
                hitRadiusY = 50;
                break;

            case 2:
                boxWidth = 20;
                boxHeight = 10;
                hitRadiusX = 80;
                hitRadiusY = 80;
                break;

            case 3:
                // revivesLeft 0 means no revive after death, 1 means a single revive, and -1 means
                // no limit. The check is in the battleState 2 branch of update.
                revivesLeft = 0;
                if (tier == 1) {
                    boxWidth = 100;
                    boxHeight = 50;
                    hitRadiusX = 140;
                    hitRadiusY = 140;
                    hitBoxWidth = 15;
                    hitBoxHeight = 15;
                } else if (tier == 2) {
                    boxWidth = 20;
                    boxHeight = 10;
                    hitRadiusX = 50;
                    hitRadiusY = 50;
                } else if (tier == 3) {
                    hitRadiusX = 140;
                    hitRadiusY = 140;
                } else if (tier == 4) {
                    hitRadiusX = 140;
                    hitRadiusY = 120;
                } else if (tier == 5) {
                    // Tier 5 discards the table range for a fixed 140.
                    rangeX = 140;
                    rangeY = 140;
                    boxWidth = 32;
                    boxHeight = 16;
                    hitRadiusX = 60;
                    hitRadiusY = 50;
                } else if (tier == 6) {
                    boxWidth = 20;
                    boxHeight = 10;
                    hitRadiusX = 60;
                    hitRadiusY = 40;
                }
                break;

            case 4:
                boxWidth = 20;
                boxHeight = 10;
                // The single revive is used up when the wait ends, but the battleState 2 branch
                // has no reset for kind 4.
                revivesLeft = 1;
                break;

            case 5:
                rangeX = 100;
                rangeY = 100;
                boxWidth = 20;
                boxHeight = 10;
                hitRadiusX = 30;
                hitRadiusY = 20;
                // Kind 5 is the only kind that starts with active cleared.
                active = false;
                break;

            case 6:
                rangeX = 100;
                rangeY = 100;
                boxWidth = 20;
                boxHeight = 10;
                hitRadiusX = 30;
                hitRadiusY = 20;
                break;

            case 7:
                rangeX = 50;
                rangeY = 40;
                boxWidth = 20;
                boxHeight = 10;
                hitRadiusX = 50;
                hitRadiusY = 40;
                break;

            case 8:
                rangeX = 80;
                rangeY = 60;
                boxWidth = 48;
                boxHeight = 24;
                hitRadiusX = 60;
                hitRadiusY = 50;
                break;

            case 9:
                rangeX = 100;
                rangeY = 100;
                boxWidth = 35;
                boxHeight = 15;
                hitRadiusX = 60;
                hitRadiusY = 60;
                hitBoxWidth = 8;
                hitBoxHeight = 8;
                break;

            case 10:
                rangeX = 150;
                rangeY = 150;
                boxWidth = 25;
                boxHeight = 35;
                break;

            case 11:
                boxWidth = 20;
                boxHeight = 10;
                hitRadiusX = 50;
                hitRadiusY = 50;
                break;

            case 12:
                boxWidth = 20;
                boxHeight = 10;
                hitRadiusX = 70;
                hitRadiusY = 40;
                break;

            case 13:
                boxWidth = 20;
                boxHeight = 10;
                hitRadiusX = 50;
                hitRadiusY = 50;
                break;
        }
    }

    /**
     * 设置动作动画
     *
     * @param action 动画序列ID
     */
    public final void setAction(int action) {
        // Calls made before an animation exists, or with a sequence the sprite lacks, leave the
        // current action unchanged, so kinds with short sprites do not fail on shared sequence
        // numbers.
        if (animation == null)
            return;
        if (action >= animation.getSequenceCount())
            return;
        super.setAction(action);
        // The aux sprite mirrors the main sequence, except on kind 3.
        if (enemyKind != 3 && auxSprite != null)
            auxSprite.setSequence(action);
    }

    /**
     * 更新怪物数据
     */
    public final void update() {
        // battleState 1 follows a finished death animation. The player waits here on the revive
        // dialog. A monster counts 20 ticks and then moves to state 2.
        if (battleState == 1) {
            if (enemyKind == 0) {
                // While the buy view is open, the player's death timer is frozen.
                if (MainCanvas.containsView(MainCanvas.buyView))
                    return;
                // With the confirm dialog up, the tick goes on only once one of two flags is
                // taken. The first accepts the paid revive, the second closes the dialog, and
                // without either the whole update returns.
                if (MainCanvas.confirmVisible)
                    if (FlagSet.testAndClear(0x40000)) {
                        PopupPanel.popupOpen = true;
                        MainCanvas.hideConfirm(true);
                        setIdle(true);
                        GameEvent.deductGameCoins(-reviveCost);
                        reviveByGold = true;
                    } else if (FlagSet.testAndClear(0x80000))
                        MainCanvas.hideConfirm(true);
                    else
                        return;
            }
            stateTimer++;
            // After 20 ticks the player is sent on to a reload, a map entry or the main menu,
            // unless a paid revive set popupOpen. Either way the player is back in battleState 0
            // with firstRun set and 10 ticks of invincibility.
            if (stateTimer > 20) {
                if (enemyKind == 0) {
                    if (!PopupPanel.popupOpen)
                        if (!PopupPanel.popupLocked) {
                            if (GameWorld.gameOver) {
                                GameWorld.gameOver = false;
                                owner.loadGame(GameWorld.difficulty);
                            } else
                            if (GameWorld.cameraOffsetX)
                                owner.enterMap();
                            else
                                MainCanvas.getInstance().showMainMenu();
                        } else
                            MainCanvas.getInstance().showMainMenu();
                    GameWorld.firstRun = true;
                    invincibleTimer = 10;
                    battleState = 0;
                } else {
                    // A monster moves to waiting with a fresh timer.
                    battleState = 2;
                    stateTimer = 0;
                }
            }
            // Only a player whose revive is pending goes on. The death action reset stateTimer to
            // 0, so after the increment the refill below runs on the first tick only.
            if (enemyKind != 0 || !PopupPanel.popupOpen)
                return;
            if (stateTimer <= 1)
                if (reviveByGold)
                    hp = (short) (maxHp / 3);
                else {
                    hp = maxHp;
                    mp = maxMp;
                    if (GameWorld.activeSkill == null) {
                        GameWorld.activeSkill = new Skill(owner, this);
                        GameWorld.activeSkill.setup(10, null);
                        GameWorld.queueSkill(GameWorld.activeSkill);
                    }
                }
            // Reapplied every tick of the wait, so the player leaves battleState 1 with 20 ticks
            // of invincibility.
            invincibleTimer = 20;
        } else
        if (battleState == 2) {
            // Respawn happens after waitLimit ticks, and only while revivesLeft is not 0. Kind 4
            // never reaches the reset, so it stays in state 2.
            if (stateTimer > waitLimit && revivesLeft != 0) {
                // A negative count is never decremented, which keeps unlimited respawns unlimited.
                if (revivesLeft > 0)
                    revivesLeft--;
                if (enemyKind != 4) {
                    hp = maxHp;
                    // Respawn puts the monster back at offsetX and offsetY, facing 1, with full
                    // hp.
                    posX = offsetX;
                    posY = offsetY;
                    direction = 1;
                    setAction(0);
                    // Kind 1 comes back through the appear action 6, which hides its body until
                    // the cxdh sprite has played.
                    if (enemyKind == 1)
                        setTargetSprite(SpriteRenderer.getKSprite("/cxdh.sprite", "/cxdh.png"));
                    else
                        setIdle(true);
                    battleState = 0;
                    stateTimer = 0;
                }
            } else
                stateTimer++;
            // A monster in state 2 does nothing else this tick: no status effects, movement or
            // animation.
            return;
        }
        switch (passivityState) {
            default:
                break;

            case 1:
                phaseTimer++;
                // Burn deals 10 damage on ticks 10, 20, 30, 40 and 50 (five hits, 50 in all), each
                // with 5 ticks of invincibility. It ends at tick 51.
                if (phaseTimer % 10 == 0) {
                    changeHp(-10);
                    showFloatText(-10, false);
                    invincibleTimer = 5;
                    canBeHit = false;
                    // A burn that empties hp starts death through respawn, as any other kill does.
                    if (hp <= 0)
                        respawn();
                }
                if (phaseTimer > 50) {
                    passivityState = 0;
                    phaseTimer = 0;
                }
                break;

            case 2:
                // Stun switches an actor in action 1 to action 0 on every tick for 36 ticks.
                if (actionId == 1)
                    actionId = 0;
                phaseTimer++;
                if (phaseTimer > 36) {
                    passivityState = 0;
                    phaseTimer = 0;
                }
                break;
        }
        // The enemy can be hit only after invincibleTimer has run out and while it is not flying.
        // Setting invincibleTimer to N grants N ticks of invulnerability.
        if (invincibleTimer <= 0 && (!flying))
            canBeHit = true;
        else {
            invincibleTimer--;
            canBeHit = false;
        }
        if (levelUpPending) {
            // The level-up action starts once, unless the actor is in action 3 or already in 7.
            // GameWorld.locked and soundEnabled are cleared here and set again by endLevelUp.
            if ((actionId != 3) && (actionId != 7)) {
                actionId = 7;
                levelUpSprite = SpriteRenderer.getKSprite("/shengji.sprite", "/shengji.png");
                levelUpOffset = -2;
                if (!flying)
                    setAction(28);
                GameWorld.locked = false;
                GameWorld.soundEnabled = false;
            }
        }
        // Kinds 8 and 9 skip super.update while lastAction counts down. Kind 9 also leaves update
        // entirely until the count reaches 0, while kind 8 still runs its action handling. Only
        // the other kinds tick effectSprite and auxSprite.
        if (enemyKind == 8) {
            if (lastAction > 0)
                lastAction--;
            else
                super.update();
        } else if (enemyKind == 9) {
            if (lastAction > 0) {
                lastAction--;
                if (lastAction > 0)
                    return;
            }
            super.update();
        } else {
            if (effectSprite != null)
                effectSprite.tick();
            if (auxSprite != null)
                auxSprite.tick();
            super.update();
        }
        // drawOffset moves in two ways. Shielded, it drops by 7 per tick. Flying, it rises by one
        // on step 2 and falls by one on step 4 of a 4-tick cycle, a net change of 0.
        if (isShielded) {
            drawOffset -= 7;
            if (drawOffset <= 0) {
                drawOffset = 0;
                isShielded = false;
            }
        } else
        if (flying) {
            shakeStep++;
            if (shakeStep == 2)
                drawOffset++;
            else
            if (shakeStep >= 4) {
                drawOffset--;
                shakeStep = 0;
            }
        }
        // Actions handled here: 2 basic attack, 3 special attack, 4 hurt, 5 death, 6 appear
        // effect, 7 level up, 8 timed state change, 9 jump.
        switch (actionId) {
            case 2:
                // Kinds 3 and 9 have no basic-attack handling. Kinds 8 and 11 skip the directional
                // pose but keep the end-of-attack check, and kind 4 plays its own attackSequence.
                if (enemyKind != 3 && enemyKind != 9) {
                    if (enemyKind != 8 && enemyKind != 11) {
                        if (enemyKind == 4) {
                            setAction(attackSequence);
                        } else {
                            // The frame is clamped to 5 because the per-frame step tables and
                            // attackRecoilSteps have 6 entries.
                            int frame = animation.getFrame() > 5 ? 5 : animation.getFrame();
                            if (direction == 1) {
                                // The player's sequence is shifted by attackVariant, so the three
                                // hits use consecutive sequences per direction; facing 1 gives 8,
                                // 9, 10. Monsters use one sequence per direction.
                                setAction(enemyKind == 0 ? 8 + attackVariant : 8);
                                if (enemyKind == 0) {
                                    int[] steps;
                                    // The player lunges on the first three frames: 3, 2, 1 pixels
                                    // for the first two hits and 6, 4, 2 for the third. Facings 1
                                    // and 3 move positive, 0 and 2 negative.
                                    if (attackVariant < 2)
                                        steps = new int[]{3, 2, 1, 0, 0, 0};
                                    else
                                        steps = new int[]{6, 4, 2, 0, 0, 0};
                                    owner.moveNpc(this, 0, steps[frame]);
                                }
                                if (enemyKind == 0)
                                    owner.moveNpc(this, 0, -attackRecoilSteps[frame]);
                            } else if (direction == 0) {
                                setAction(enemyKind == 0 ? 14 + attackVariant : 10);
                                if (enemyKind == 0) {
                                    int[] steps;
                                    if (attackVariant < 2)
                                        steps = new int[]{-3, -2, -1, 0, 0, 0};
                                    else
                                        steps = new int[]{-6, -4, -2, 0, 0, 0};
                                    owner.moveNpc(this, 0, steps[frame]);
                                }
                            } else if (direction == 2) {
                                setAction(enemyKind == 0 ? 11 + attackVariant : 9);
                                if (enemyKind == 0) {
                                    int[] steps;
                                    if (attackVariant < 2)
                                        steps = new int[]{-3, -2, -1, 0, 0, 0};
                                    else
                                        steps = new int[]{-6, -4, -2, 0, 0, 0};
                                    owner.moveNpc(this, steps[frame], 0);
                                }
                                if (enemyKind == 0)
                                    owner.moveNpc(this, attackRecoilSteps[frame], 0);
                            } else if (direction == 3) {
                                setAction(enemyKind == 0 ? 17 + attackVariant : 11);
                                if (enemyKind == 0) {
                                    int[] steps;
                                    if (attackVariant < 2)
                                        steps = new int[]{3, 2, 1, 0, 0, 0};
                                    else
                                        steps = new int[]{6, 4, 2, 0, 0, 0};
                                    owner.moveNpc(this, steps[frame], 0);
                                }
                                if (enemyKind == 0)
                                    owner.moveNpc(this, -attackRecoilSteps[frame], 0);
                            }
                        }
                    }
                    if ((enemyKind == 1 || enemyKind == 2) && attackCounter / attackInterval == 0) {
                        animation.setFrame(1);
                        if (effectSprite != null)
                            effectSprite.setFrame(1);
                        if (auxSprite != null)
                            auxSprite.setFrame(1);
                    }
                    // An attack ends when its loop finishes, or on the player's first hit once
                    // comboIndex is within two frames of the end.
                    if (animation.isLoopFinished()
                            || attackVariant == 0 && comboIndex >= animation.getFrameCount() - 2) {
                        attackRecoilSteps = new short[6];
                        // Monsters always end here. The player ends the combo only when comboIndex
                        // is still short of frameCount - 2; otherwise the player goes on to the
                        // next hit.
                        if (enemyKind != 0 || comboIndex < animation.getFrameCount() - 2) {
                            if (enemyKind != 4) {
                                setIdle(true);
                            } else {
                                setAction(idleSequence);
                                actionId = 0;
                            }
                            attackVariant = 0;
                            comboIndex = 0;
                            attackCounter = 0;
                            break;
                        }
                        // 进入下一段普攻
                        comboIndex = 0;
                        // The hit index cycles 0, 1, 2, 0, so after the third hit the combo starts
                        // again at the first.
                        attackVariant = (byte) ((attackVariant + 1) % 3);
                        if (direction == 1)
                            setAction(8 + attackVariant);
                        else if (direction == 0)
                            setAction(14 + attackVariant);
                        else if (direction == 2)
                            setAction(11 + attackVariant);
                        else if (direction == 3)
                            setAction(17 + attackVariant);
                    }
                    return;
                }
                break;

            case 3:
                // Kinds 3 and 10 have no special-attack handling. The player's path is driven by
                // attackType and attackPhase: phase 0 plays a wind-up and queues the active skill,
                // and phase 1 plays the move for types 1 to 4.
                if (enemyKind != 3 && enemyKind != 10) {
                    if (enemyKind == 0) {
                        // Type 6 plays sequence 28 and queues the skill at once, with no wind-up.
                        if (attackType == 6) {
                            setAction(28);
                            GameWorld.queueSkill(GameWorld.activeSkill);
                            attackType = 0;
                            break;
                        }
                        // Type 0 only waits for the active skill to clear before going idle.
                        if (attackType == 0) {
                            if (GameWorld.activeSkill == null) {
                                setIdle(true);
                                attackPhase = 0;
                            }
                        } else if (attackPhase == 0) {
                            retryCount = 0;
                            switch (direction) {
                                case 0:
                                    setAction(44);
                                    break;

                                case 1:
                                    setAction(42);
                                    break;

                                case 2:
                                    setAction(43);
                                    break;

                                case 3:
                                    setAction(45);
                                    break;
                            }
                            // A screen flash starts on frame 1 of the wind-up, and phase 1 begins
                            // when its loop ends.
                            if (animation.getFrame() == 1)
                                GameWorld.startFlash(0, 0xffffff);
                            if (animation.isLoopFinished()) {
                                attackPhase = 1;
                                GameWorld.queueSkill(GameWorld.activeSkill);
                            }
                        } else if (attackPhase == 1) {
                            if (attackType == 1) {
                                int step = 0;
                                // Type 1 steps 2 pixels on even frames below 13 and shakes the
                                // screen at frame 13.
                                if (animation.getFrame() < 13 && animation.getFrame() % 2 == 0)
                                    step = 2;
                                if (direction == 1) {
                                    setAction(38);
                                    owner.moveNpc(this, 0, step);
                                } else
                                if (direction == 0) {
                                    setAction(40);
                                    owner.moveNpc(this, 0, -step);
                                } else
                                if (direction == 2) {
                                    setAction(39);
                                    owner.moveNpc(this, -step, 0);
                                } else
                                if (direction == 3) {
                                    setAction(41);
                                    owner.moveNpc(this, step, 0);
                                }
                                if (animation.getFrame() == 13)
                                    GameWorld.startTremor(2, 2, 2);
                            } else
                            if (attackType == 2) {
                                if (direction == 1) {
                                    // With the default attackDistance of 24, the dash moves 24
                                    // pixels a tick until frameCount - 6.
                                    setAction(34);
                                    if (animation.getFrame() <= animation.getFrameCount() - 6)
                                        owner.moveNpc(this, 0, attackDistance);
                                } else
                                if (direction == 0) {
                                    setAction(36);
                                    if (animation.getFrame() <= animation.getFrameCount() - 6)
                                        owner.moveNpc(this, 0, -attackDistance);
                                } else
                                if (direction == 2) {
                                    setAction(35);
                                    if (animation.getFrame() <= animation.getFrameCount() - 6)
                                        owner.moveNpc(this, -attackDistance, 0);
                                } else
                                if (direction == 3) {
                                    setAction(37);
                                    if (animation.getFrame() <= animation.getFrameCount() - 6)
                                        owner.moveNpc(this, attackDistance, 0);
                                }
                            } else
                            if (attackType == 3) {
                                setAction(46);
                                // Type 3 can be steered 6 pixels per tick by held direction flags.
                                // They are checked in a fixed order, so only the first match
                                // applies.
                                if (moveKeysEnabled)
                                    if (FlagSet.isSet(32800))
                                        owner.moveNpc(this, -6, 0);
                                    else
                                    if (FlagSet.isSet(65664))
                                        owner.moveNpc(this, 6, 0);
                                    else
                                    if (FlagSet.isSet(8200))
                                        owner.moveNpc(this, 0, -6);
                                    else
                                    if (FlagSet.isSet(16896))
                                        owner.moveNpc(this, 0, 6);
                            } else
                            if (attackType == 4)
                                setAction(10);
                            // Type 4 ends as soon as no skill is active, and the other types end
                            // on their last frame. Type 3 instead loops until retryCount passes
                            // maxRetries; retryCount was reset at the start of phase 0.
                            if (animation.isLastFrame() || attackType == 4)
                                if (attackType != 4 || GameWorld.activeSkill == null) {
                                    if (attackType == 3) {
                                        retryCount++;
                                        if (retryCount > maxRetries) {
                                            setIdle(true);
                                            attackPhase = 0;
                                            attackType = 0;
                                            retryCount = 0;
                                        }
                                    } else {
                                        setIdle(true);
                                        attackPhase = 0;
                                        attackType = 0;
                                    }
                                }
                        }
                    } else {
                        // The non-player special attack plays a directional sequence and stays
                        // unhittable by renewing one tick of invincibility every tick.
                        if (direction == 1)
                            setAction(20);
                        else
                        if (direction == 0)
                            setAction(22);
                        else
                        if (direction == 2)
                            setAction(21);
                        else
                        if (direction == 3)
                            setAction(23);
                        invincibleTimer = 1;
                        canBeHit = false;
                        if (animation.isLoopFinished()) {
                            targetSprite = null;
                            // comboIndex is not reset in this branch, so it counts finished loops.
                            // At 0 and 1 the actor goes idle, at 4 the active skill is queued, and
                            // the count stops at 100.
                            if (comboIndex == 0)
                                setIdle(true);
                            else
                            if (comboIndex == 1)
                                setIdle(true);
                            else
                            if (comboIndex == 4)
                                GameWorld.queueSkill(GameWorld.activeSkill);
                            if (comboIndex < 100)
                                comboIndex++;
                        }
                    }
                    return;
                }
                break;

            case 4:
                if (enemyKind != 10) {
                    // Kinds 3 and 4 have no hurt reaction. They go straight back to action 0, or
                    // start dying if hp is below 0.
                    if (enemyKind == 4 || enemyKind == 3) {
                        if (hp < 0) {
                            respawn();
                            break;
                        }
                        actionId = 0;
                    } else {
                        // With attackDone the hurt action becomes a held stun. Kind 8 switches to
                        // a directional sequence, and on the first tick the animation is given 3
                        // more loops.
                        if (attackDone) {
                            if (enemyKind == 8) {
                                if (direction == 1)
                                    animation.setSequence(12);
                                else
                                if (direction == 0)
                                    animation.setSequence(14);
                                else
                                if (direction == 2)
                                    animation.setSequence(13);
                                else
                                if (direction == 3)
                                    animation.setSequence(15);
                            }
                            if (comboIndex == 0)
                                animation.remainingLoops = 3;
                            if (comboIndex < 5)
                                comboIndex++;
                        } else {
                            // Knockback runs against the facing direction by hurtSteps for the
                            // frame, clamped to 5. The player uses sequences 20 to 23 and monsters
                            // use 12 to 15.
                            int index = animation.getFrame();
                            if (index > 5)
                                index = 5;
                            if (direction == 1) {
                                setAction(enemyKind != 0 ? 12 : 20);
                                owner.moveNpc(this, 0, -hurtSteps[index]);
                            } else
                            if (direction == 0) {
                                setAction(enemyKind != 0 ? 14 : 22);
                                owner.moveNpc(this, 0, hurtSteps[index]);
                            } else
                            if (direction == 2) {
                                setAction(enemyKind != 0 ? 13 : 21);
                                owner.moveNpc(this, hurtSteps[index], 0);
                            } else
                            if (direction == 3) {
                                setAction(enemyKind != 0 ? 15 : 23);
                                owner.moveNpc(this, -hurtSteps[index], 0);
                            }
                        }
                        // Leaving the hurt action clears the stun state, and a monster whose hp
                        // fell below 0 meanwhile starts dying.
                        if (animation.isLoopFinished()) {
                            comboIndex = 0;
                            attackDone = false;
                            setIdle(true);
                            if (hp < 0)
                                respawn();
                        }
                    }
                }
                return;

            case 5:
                // Kind 3 other than tier 5, kind 10 and kind 13 skip death handling here entirely.
                if (enemyKind == 3 && tier != 5 || enemyKind == 10 || enemyKind == 13)
                    break;
                // When enemyKind is 0, the game music pauses for the death.
                if (enemyKind == 0)
                    MainCanvas.pauseGameMusic();
                if (enemyKind != 4 && enemyKind != 11) {
                    // offsets is six zeros, so the directional moves below leave the position
                    // unchanged; only the sequence choice has an effect.
                    int[] offsets = new int[6];
                    int frame = animation.getFrame();
                    if (frame >= offsets.length)
                        frame = 5;
                    if (direction == 1) {
                        setAction(enemyKind != 0 ? 16 : 47);
                        owner.moveNpc(this, 0, -offsets[frame]);
                    } else if (direction == 0) {
                        setAction(enemyKind != 0 ? 18 : 47);
                        owner.moveNpc(this, 0, offsets[frame]);
                    } else if (direction == 2) {
                        setAction(enemyKind != 0 ? 17 : 47);
                        owner.moveNpc(this, offsets[frame], 0);
                    } else if (direction == 3) {
                        setAction(enemyKind != 0 ? 19 : 47);
                        owner.moveNpc(this, -offsets[frame], 0);
                    }
                } else
                    setAction(animation.getSequenceCount() - 1);
                // For monsters this block runs once: battleState 1 makes every later update return
                // before it reaches this switch.
                if (animation.isLastFrame()) {
                    if (enemyKind != 0) {
                        stateTimer = 0;
                        battleState = 1;
                        // With rewards disabled, the monster still dies but grants no exp and no
                        // drops.
                        if (GameWorld.rewardsDisabled)
                            break;
                        // Certain table ids add to frameCounter a base plus a random 0 to 99;
                        // example: id 8 adds 100 to 199.
                        short bonus = (short) Util.randomInt(100);
                        switch (frameIndex) {
                            case 3:
                                GameWorld.frameCounter += bonus + 500;
                                break;

                            case 8:
                                GameWorld.frameCounter += bonus + 100;
                                break;

                            case 12:
                                GameWorld.frameCounter += bonus + 200;
                                break;

                            case 42:
                                GameWorld.frameCounter += bonus + 700;
                                break;

                            case 43:
                                GameWorld.frameCounter += bonus + 1000;

                            case 44:
                                GameWorld.frameCounter += bonus + 800;

                            case 45:
                                GameWorld.frameCounter += bonus + 1200;
                                break;
                        }
                        if (expPoints != 0) {
                            // Dev mode adds 20 percent. A player above the monster's level loses 5
                            // percent per level of difference, recomputed from expPoints with a
                            // floor of 1. Example: 40 exp and a player 4 levels higher give 40 *
                            // 80 / 100 = 32; 25 levels higher gives a negative value, raised to 1.
                            int exp = GameWorld.devMode ? (expPoints * 120) / 100 : expPoints;
                            if (GameWorld.player.level > level) {
                                exp = (expPoints * (100 - (GameWorld.player.level - level) * 5)) / 100;
                                exp = Math.max(exp, 1);
                            }
                            // A flying player gets a tenth, at least 1; example: 32 becomes 3.
                            if (GameWorld.player.flying)
                                exp = exp / 10 != 0 ? exp / 10 : 1;
                            // The granted amount is multiplied by expMultiple and globalScale. The
                            // cue shows the same product, but only while the player is below the
                            // level cap.
                            GameWorld.player.gainExp(exp * GameEvent.expMultiple * globalScale);
                            if (GameWorld.player.level < maxLevel)
                                GameWorld.showCue((new StringBuffer()).append("\u83B7\u5F97\u7ECF\u9A8C:")
                                        .append(exp * GameEvent.expMultiple * globalScale).toString());
                        }
                        // Kind 3 gives exp but never drops items.
                        if (enemyKind == 3)
                            break;
                        if (missionItemId == -1) {
                            new GameEvent();
                            Util.randomInt(1000);
                            int missionRoll = Util.randomInt(1000);
                            int missionBonus = 0;
                            // Every mission with item goals is scanned for missionDropId. Any
                            // match sets the bonus to nine times the base chance.
                            int itemCount = GameWorld.missions.size();
                            for (int itemIndex = 0; itemIndex < itemCount; itemIndex++) {
                                Scene scene = (Scene) GameWorld.missions.elementAt(itemIndex);
                                if (scene.itemGoalCount > 0) {
                                    for (int idIndex = 0; idIndex < scene.itemGoalCount; idIndex++) {
                                        if (scene.itemIds[idIndex] != missionDropId)
                                            continue;
                                        missionBonus = missionDropChance * 9;
                                        break;
                                    }
                                }
                            }
                            // missionDropChance and its bonus are out of 1000. Holding a key item
                            // whose ids contain missionDropId makes the chance ten times larger,
                            // because missionDropChance*9 is added on top of missionDropChance.
                            if (missionDropId != 0 && missionRoll < missionDropChance + missionBonus) {
                                GameEvent drop = GameEvent.create(3, missionDropId, 0);
                                drop.setPosition(posX, posY);
                                drop.direction = 3;
                                // Each drop type scatters a few pixels from the body within its
                                // own offset range. It falls back onto the body's tile if the
                                // scattered tile is not walkable.
                                drop.posX = (short) (posX + Util.randomRange(6, 12));
                                drop.posY = (short) (posY + Util.randomRange(6, 12));
                                if (!GameWorld.isWalkableTile(drop.posX, drop.posY)) {
                                    drop.posX = posX;
                                    drop.posY = posY;
                                }
                                if (missionItemId != -1)
                                    drop.selected = true;
                                GameWorld.addGroundItem(drop);
                            }
                            Util.randomInt(1000);
                            if (bodyDropIds != null)
                                for (int dropIndex = 0; dropIndex < bodyDropIds.length; dropIndex++) {
                                    int bodyRoll = Util.randomInt(1000);
                                    // All drop chances are per mille. Each is scaled by
                                    // GameEvent.dropMultiple and globalScale before being compared
                                    // with a roll in 0..999.
                                    if (bodyRoll < bodyDropChance * GameEvent.dropMultiple * globalScale) {
                                        GameEvent drop = GameEvent.create(2, bodyDropIds[dropIndex], 0);
                                        drop.setPosition(posX, posY);
                                        drop.direction = 2;
                                        drop.posX = (short) (posX - Util.randomRange(-8, 8));
                                        drop.posY = (short) (posY + Util.randomRange(6, 10));
                                        if (!GameWorld.isWalkableTile(drop.posX, drop.posY)) {
                                            drop.posX = posX;
                                            drop.posY = posY;
                                        }
                                        GameWorld.addGroundItem(drop);
                                    }
                                }
                            int hpRoll = Util.randomInt(1000);
                            // The hp drop's amount is scaled too; example: hpDropAmount 10 with
                            // moneyMultiple 1 and globalScale 2 gives 20.
                            if (hpRoll < hpDropChance * GameEvent.dropMultiple * globalScale) {
                                GameEvent drop = GameEvent.create(4, 0, hpDropAmount * GameEvent.moneyMultiple
                                        * globalScale);
                                drop.setPosition(posX, posY);
                                drop.direction = 2;
                                drop.posX = (short) (posX + Util.randomRange(-8, 8));
                                drop.posY = (short) (posY + Util.randomRange(1, 5));
                                if (!GameWorld.isWalkableTile(drop.posX, drop.posY)) {
                                    drop.posX = posX;
                                    drop.posY = posY;
                                }
                                GameWorld.addGroundItem(drop);
                            }
                            int rollA = Util.randomInt(1000);
                            if (dropItemA != 0 && rollA < dropChanceA * GameEvent.dropMultiple * globalScale) {
                                GameEvent drop = GameEvent.create(0, dropItemA, 0);
                                drop.setPosition(posX, posY);
                                drop.direction = 3;
                                drop.posX = (short) (posX - Util.randomRange(4, 12));
                                drop.posY = (short) (posY + Util.randomRange(10, 14));
                                if (!GameWorld.isWalkableTile(drop.posX, drop.posY)) {
                                    drop.posX = posX;
                                    drop.posY = posY;
                                }
                                GameWorld.addGroundItem(drop);
                            }
                            int rollB = Util.randomInt(1000);
                            if (dropItemB != 0 && rollB < dropChanceB * GameEvent.dropMultiple * globalScale) {
                                GameEvent drop = GameEvent.create(1, dropItemB, 0);
                                drop.setPosition(posX, posY);
                                drop.direction = 3;
                                drop.posX = (short) (posX + Util.randomRange(0, 6));
                                drop.posY = (short) (posY + Util.randomRange(2, 8));
                                if (!GameWorld.isWalkableTile(drop.posX, drop.posY)) {
                                    drop.posX = posX;
                                    drop.posY = posY;
                                }
                                GameWorld.addGroundItem(drop);
                            }
                            if (dropItemC != 0 && rollB < dropChanceC * GameEvent.dropMultiple * globalScale) {
                                GameEvent drop = GameEvent.create(7, dropItemC, 0);
                                drop.setPosition(posX, posY);
                                drop.direction = 3;
                                drop.posX = (short) (posX + Util.randomRange(5, 12));
                                drop.posY = (short) (posY + Util.randomRange(2, 8));
                                if (!GameWorld.isWalkableTile(drop.posX, drop.posY)) {
                                    drop.posX = posX;
                                    drop.posY = posY;
                                }
                                GameWorld.addGroundItem(drop);
                            }
                            if (dropItemD != 0 && rollB < dropChanceD * GameEvent.dropMultiple * globalScale) {
                                GameEvent drop = GameEvent.create(8, dropItemD, 0);
                                drop.setPosition(posX, posY);
                                drop.direction = 3;
                                drop.posX = (short) (posX + Util.randomRange(-12, 0));
                                drop.posY = (short) (posY + Util.randomRange(2, 8));
                                if (!GameWorld.isWalkableTile(drop.posX, drop.posY)) {
                                    drop.posX = posX;
                                    drop.posY = posY;
                                }
                                GameWorld.addGroundItem(drop);
                            }
                        } else
                        if (missionItemId >= 0) {
                            GameEvent drop = GameEvent.create(3, missionItemId, 0);
                            drop.setPosition(posX, posY);
                            drop.direction = 3;
                            drop.posX = (short) (posX + Util.randomRange(6, 12));
                            drop.posY = (short) (posY + Util.randomRange(6, 12));
                            drop.selected = true;
                            if (!GameWorld.isWalkableTile(drop.posX, drop.posY)) {
                                drop.posX = posX;
                                drop.posY = posY;
                            }
                            GameWorld.addGroundItem(drop);
                        }
                    } else {
                        // A player death resets the timer and the popup and paid-revive flags, so
                        // battleState 1 can wait for the answer.
                        stateTimer = 0;
                        PopupPanel.popupOpen = false;
                        reviveByGold = false;
                        if (GameWorld.firstRun) {
                            reviveCost = 500 + ((level - 1) / 10) * 200;
                            // The paid revive is offered only on a first run, and only when
                            // gameNum divided by 6 covers the cost. Otherwise, if notes are
                            // available, the note menu opens instead.
                            if (GameEvent.gameNum / 6 >= reviveCost)
                                MainCanvas.showConfirm((new StringBuffer()).append("\u662F\u5426\u6D88\u8D39\u201C")
                                        .append(reviveCost).append("\u6E38\u620F\u5E01\u201D\u590D\u6D3B\u4E3B\u89D2")
                                        .toString());
                            else if (PopupPanel.hasNotes) {
                                MainCanvas.showNoteMenu();
                                PopupPanel.show(10, -1);
                            }
                        }
                        battleState = 1;
                    }
                }
                return;

            case 6:
                // The appear effect does not advance while a grounded player overlaps this actor's
                // box, measured from posX and offsetY.
                if (!GameWorld.player.flying
                        && Util.intersects(posX - boxWidth / 2, offsetY - boxHeight, boxWidth, boxHeight, GameWorld.player.posX - GameWorld.player.boxWidth / 2, GameWorld.player.posY - GameWorld.player.boxHeight, GameWorld.player.boxWidth, GameWorld.player.boxHeight))
                    return;
                // One tick of invincibility is renewed each tick, so the actor cannot be hit
                // during the effect.
                invincibleTimer = 1;
                if (altSprite != null) {
                    altSprite.tick();
                    if (altSprite.isLoopFinished()) {
                        setIdle(true);
                        altSprite = null;
                        return;
                    }
                    // From frame 7 of the effect the body is shown again, while the effect sprite
                    // keeps playing until its loop ends.
                    if (altSprite.getFrame() > 6)
                        if (animation != null) {
                            hidden = false;
                            return;
                        }
                }
                break;

            case 7:
                return;

            case 8:
                // setState leaves the target in subState. State 0 plays sequence 21 and then
                // idles, and state 1 plays 20 and then sets dead. On the last frame actionId
                // becomes subState.
                if (subState == 0)
                    setAction(21);
                else
                if (subState == 1)
                    setAction(20);
                if (animation.isLastFrame()) {
                    if (subState == 0)
                        setIdle(true);
                    else
                    if (subState == 1)
                        dead = true;
                    actionId = subState;
                }
                break;

            case 9:
                // The jump moves jumpStep + jumpOffset pixels in the facing direction. With
                // jumpStep 6, the ticks move 6, 8, 10 and so on.
                switch (direction) {
                    case 0:
                        setAction(26);
                        owner.moveNpc(this, 0, -(jumpStep + jumpOffset));
                        break;

                    case 1:
                        setAction(24);
                        owner.moveNpc(this, 0, jumpStep + jumpOffset);
                        break;

                    case 2:
                        setAction(25);
                        owner.moveNpc(this, -(jumpStep + jumpOffset), 0);
                        break;

                    case 3:
                        setAction(27);
                        owner.moveNpc(this, jumpStep + jumpOffset, 0);
                        break;
                }
                // Each tick of the jump adds 2, so the jump moves further every frame. resetJump
                // clears it.
                jumpOffset += 2;
                if (animation.isLoopFinished()) {
                    setIdle(true);
                    jumpOffset = 0;
                }
                return;
        }
    }

    /**
     * 释放怪物数据表(map_clearMemory)
     */
    public static void clearAll() {
        // Dropping the cached table makes the next loadEnemy read the file again.
        enemyDb = null;
        resetJump();
    }

    /**
     * 设置状态
     *
     * @param state 状态临时动画ID
     */
    public final void setState(int state) {
        // A call with the current actionId does nothing; any other starts action 8 toward the
        // given state.
        if (actionId != state) {
            actionId = 8;
            subState = (byte) state;
        }
    }

    /**
     * 绘制怪物形象和状态条等
     *
     * @param x 显示坐标x
     * @param y 显示坐标y
     */
    public final void paint(int x, int y) {
        // Floating numbers age by one per paint and are removed after age 8. Iterating from the
        // end keeps the remaining indices valid while entries are removed.
        if (floatTexts != null)
            for (int i = floatTexts.size() - 1; i >= 0; i--) {
                short textData[] = (short[]) floatTextData.elementAt(i);
                if (textData[4] <= 8) {
                    String text = (String) floatTexts.elementAt(i);
                    // A text of "0" is drawn as an image for ages 0 to 4 instead of as digits, and
                    // it moves at double step.
                    if (text.equals("0")) {
                        if (textData[4] <= 4)
                            SpriteRenderer.queueImage(152, textData[0] - GameWorld.camera.getViewX(), textData[1] - GameWorld.camera.getViewY(), 20);
                        textData[0] += textData[2] << 1;
                        textData[1] += textData[3] << 1;
                    } else
                    if (textData[5] == 1) {
                        if (textData[4] <= 4)
                            Util.drawNumber(3, text, textData[0] - GameWorld.camera.getViewX(), textData[1] - GameWorld.camera.getViewY(), 10, 20, 0x7d0);
                        else
                        if (textData[4] <= 8)
                            Util.drawNumber(4, text, textData[0] - GameWorld.camera.getViewX(), textData[1] - GameWorld.camera.getViewY(), 10, 20, 0x7d0);
                        textData[0] += textData[2] << 1;
                        textData[1] += textData[3] << 1;
                    } else {
                        int age = textData[4];
                        if (age < 1)
                            Util.drawNumber(7, text, textData[0] - GameWorld.camera.getViewX(), textData[1] - GameWorld.camera.getViewY(), 10, 15, 0x7d0);
                        else {
                            if (age <= 4)
                                Util.drawNumber(8, text, textData[0] - GameWorld.camera.getViewX(), textData[1] - GameWorld.camera.getViewY(), 10, 15, 0x7d0);
                            else
                            if (age <= 8)
                                Util.drawNumber(9, text, textData[0] - GameWorld.camera.getViewX(), textData[1] - GameWorld.camera.getViewY(), 10, 15, 0x7d0);
                            textData[0] += textData[2];
                            textData[1] += textData[3];
                        }
                    }
                    textData[4]++;
                    floatTextData.setElementAt(textData, i);
                } else {
                    floatTexts.removeElementAt(i);
                    floatTextData.removeElementAt(i);
                }
            }
        // The player's combo counter is drawn at the right edge, just above mid-height, whenever
        // hitCount is not 0.
        if (enemyKind == 0) {
            int top = (MainCanvas.canvasHeight >> 1) - 20;
            int comboX = MainCanvas.canvasWidth - 10;
            int iconWidth = SpriteRenderer.getImageWidth(124);
            int iconHeight = SpriteRenderer.getImageHeight(124);
            if (hitCount != 0) {
                // A count that changed since the last paint is drawn with the larger style 5 and
                // shifted; an unchanged count uses style 6.
                if (prevHitCount != hitCount)
                    Util.drawNumberAligned(5, (new StringBuffer()).append(hitCount).append("").toString(),
                            (comboX - 6) - iconWidth - 5, top - 8, 26, 30, 24, 2100);
                else
                    Util.drawNumberAligned(6, (new StringBuffer()).append(hitCount).append("").toString(),
                            (comboX - iconWidth) - 5, top, 20, 22, 24, 2100);
                SpriteRenderer.queueSpriteFrame(124, comboX, top - 5, 0, 0, iconWidth, iconHeight, 24, 0, 2100);
                ljSprite.setSequence(0);
                ljSprite.draw((comboX + 15), (top + 8), 2090, null);
                if (!ljSprite.isLastFrame())
                    ljSprite.tick();
                // Every 16 hits past the last step raise rageLevel (up to 5), shake the screen and
                // replay the burst sprite. Example: from lastHitCount 0, hit 16 triggers and the
                // next step is at 32.
                if (hitCount - lastHitCount > 15) {
                    lastHitCount = hitCount;
                    if (rageLevel < 5)
                        rageLevel++;
                    hitEffectActive = true;
                    GameWorld.startTremor(3, 10, 4);
                    ljEffectSprite.setSequence(1);
                    ljEffectSprite.setFrame(0);
                }
                if (hitEffectActive) {
                    ljEffectSprite.draw((comboX + 15), (top + 8), 2090, null);
                    if (ljEffectSprite.isLastFrame()) {
                        hitEffectActive = false;
                    } else
                        ljEffectSprite.tick();
                }
                if (prevHitCount == hitCount) {
                    sameHitCount++;
                } else
                    sameHitCount = 0;
                // After more than maxSameHitCount paints with no new hit, the combo and its
                // sprites reset, but rageLevel is kept.
                if (sameHitCount > maxSameHitCount) {
                    hitCount = 0;
                    lastHitCount = 0;
                    sameHitCount = 0;
                    ljSprite.setFrame(0);
                    hitEffectActive = false;
                }
                prevHitCount = hitCount;
            }
        }
        // A dying actor blinks by skipping paint on odd ticks, and a waiting monster is not drawn
        // at all.
        if (battleState == 1) {
            if (stateTimer % 2 == 1)
                return;
        } else if (battleState == 2)
            return;
        // When the Npc effect sprite is set, it replaces all other drawing of this actor.
        if (super.effectSprite != null) {
            super.effectSprite.drawAt(x, y);
            return;
        }
        if (altSprite != null)
            altSprite.draw(x, y, 0, null);
        // depthOffset sorts the aux sprite one step behind the body: for the player when not
        // facing 0, and for any actor during death.
        int depthOffset = 0;
        if (enemyKind == 0 && direction != 0)
            depthOffset = -1;
        else if (actionId == 5)
            depthOffset = -1;
        if (flying)
            pendingAction = (short) (y + 23);
        if (!hidden) {
            super.paint(x, y);
            if (auxSprite != null)
                auxSprite.draw(x, y, y + depthOffset, null);
        }
        // At hp 0 the effect ends and the sprite is released, so the switch below draws nothing.
        if (passivityState != 0) {
            if (passivitySprite == null)
                passivitySprite = SpriteRenderer.getKSprite("/passivity.sprite", "passivity");
            if (hp <= 0) {
                passivityState = 0;
                phaseTimer = 0;
                passivitySprite = null;
            }
        }
        switch (passivityState) {
            case 1:
                passivitySprite.setSequence(0);
                passivitySprite.tick();
                // Burn is drawn above the head using spriteBoxHeight, and stun is drawn at the
                // feet.
                passivitySprite.draw(x, y - spriteBoxHeight, y, null);
                break;

            case 2:
                passivitySprite.setSequence(1);
                passivitySprite.tick();
                passivitySprite.drawAt(x, y);
                break;
        }
        if (flying && flySprite != null) {
            flySprite.tick();
            flySprite.draw(x, y + drawOffset, y + 20, null);
        }
        // The mission-drop hint and the elite marker appear only while the actor is alive.
        if (battleState == 0) {
            if (djtsSprite != null) {
                djtsSprite.tick();
                djtsSprite.draw(x, y - yOffset - 2, y, null);
            }
            if (eliteSprite != null) {
                eliteSprite.tick();
                eliteSprite.draw(x, y, y + 1, null);
            }
        }
        if (levelUpSprite != null) {
            if (actionId != 7) {
                // The level-up effect is cancelled if the action changes away from 7, as a hit
                // does.
                endLevelUp();
                return;
            }
            // Clearing the flag here keeps update from restarting the action while the effect
            // plays.
            levelUpPending = false;
            levelUpSprite.tick();
            if (levelUpSprite.isLoopFinished()) {
                setIdle(true);
                endLevelUp();
                return;
            }
            int shiftY = 0;
            if (levelUpSprite.getFrame() > 6)
                levelUpOffset -= 4;
            else if (levelUpSprite.getFrame() >= 3) {
                levelUpOffset += 4;
                if (!flying && effectSprite != null)
                    effectSprite.setSequence(28);
            } else
                shiftY = -1;
            int depth = y;
            if (flying)
                depth = y + 2;
            // Six stacked rectangles, widest first, draw the beam from y - 4 to the screen height,
            // sorted just behind the sprite.
            if (levelUpOffset >= 2) {
                int beamY = y - 4;
                SpriteRenderer.queueRect((byte) 1, x, beamY, levelUpOffset + 10, MainCanvas.canvasHeight, false, 33, 3235839,
                        depth - 1);
                SpriteRenderer.queueRect((byte) 1, x, beamY, levelUpOffset + 8, MainCanvas.canvasHeight, false, 33, 3247871,
                        depth - 1);
                SpriteRenderer.queueRect((byte) 1, x, beamY, levelUpOffset + 6, MainCanvas.canvasHeight, false, 33, 4305919,
                        depth - 1);
                SpriteRenderer.queueRect((byte) 1, x, beamY, levelUpOffset + 4, MainCanvas.canvasHeight, false, 33, 5363967,
                        depth - 1);
                SpriteRenderer.queueRect((byte) 1, x, beamY, levelUpOffset + 2, MainCanvas.canvasHeight, false, 33, 9568255,
                        depth - 1);
                SpriteRenderer.queueRect((byte) 1, x, beamY, levelUpOffset + 1, MainCanvas.canvasHeight, true, 33, 16777215,
                        depth - 1);
            }
            levelUpSprite.drawAt(x, depth + shiftY);
        }
        if (isShielded) {
            short widths[] = {16, 32, 16, 8, 2};
            short heights[] = {40, MainCanvas.canvasHeight, MainCanvas.canvasHeight, MainCanvas.canvasHeight, MainCanvas.canvasHeight};
            // shakeStep indexes five-entry tables, and the increment stops at the last entry, 4,
            // which stays drawn while paint runs more often than update.
            short width = widths[shakeStep];
            short height = heights[shakeStep];
            if (shakeStep < 4)
                shakeStep++;
            // Three filled rectangles, each 4 narrower than the one before, draw the shield beam
            // at the actor's depth.
            SpriteRenderer.queueRect((byte) 1, x, y - 8, width + 8, height, true, 33, 3235839, y);
            SpriteRenderer.queueRect((byte) 1, x, y - 8, width + 4, height, true, 33, 5363967, y);
            SpriteRenderer.queueRect((byte) 1, x, y - 8, width, height, true, 33, 16777215, y);
        }
    }

    /** Cancelled or finished, the level-up effect gives input, sound and the level missions back. */
    private void endLevelUp() {
        levelUpSprite = null;
        GameWorld.locked = true;
        GameWorld.soundEnabled = true;
        GameWorld.checkLevelMissions(level);
    }

    /**
     * 复活角色或进入死亡状态
     */
    public final void respawn() {
        // speed 3 marks the player actor set up by loadActor, while loadEnemy sets 5. An actor
        // that has autoRevive heals in full. Everything else goes into the death action 5.
        if (speed == 3 && autoRevive) {
            // changeHp and changeMp with the full maxima refill both to the top.
            changeHp(maxHp);
            changeMp(maxMp);
        } else {
            // Action 5 with a cleared wait counter starts the death animation, which update
            // handles.
            waitCounter = 0;
            respawning = false;
            actionId = 5;
        }
    }

    /**
     * 重置跳跃偏移
     */
    public static void resetJump() {
        jumpOffset = 0;
    }

    /**
     * 设置附加精灵
     *
     * @param sprite 附加精灵
     */
    public final void setAuxSprite(Sprite sprite) {
        auxSprite = sprite;
    }

    /**
     * 判断是否处于碰撞范围内
     *
     * @param npc 目标NPC
     * @return 是否在范围内
     */
    public final boolean collidesWith(Actor npc) {
        // Only one axis is tested. For directions 0 and 1 it is the x distance against the half
        // widths; for 2 and 3 it is the distance between box centres against the half heights.
        // Example: two widths of 20 overlap when x differs by 20 or less.
        if (direction < 2) {
            if (Math.abs(npc.posX - posX) <= boxWidth / 2 + npc.boxWidth / 2)
                return true;
        } else if (Math.abs(npc.posY - npc.boxHeight / 2 - (posY - boxHeight / 2)) <= boxHeight / 2
                + npc.boxHeight / 2)
            return true;
        return false;
    }

    /**
     * 检查怪物是否在指定范围外
     *
     * @param checkX     检查范围x坐标
     * @param checkY     检查范围y坐标
     * @param maxDx      水平方向允许的距离
     * @param maxDy      竖直方向允许的距离
     * @return false:怪物在检测范围内 true:怪物不在检测范围内
     */
    public final boolean isOutsideRange(int checkX, int checkY, int maxDx, int maxDy) {
        // y is measured from the vertical centre, which is posY minus half of boxHeight.
        if (Math.abs(checkX - posX) <= maxDx && Math.abs(checkY - (posY - boxHeight / 2)) <= maxDy)
            return false;
        else
            return true;
    }

    /**
     * 修改血量
     *
     * @param hp 血量变化值
     */
    public final void changeHp(int hp) {
        // The result is clamped to 0..maxHp, then raised to minHp and stored as a short. Example:
        // hp 30, change -50 and minHp 1 give 1.
        this.hp += hp;
        if (this.hp < 0)
            this.hp = 0;
        else if (this.hp > maxHp)
            this.hp = maxHp;
        this.hp = (short) Math.max(minHp, this.hp);
    }

    /**
     * 修改魔法值
     *
     * @param mp 魔法变化值
     */
    public final void changeMp(int mp) {
        // Clamped to 0..maxMp, with no lower floor.
        this.mp += mp;
        if (this.mp < 0)
            this.mp = 0;
        else if (this.mp > maxMp)
            this.mp = maxMp;
    }

    /**
     * 加载角色数据
     */
    public final void loadActor() {
        // speed 3 tells respawn that this actor is the player. Row 1 of actor.db is read and the
        // table is released afterward, so it is not cached like the enemy table.
        speed = 3;
        frameIndex = 1;
        level = 1;
        hitBoxWidth = 8;
        hitBoxHeight = 8;
        expPoints = 0;
        defense = 0;
        strength = 0;
        hpGrowth = 0;
        mpGrowth = 0;
        // The burst sprite is a clone so it can run its own sequence and frame next to the counter
        // sprite.
        ljSprite = SpriteRenderer.getKSprite("/lj.sprite", "/lj.png");
        ljEffectSprite = SpriteRenderer.cloneKSprite(ljSprite);
        DataTable actorDb = Util.loadDataFile("/gamedb/actor.db");
        String data[] = Util.getStringField(actorDb, (new StringBuffer()).append("").append(frameIndex).toString());
        actorDb.clear();
        Util.clearCache();
        // animation is read here but not built in this method, so it must exist before loadActor
        // runs.
        spriteBoxHeight = (short) animation.getBoxHeight();
        maxHp = (short) Integer.parseInt(data[1]);
        hp = maxHp;
        maxMp = (short) Integer.parseInt(data[2]);
        mp = maxMp;
        attack = (short) Integer.parseInt(data[3]);
        fleeChance = (short) Integer.parseInt(data[4]);
        hitWidth = (short) Integer.parseInt(data[5]);
        hitHeight = (short) Integer.parseInt(data[6]);
        attackGrowth = (short) Integer.parseInt(data[7]);
        celerityGrowth = (short) Integer.parseInt(data[8]);
        hpGrowth = (short) Integer.parseInt(data[9]);
        mpGrowth = (short) Integer.parseInt(data[10]);
        enemyName = data[11];
        // A 0 in column 12 means there is no sprite to preload.
        if (!data[12].equals("0"))
            SpriteRenderer.preloadSprite(data[12].trim());
    }

    /**
     * 增加经验值，并检测是否要升级
     *
     * @param amount 经验值增量
     */
    public final void gainExp(int amount) {
        // At the cap, experience stops growing but checkLevelUp still runs.
        if (level < maxLevel)
            expPoints += amount;
        checkLevelUp();
    }

    /**
     * 检查是否满足升级条件> 满足则提升等级，增加上限等数据
     */
    private void checkLevelUp() {
        if (level < maxLevel) {
            int needed = expNeeded();
            // Levelling needs strictly more than expNeeded, and the recursion handles several
            // levels from one gain. Example: level 1 needs 66, so 100 exp gives one level with 34
            // left over, short of level 2's 108.
            if (expPoints > needed) {
                expPoints -= needed;
                levelUp();
                checkLevelUp();
                levelUpPending = true;
            }
        }
    }

    /**
     * 提升一级，伴有属性提升
     */
    public final void levelUp() {
        if (level >= maxLevel)
            return;
        // Each level adds 60 to maxHp and 60 to maxMp, attack by addForce, and 1 celerity point,
        // then refills hp and mp. addForce reads the level before the increment.
        addMaxHp(3);
        addForce(1);
        addCelerity(1);
        addMaxMp(2);
        strength += 3;
        intellect += 2;
        level++;
        hp = maxHp;
        mp = maxMp;
    }

    /**
     * 增加最大魔法值，并按比例调整当前魔法值
     *
     * @param amount 提升量
     */
    public final void addMaxMp(int amount) {
        mpGrowth += amount;
        int oldMaxMp = maxMp;
        maxMp += amount * 30;
        // The mp ratio is kept; example: 50 of 100 becomes 80 of 160 for amount 2. An old maximum
        // of 0 makes the division throw ArithmeticException.
        mp = (short) ((maxMp * mp * 100) / (oldMaxMp * 100));
    }

    /**
     * 增加最大魔防和魔防值
     *
     * @param amount 魔防值提升量
     */
    public final void addCelerity(int amount) {
        // Carries the remainder of celerityGrowth over in steps of 3, so each 3 points of growth
        // add 1 to hitWidth and fleeChance. Example: celerityGrowth 2 and amount 1 give 1.
        int gain = (celerityGrowth % 3 + amount) / 3;
        // The growth counter is updated after the remainder is read, so the carry uses the value
        // from before this call.
        celerityGrowth += amount;
        hitWidth += gain;
        fleeChance += gain;
    }

    /**
     * 增加速度值
     *
     * @param amount 提升量
     */
    public final void addForce(int amount) {
        attackGrowth += amount;
        // The attack gain grows with level: 1 per point below level 10, 2 per point at levels 10 to
        // 19, and so on.
        attack += amount * (level / 10 + 1);
    }

    /**
     * 增加最大HP，并按比例调整当前HP
     *
     * @param amount HP提升量
     */
    public final void addMaxHp(int amount) {
        hpGrowth += amount;
        int oldMaxHp = maxHp;
        maxHp += amount * 20;
        // The hp ratio is kept as a whole percentage; example: 55 of 100 with amount 3 becomes 88
        // of 160.
        hp = maxHp * ((hp * 100) / oldMaxHp) / 100;
    }

    /**
     * 获取下一级所需经验
     *
     * @return 所需经验
     */
    public final int expNeeded() {
        // Example: level 10 needs 1000 + 350 + 30 = 1380.
        return level * level * level + 35 * level + 30;
    }

    /**
     * 快速升到指定等级
     *
     * @param level 目标等级
     */
    public final void levelUpTo(int level) {
        short startLevel = this.level;
        // levelUp runs once per level from the current one up to the target minus one and stops at
        // maxLevel. A target at or below the current level does nothing, and levelUpPending is not
        // set.
        for (int i = startLevel; i < level; i++)
            if (this.level < maxLevel)
                levelUp();
    }

    /**
     * 显示浮空字
     *
     * @param hp       负值为减去HP，否则为+HP:回复HP
     * @param critical 是否为暴击样式
     */
    public final void showFloatText(int hp, boolean critical) {
        if (floatTexts == null) {
            floatTexts = new Vector();
            floatTextData = new Vector();
        }
        // A positive amount gets a plus sign. Zero and negative amounts show their absolute value,
        // so 0 becomes "0", which paint draws as an image.
        if (hp > 0)
            floatTexts.addElement((new StringBuffer()).append("+").append(hp).toString());
        else
            floatTexts.addElement((new StringBuffer()).append("").append(Math.abs(hp)).toString());
        int lift = spriteBoxHeight + 16;
        // The text starts at posX, spriteBoxHeight + 16 above posY, drifting up 1 per step with
        // age 0.
        short textData[] = {posX, (short) (posY - lift), 0, -1, 0, (short) (critical ? 1 : 0)};
        floatTextData.addElement(textData);
    }

    /**
     * 设置特殊怪物使用的动画序列
     *
     * @param idle   待机动画序列
     * @param attack 攻击动画序列
     * @param param  附加参数
     */
    public final void setCartoon(int idle, int attack, int param) {
        // Only kind 4 accepts custom sequences; other kinds ignore the call.
        if (enemyKind == 4) {
            idleSequence = (byte) idle;
            attackSequence = (byte) attack;
            cartoonParam = (byte) param;
            animation.setSequence(idleSequence);
            actionId = 0;
        }
    }

    /**
     * 播放指定的动画精灵并暂停移动
     *
     * @param sprite 动画精灵
     */
    public final void setTargetSprite(Sprite sprite) {
        // Action 6 plays this sprite with the body hidden. update shows the body again from frame
        // 7 and goes idle when the loop ends.
        actionId = 6;
        altSprite = sprite;
        hidden = true;
    }

    /**
     * 加载精英怪特效精灵
     */
    public final void loadEliteSprite() {
        // paint draws this marker only while battleState is 0.
        eliteSprite = SpriteRenderer.getKSprite("/elite.sprite", "/elite.png");
    }

    /**
     * 设置指定掉落物品并加载提示精灵
     *
     * @param id 指定掉落物品ID, -1 表示无
     */
    public final void setMissionItem(int id) {
        // -1 leaves any earlier mission item in place. Ids are stored as bytes.
        if (id != -1) {
            missionItemId = (byte) id;
            djtsSprite = SpriteRenderer.getKSprite("/djts.sprite", "/djts.png");
        }
    }

    /**
     * 设置是否飞行
     *
     * @param is_fly 标记
     */
    public final void setFlying(boolean is_fly) {
        // isShielded takes the argument, and shakeStep 0 and drawOffset 32 restart the beam. The
        // mirrored flag and the fly sprite are set whatever the argument is.
        isShielded = is_fly;
        shakeStep = 0;
        drawOffset = 32;
        mirrored = true;
        flySprite = SpriteRenderer.getKSprite("/fly.sprite", "fly");
    }
}
