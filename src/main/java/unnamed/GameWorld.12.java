package unnamed;
import java.util.Random;
import java.util.Vector;

public final class GameWorld extends BaseCanvas implements GameListener {
    public static Enemy player;
    public static int frameCounter;
    private static GameObject currentObject;
    private static GameObject[] objects;
    public static Vector npcList = new Vector();
    private static Vector actors = new Vector();
    private static Vector effectList = new Vector();
    private static Vector animations = new Vector();
    private static String lastX = "";
    private static boolean isMainMenuOpen = true;
    private static boolean isFlyEnabled = false;
    private static boolean updater;
    public static Vector keyItems = new Vector();
    public static Vector flagList = new Vector();
    private static short stateCode;
    private static boolean enemyAiRun = true;
    private static boolean gameOver;
    public static boolean debugMode;
    private static boolean initialized = true;
    private static boolean flashing;
    public static byte[] keyStates = new byte[4];
    public static byte[] buttonStates = new byte[4];
    /** 游戏存档的记录名称 */
    private static String rmsStoreName = "rmsN" + SAVE_KEY_S;
    public static String[] savedTexts = {"", "", "", ""};
    private static short[][] positions;
    private static byte[] architectureModel;
    private static short[] ticks;
    private static Sprite confirmButton;
    private static byte[][] frameStates;
    /**
     * 随机速度的基础值
     */
    private static byte baseSpeed = 5;
    /**
     * 随机数生成器
     */
    private static Random rng = new Random();

    /**
     * Reads all unit (enemy) data from the record stream.
     * Entries flagged as removed are skipped.
     *
     * @param rs the record store stream to read from
     */
    private void readUnits(RecordStoreStream rs) {
        try {
            short count = rs.readShort();
            for (int i2 = 0; i2 < count; i2++) {
                // Removed entries carry only this flag; nothing else follows for them in the
                // stream.
                boolean removed = rs.readBoolean();
                if (!removed) {
                    Enemy enemy = new Enemy(this);
                    enemy.visible = false;
                    short enemyId = rs.readShort();
                    enemy.loadEnemy(enemyId);
                    enemy.direction = rs.readByte();
                    enemy.tileX = rs.readShort();
                    enemy.tileY = rs.readShort();
                    enemy.setPosition(enemy.tileX, enemy.tileY);
                    byte actionType = rs.readByte();
                    // Kinds 1 and 2 are activated directly and ignore the stored action byte, but
                    // the byte is still read so the stream stays aligned.
                    if (enemy.kind == 1 || enemy.kind == 2) {
                        enemy.setActive(true);
                    } else {
                        enemy.setAction(actionType);
                    }
                    enemy.setEquipment(rs.readByte(), rs.readByte(), rs.readByte());
                    enemy.setSummon(rs.readByte());
                    enemy.summonLevel = rs.readByte();
                    addActor(enemy);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads all event/message data from the record stream.
     *
     * @param rs the record store stream to read from
     */
    private void readEvents(RecordStoreStream rs) {
        try {
            lastX = rs.readUTF();
            short count = rs.readShort();
            for (int d2 = 0; d2 < count; d2++) {
                addMessageEntry(rs.readUTF(), rs.readShort(), rs.readShort(), rs.readUTF());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads all NPC (friendly unit) data from the record stream.
     *
     * @param rs the record store stream to read from
     */
    private void readNpcs(RecordStoreStream rs) {
        try {
            short count = rs.readShort();
            for (int i2 = 0; i2 < count; i2++) {
                Npc npc = new Npc(this);
                short npcId = rs.readShort();
                npc.id = npcId;
                npc.npcName = rs.readUTF();
                String spriteName = rs.readUTF();
                String spriteResource = rs.readUTF();
                npc.sprite = SpriteRenderer.getKSprite(spriteName, spriteResource);
                npc.sprite.setSequence(rs.readByte());
                npc.direction = rs.readByte();
                npc.width = rs.readShort();
                npc.height = rs.readShort();
                short tx = rs.readShort();
                short ty = rs.readShort();
                npc.tileX = tx;
                npc.tileY = ty;
                npc.setPosition(tx, ty);
                npc.hitBoxWidth = rs.readByte();
                npc.hitBoxHeight = rs.readByte();
                boolean hasBehavior = rs.readBoolean();
                if (hasBehavior) {
                    npc.setActive(true);
                    byte entryCount = rs.readByte();
                    for (int e2 = 0; e2 < entryCount; e2++) {
                        String key = rs.readUTF();
                        byte type = rs.readByte();
                        // Each effect array is prefixed by its own length byte, so a negative
                        // length here would throw and abandon the remaining NPCs.
                        byte[] eff = new byte[rs.readByte()];
                        for (int i3 = 0; i3 < eff.length; i3++) {
                            eff[i3] = rs.readByte();
                        }
                        npc.addEntry(key, type, eff);
                    }
                }
                npc.interactive = rs.readBoolean();
                npc.pendingAction = rs.readShort();
                // A pending action of -1 means none; any other value marks the NPC as mirrored.
                if (npc.pendingAction != -1) {
                    npc.mirrored = true;
                }
                addActor(npc);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads all building/monster data from the record stream.
     * Entries flagged as removed are skipped.
     *
     * @param rs the record store stream to read from
     */
    private void readBuildings(RecordStoreStream rs) {
        try {
            short count = rs.readShort();
            for (int i2 = 0; i2 < count; i2++) {
                // As with units, a removed building stores only its flag, so the loop moves
                // straight to the next entry.
                boolean removed = rs.readBoolean();
                if (!removed) {
                    short hanId = rs.readShort();
                    TileData tile = new TileData(this, hanId);
                    tile.visible = false;
                    byte layer = rs.readByte();
                    tile.layer = layer;
                    String name = rs.readUTF();
                    tile.name = name;
                    short tx = rs.readShort();
                    short ty = rs.readShort();
                    tile.setPosition(tx, ty);
                    String spriteName = rs.readUTF();
                    String spriteResource = rs.readUTF();
                    tile.sprite = SpriteRenderer.getKSprite(spriteName, spriteResource);
                    // The building size is taken from the sprite box, entries 2 and 3 being width
                    // and height.
                    short[] bounds = tile.sprite.getBox();
                    tile.width = bounds[2];
                    tile.height = bounds[3];
                    short s = rs.readShort();
                    tile.setState(s);
                    tile.pendingAction = rs.readShort();
                    // -1 means no pending action; any other value sets mirrored.
                    if (tile.pendingAction != -1) {
                        tile.mirrored = true;
                    }
                    addMonster(tile);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads level metadata, event definitions, and key items from the record stream.
     * Populates LabelStore and GameWorld static data arrays.
     *
     * @param rs the record store stream to read from
     */
    private static void readLevelData(RecordStoreStream rs) {
        try {
            short count = rs.readShort();
            LabelStore.labels = new short[count];
            for (int i = 0; i < count; i++) {
                LabelStore.labels[i] = rs.readShort();
            }
            count = rs.readShort();
            LabelStore.boxLabels = new byte[count];
            for (int i = 0; i < count; i++) {
                LabelStore.boxLabels[i] = rs.readByte();
            }
            // The lists are cleared first so loading a level replaces earlier data rather than
            // adding to it.
            keyItems.removeAllElements();
            byte s = rs.readByte();
            for (int i = 0; i < s; i++) {
                Scene scene = new Scene();
                scene.sceneId = rs.readByte();
                scene.sceneName = rs.readUTF();
                scene.sceneText = rs.readUTF();
                scene.sceneDetail = rs.readUTF();
                scene.count = rs.readByte();
                scene.slotCount = rs.readByte();
                scene.flagValue = rs.readByte();
                scene.script = rs.readUTF();
                scene.enabled = rs.readBoolean();
                scene.extra = rs.readUTF();
                // Frame and slot arrays are only allocated when their count is positive and are
                // otherwise left unset.
                if (scene.count > 0) {
                    scene.frameData = new byte[scene.count][];
                    scene.frameTypes = new byte[scene.count];
                    scene.frameFlags = new byte[scene.count];
                    for (int i2 = 0; i2 < scene.count; i2++) {
                        scene.frameData[i2] = new byte[rs.readByte()];
                        for (int i3 = 0; i3 < scene.frameData[i2].length; i3++) {
                            scene.frameData[i2][i3] = rs.readByte();
                        }
                        scene.frameTypes[i2] = rs.readByte();
                        scene.frameFlags[i2] = rs.readByte();
                    }
                }
                if (scene.slotCount > 0) {
                    scene.slotIds = new byte[scene.slotCount];
                    scene.slotValues = new byte[scene.slotCount];
                    scene.slotFlags = new byte[scene.slotCount];
                    for (int j = 0; j < scene.slotCount; j++) {
                        scene.slotIds[j] = rs.readByte();
                        scene.slotValues[j] = rs.readByte();
                        scene.slotFlags[j] = rs.readByte();
                    }
                }
                scene.repeatCount = rs.readByte();
                keyItems.addElement(scene);
            }
            flagList.removeAllElements();
            s = rs.readByte();
            for (int i = 0; i < s; i++) {
                flagList.addElement(new Integer(rs.readByte()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存游戏，格式为标签加消息数据
     *
     */
    public static void saveGame() {
        RecordStoreStream rs = new RecordStoreStream();
        // The old record store is deleted before reopening so the new save fully replaces it
        // rather than appending to earlier data.
        RecordStoreStream.deleteStore(rmsStoreName);
        rs.open(rmsStoreName, 6);
        try {
            int canSave = LabelStore.saveLabels.length;
            for (int i = 0; i < canSave; i++) {
                rs.writeShort(LabelStore.saveLabels[i]);
            }
            for (int i = 0; i < savedTexts.length; i++) {
                rs.writeUTF(savedTexts[i]);
            }
            // The save stores the difference of startX and startY, while loadGame reads that value
            // back into startX alone; the read order in loadGame must match this write order field
            // for field.
            rs.writeShort(GameEvent.startX - GameEvent.startY);
            rs.writeShort(GameEvent.eventState);
            rs.writeInt(GameEvent.eventTime);
            // These three fields are written as single bytes, so only their low 8 bits survive;
            // loadGame reads them back with readByte.
            rs.write(GameEvent.eventSpeed);
            rs.write(GameEvent.eventCount);
            rs.write(GameEvent.eventIndex);
            rs.writeBoolean(GameEvent.eventFlag);
            rs.writeBoolean(GameEvent.eventDone);
            rs.writeBoolean(isFlyEnabled);
            rs.close();
        } catch (Exception ex) {
        }
    }

    /**
     * 加载游戏存档
     *
     */
    public static void loadGame() {
        RecordStoreStream rs = new RecordStoreStream();
        boolean opened = rs.open(rmsStoreName, 1);
        if (!opened) {
            System.out.println("读取失败");
            return;
        }
        try {
            // Only the length of the current saveLabels array is kept; the stored record carries
            // no count, so the array must already have the same length it had when saveGame wrote
            // it, or every later field is read from the wrong offset.
            int canLoad = LabelStore.saveLabels.length;
            LabelStore.saveLabels = new short[canLoad];
            for (int i = 0; i < canLoad; i++) {
                LabelStore.saveLabels[i] = rs.readShort();
            }
            for (int i = 0; i < savedTexts.length; i++) {
                savedTexts[i] = rs.readUTF();
            }
            GameEvent.startX = rs.readShort();
            GameEvent.eventState = rs.readShort();
            GameEvent.eventTime = rs.readInt();
            GameEvent.eventSpeed = rs.readByte();
            GameEvent.eventCount = rs.readByte();
            GameEvent.eventIndex = rs.readByte();
            GameEvent.eventFlag = rs.readBoolean();
            GameEvent.eventDone = rs.readBoolean();
            isFlyEnabled = rs.readBoolean();
            rs.close();
        } catch (Exception ex) {
        }
    }

    /**
     * 随机重新初始化指定索引的位置、速度和动画帧
     *
     * @param i 索引
     */
    private static void resetEntity(int i) {
        // x is spread over [-spawnRange, 2*spawnRange); Math.abs keeps the modulo non-negative
        // except for Integer.MIN_VALUE, which stays negative.
        positions[i][0] = (short) (Math.abs(rng.nextInt())
                                  % (spawnRange * 3) - spawnRange);
        // y starts at or above zero, in (-spawnHeight, 0], so the entity enters from above.
        positions[i][1] = (short) (-Math.abs(rng.nextInt()) % spawnHeight);
        // Speed is baseSpeed plus 0..4, i.e. 5..9 with the default baseSpeed.
        architectureModel[i] = (byte) (Math.abs(rng.nextInt()) % 5
                                               + baseSpeed);
        ticks[i] = 0;
        frameStates[i][0] = (byte) rng.nextInt(confirmButton.getSequenceCount());
        frameStates[i][1] = 0;
    }

    /**
     * 重置玩家动作与按键重复状态
     */
    private static void clearSelection() {
        player.actionId = (byte) 9;
        MainCanvas.repeatKey = false;
        Enemy.resetRage();
    }

    /**
     * 对状态为2的各按键，递减其对应模板的计数
     */
    private static void tickCounters() {
        for (int i = 0; i < keyStates.length; i++) {
            // Only keys in state 2 count down their template's offsetX, which stops at zero.
            if (keyStates[i] == 2) {
                TextTemplate b = PopupPanel.templates[buttonStates[i]];
                if (b.offsetX > 0) {
                    b.offsetX--;
                }
            }
        }
    }

    /**
     * 处理特殊效果状态的持续时间递减
     */
    private static void tickEffects() {
        if (player != null && player.moveTable != null) {
            for (int i = player.moveTable.length - 1; i >= 0; --i) {
                if (player.moveTable[i][0] != 0) {
                    // Effect type 8 never counts down here; it is only cleared once its remaining
                    // time in slot 2 has already reached zero elsewhere.
                    if (player.moveTable[i][0] != 8) {
                        if (player.moveTable[i][2] > 0) {
                            player.moveTable[i][2]--;
                        } else {
                            // An effect whose timer has reached zero is turned off by setting its
                            // type to 0, so it stops being counted and drawn.
                            player.moveTable[i][0] = 0;
                        }
                    } else if (player.moveTable[i][2] <= 0) {
                        player.moveTable[i][0] = 0;
                    }
                }
            }
        }
    }

    /**
     * 绘制玩家当前的状态效果图标及其剩余时间
     */
    private static void drawStatusIcons() {
        if (player != null && player.moveTable != null) {
            short plist = 0;
            for (int i = 0; i < player.moveTable.length; ++i) {
                int m = 0;
                short[] sia;
                switch ((sia = player.moveTable[i])[0]) {
                    case 6 :
                        m = 4;
                        break;
                    case 7 :
                        m = 5;
                        break;
                    case 8 :
                        m = 11;
                        break;
                    default :
                        m = -1;
                        break;
                }
                if (m != -1) {
                    // Icons are laid out left to right 18 pixels apart; the frame index m selects
                    // a cell in a 6-column grid of 18x18 tiles, e.g. m=11 is column 5, row 1.
                    SpriteRenderer.queueSpriteFrame(32, 5,
                                                    5 + (plist * 18 + 2), m
                                                            % 6 * 18, m / 6 * 18,
                                                            18, 18,
                                                            20,
                                                            0, 2000);
                    short ia;
                    // The remaining fraction of the effect is scaled to an 18-pixel icon height,
                    // e.g. sia[2]=250, sia[3]=1000 gives 250*1000/1000*18/1000 = 4 pixels.
                    // Multiplying by 1000 first keeps precision in integer division; sia[3] must
                    // not be zero.
                    if ((ia = (short) (sia[2] * 1000 / sia[3] * 18 / 1000))
                            != 0) {
                        // The overlay frame sits 18 cells after the icon frame and is clipped to
                        // its bottom ia pixels, so it shrinks from the top as the effect runs out.
                        SpriteRenderer.queueSpriteFrame(32, 5,
                                5 + (plist * 18 + 2) + 18
                                    - ia, (m + 18) % 6 * 18,
                                (m + 18) / 6 * 18 + (18 - ia), 18, ia,
                                20, 0,
                                2000);
                    }
                    ++plist;
                }
            }
        }
    }

    /**
     * 查找值
     *
     * @param list 二维数组，每行第0个元素为键，第1个元素为值
     * @param value 要查找的键
     * @return 找到时返回对应的值，未找到或数组为null时返回 0
     */
    private static short findValue(short[][] list, int value) {
        short val = 0;
        if (list != null) {
            for (int i = 0; i < list.length; i++) {
                // The first row whose key matches wins; a missing key or a null list both give 0.
                if (list[i][0] == value) {
                    return list[i][1];
                }
            }
        } else {
            return val;
        }
        return val;
    }
}
