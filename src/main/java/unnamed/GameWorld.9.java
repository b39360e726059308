package unnamed;

import basic.BeginMidlet;

import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class GameWorld extends Component implements ActionListener {
    public static int frameCounter;
    public static TileMap camera;
    private static byte tickLimit = 10;
    private static byte phase;
    private static short originX;
    private static short originY;
    private static Actor focusActor;
    private static Screen currentScript;
    private static Actor[] effectSprites;
    public static Enemy player;
    public static Vector npcList = new Vector();
    private static Vector actors = new Vector();
    private static Vector effectList = new Vector();
    private static Vector actorList = new Vector();
    private static Vector animations = new Vector();
    private static Vector extraList;
    private static byte loadState;
    private static Screen pendingScript;
    public static Screen mapScript;
    private static Screen activeDialog;
    private static String dialogKey;
    private static short boxId;
    public static boolean inputLocked;
    private static boolean canAttack = true;
    private static Vector pendingList = new Vector();
    private static byte difficulty2;
    private static short[] tempValues = null;
    private static short boundLeft;
    private static short boundTop;
    private static short boundRight;
    private static short boundBottom;
    public static boolean actionMode;
    private static boolean autoRun = true;
    private static boolean optionFlag = true;
    private static boolean alwaysAutoRun = false;
    private static boolean canFly;
    public static Skill activeSkill;
    public static Npc audioPlayer;
    private static boolean fullRebuild = true;
    private static boolean freshEntry = true;
    private static boolean lastFreshEntry = true;
    private static boolean needRefresh; // 是否需要刷新
    public static boolean dirty;
    private static Screen loadingScreen;
    private static boolean continuanceActive; // 是否存在连续
    private static Vector continuanceList;
    private boolean busy;
    private static short stateCode;
    private static short itemCount;
    private static short maxMp;
    private static byte itemType;
    private static int cameraOffsetX = 0;
    public static boolean sceneVisible = true;
    private static short atk;
    private static short enemyNumTarget = -1;
    private static short lastItemIndex = -1;
    private static Enemy judgeEnemy;
    private static short durationTicks;
    private static boolean gameOver;
    public static boolean fullRedraw = true;
    private static Screen loadedScript;
    private static byte[] stateBytes;
    private byte loadMode;
    private static String[] loadingTips;
    private static byte tipIndex;
    private static Image backgroundImage;
    private boolean bannerActive;
    private boolean bagOpen;
    public static byte[] keyStates = new byte[4]; // 记录4个技能槽的类型（空/物品/技能）
    public static byte[] buttonStates = new byte[4]; // 记录每个技能槽对应的物品或技能编号
    public static GameEvent[] pickups = new GameEvent[4]; // 记录技能槽0-3的物品事件
    private boolean arrowVisible;
    private static RecordStoreStream dialogScript = null;
    private static String mapName;
    private static short[][] cachedTable;
    private static byte[] cachedFlags;
    private static short[] cachedValues;

    /**
     * Runs one step of a multi-frame load for each call and draws the loading screen every time.
     * loadMode 1 enters a new map and loadMode 2 restores a save. Either path raises loadProgress
     * by one per call, so the work is spread across frames. Progress values with no case (6, 8,
     * 11) only advance the counter.
     */
    public final void updateLoading() {
        // While the MIDlet is paused no load step runs, but the tip and progress bar below are
        // still drawn.
        if (!BeginMidlet.paused) {
            switch (loadMode) {
                case 1: {
                    // 进入新地图
                    switch (loadProgress) {
                        case 1:
                            SpriteRenderer.clearAll();
                            bannerActive = false;
                            bagOpen = false;
                            arrowVisible = false;
                            // The "event" record store is deleted only when busy was not set
                            // beforehand. busy is always cleared on the next line, so it holds for
                            // one map entry only.
                            if (!busy) {
                                dirty = false;
                                RecordStoreStream.delete("event");
                            }
                            busy = false;
                            cachedTable = null;
                            cachedFlags = null;
                            cachedValues = null;
                            // The player position is reset before the old map is released. Later
                            // steps then place the player on the new map.
                            setPlayerPosition(0, 2, 0);
                            maxMp = 0;
                            gameOver = false;
                            fullRebuild = true;
                            canAttack = true;
                            PopupPanel.enabled = true;
                            fullRedraw = true;
                            // Entities are cleared before the old TileMap is released. Later steps
                            // rebuild both from scratch.
                            clearEntities();
                            if (camera != null) {
                                camera.release();
                                camera = null;
                            }
                            player.currentTarget = null;
                            player.path = null;
                            MainCanvas.clearMessages(true);
                            // Collecting garbage here, after the old map and entities are dropped,
                            // frees heap before the new map loads at step 3.
                            System.gc();
                            break;
                        case 2:
                            initPlayer(false, false);
                            difficulty2 = 0;
                            break;
                        case 3: {
                            (camera = new TileMap()).setOwner(this);
                            camera.load(mapName);
                            camera.loadPart(0);
                            break;
                        }
                        case 4: {
                            camera.loadPart(1);
                            camera.loadPart(2);
                            break;
                        }
                        case 5: {
                            camera.loadPart(3);
                            camera.loadPart(4);
                            camera.setViewSize(MainCanvas.screenWidth, MainCanvas.screenHeight);
                            sceneVisible = true;
                            boundLeft = 0;
                            boundTop = 0;
                            // The scroll bounds start as the whole world size of the newly loaded
                            // map.
                            boundRight = camera.worldW;
                            boundBottom = camera.worldH;
                            phase = 0;
                            if (mapScript != null) {
                                mapScript.closed = true;
                                mapScript = null;
                            }
                            // The previous freshEntry value is kept before freshEntry is set back
                            // to true for this entry.
                            lastFreshEntry = freshEntry;
                            freshEntry = true;
                            break;
                        }
                        case 10: {
                            // Step 10 is reached only after the wait at step 9 is passed. The null
                            // check guards camera.applyOffset in case no map was created.
                            if (camera != null) {
                                camera.applyOffset(difficulty2);
                            }
                            int size = actorList.size();
                            for (int i = 0; i < size; i++) {
                                Actor actor;
                                // Each actor's sprite is released, its id is moved by difficulty2,
                                // and the new id is loaded. For example, with difficulty2 = 2 an
                                // actor on sprite 40 moves to sprite 42. Running this loop twice
                                // would shift the ids again.
                                SpriteRenderer.release((actor = (Actor) actorList.elementAt(i)).sprite.spriteId);
                                actor.sprite.spriteId += difficulty2;
                                SpriteRenderer.load(actor.sprite.spriteId);
                            }
                            // Loads the fixed sprite range 39 to 83, leaving out 51.
                            for (int i = 39; i <= 83; i++) {
                                if (i != 51) {
                                    SpriteRenderer.load(i);
                                }
                            }
                            for (int i = 0; i < Util.commonSpriteIds.length; i++) {
                                SpriteRenderer.load(Util.commonSpriteIds[i]);
                            }
                            SpriteRenderer.load(124);
                            SpriteRenderer.load(125);
                            SpriteRenderer.load("/lj.sprite", "/lj.png");
                            SpriteRenderer.load(35);
                            SpriteRenderer.load("/xgg.sprite", "xgg");
                            SpriteRenderer.load(152);
                            SpriteRenderer.load(16);
                            SpriteRenderer.load(84);
                            SpriteRenderer.load(136);
                            SpriteRenderer.load(181);
                            for (int i = 0; i < keyStates.length; i++) {
                                // Only slots of kind 2 (skill) have a skill icon to preload. The
                                // templates check keeps this from indexing a template table that
                                // has not been built yet.
                                if (keyStates[i] == 2 && PopupPanel.templates != null) {
                                    SpriteRenderer.loadByName(Skill.skillSpriteNames[PopupPanel.templates[buttonStates[i]].indexB]);
                                }
                            }
                            SpriteRenderer.load("/goods.sprite", "/goods.png");
                            SpriteRenderer.load("/xinxin.sprite", "/goods.png");
                            SpriteRenderer.load(SpriteRenderer.currentSpriteId());
                            // The follower is placed on the player's position before it is added,
                            // so it appears next to the player on the new map.
                            if (player.follower != null) {
                                player.follower.setPosition(player.x, player.y);
                                addFollower(player.follower);
                            }
                            rebuildSpriteList(fullRebuild);
                            break;
                        }
                        default:
                            break;
                    }
                    // 第9步等待地图加载完成
                    if (loadProgress >= 9 && loadProgress < 10) {
                        break;
                    }
                    loadProgress++;
                    break;
                }
                case 2: {
                    // 读取存档
                    try {
                        switch (loadProgress) {
                            case 1:
                                SpriteRenderer.clearAll();
                                if (loadingScreen == null) {
                                    Util.beginLoading();
                                } else {
                                    Util.beginLoading(loadingScreen);
                                }
                                // When dirty is set, the saved global state is not reset and is
                                // not read back later, so the current in-memory state is kept.
                                if (!dirty) {
                                    resetState();
                                }
                                bannerActive = false;
                                bagOpen = false;
                                arrowVisible = false;
                                cachedTable = null;
                                cachedFlags = null;
                                cachedValues = null;
                                clearEntities();
                                MainCanvas.clearMessages(true);
                                if (camera != null) {
                                    camera.release();
                                    camera = null;
                                }
                                setPlayerPosition(0, 2, 0);
                                maxMp = 0;
                                // The first three reads of the save are the fresh-entry flag, the
                                // map name, and a string passed to loadMapData.
                                freshEntry = dialogScript.readBoolean();
                                mapName = dialogScript.readString();
                                loadMapData(dialogScript.readString());
                                break;
                            // There is no case 2 on this path. Step 1 already did the equivalent
                            // setup, so step 2 only advances the counter.
                            case 3: {
                                (camera = new TileMap()).setOwner(this);
                                camera.load(mapName);
                                camera.loadPart(0);
                                camera.loadPart(1);
                                break;
                            }
                            case 4: {
                                camera.loadPart(2);
                                break;
                            }
                            case 5: {
                                camera.loadPart(3);
                                camera.loadPart(4);
                                camera.setViewSize(MainCanvas.screenWidth, MainCanvas.screenHeight);
                                // The saved scroll bounds replace the full-world bounds that are
                                // used on the new-map path.
                                boundLeft = dialogScript.readShort();
                                boundTop = dialogScript.readShort();
                                boundRight = dialogScript.readShort();
                                boundBottom = dialogScript.readShort();
                                break;
                            }
                            case 7:
                                if (player == null) {
                                    createPlayer();
                                }
                                player.follower = null;
                                // The two readShort calls are evaluated from left to right, so x
                                // is read first and then y.
                                player.setPosition(dialogScript.readShort(), dialogScript.readShort());
                                player.direction = dialogScript.readByte();
                                player.flagged = dialogScript.readBoolean();
                                player.setMode(4);
                                if (!dirty) {
                                    readGlobalState(dialogScript);
                                    readPlayerState(dialogScript);
                                }
                                // initPlayer is given the flagged value just read from the save
                                // instead of false.
                                initPlayer(player.flagged, false);
                                player.setVisible(true);
                                break;
                            case 9: {
                                RecordStoreStream script = dialogScript;
                                readScripts(script);
                                readActors(script);
                                readItems(script);
                                readEvents(script);
                                // Scripts, actors, items and events are read in this order to
                                // match the save layout. finishRestore runs only after all four
                                // have been read.
                                finishRestore();
                                break;
                            }
                            case 10: {
                                inputLocked = true;
                                loadState = 1;
                                resetCounters();
                                canFly = dialogScript.readBoolean();
                                optionFlag = dialogScript.readBoolean();
                                fullRebuild = dialogScript.readBoolean();
                                canAttack = dialogScript.readBoolean();
                                PopupPanel.enabled = dialogScript.readBoolean();
                                rebuildSpriteList(fullRebuild);
                                if (!dirty) {
                                    for (int i = 0; i < keyStates.length; i++) {
                                        keyStates[i] = dialogScript.readByte();
                                        buttonStates[i] = dialogScript.readByte();
                                        // A saved item slot gets its event back only if that event
                                        // still exists and has type 2. Otherwise pickups[i] keeps
                                        // its previous value.
                                        if (keyStates[i] == 1 && GameEvent.events[buttonStates[i]] != null && GameEvent.events[buttonStates[i]].type == 2) {
                                            pickups[i] = GameEvent.events[buttonStates[i]];
                                        }
                                    }
                                    atk = dialogScript.readShort();
                                    enemyNumTarget = dialogScript.readShort();
                                    lastItemIndex = dialogScript.readShort();
                                    // The enemy id is read only when the flag before it is true.
                                    // The enemy's HP is restored as a percentage of maxHp. For
                                    // example, maxHp 250 with atk 40 gives hp = 250 * 40 / 100 =
                                    // 100.
                                    if (dialogScript.readBoolean() && (judgeEnemy = (Enemy) findById(dialogScript.readShort(), actors)) != null) {
                                        judgeEnemy.hp = (short) (judgeEnemy.maxHp * atk / 100);
                                    }
                                    if (dialogScript.readBoolean()) {
                                        loadedScript = SpriteRenderer.loadScript(dialogScript.readString(), this);
                                    }
                                    readInventory(dialogScript);
                                }
                                lastFreshEntry = freshEntry;
                                freshEntry = true;
                                SavedText.value = dialogScript.readString();
                                sceneVisible = dialogScript.readBoolean();
                                // Each continuance entry is four shorts. The count is a signed
                                // byte, so at most 127 entries can be read.
                                if (continuanceActive = dialogScript.readBoolean()) {
                                    continuanceList = new Vector();
                                    byte count = dialogScript.readByte();
                                    for (int i = 0; i < count; i++) {
                                        short[] rect = {dialogScript.readShort(), dialogScript.readShort(), dialogScript.readShort(), dialogScript.readShort()};
                                        continuanceList.addElement(rect);
                                    }
                                }
                                difficulty2 = dialogScript.readByte();
                                // The same sprite-id shift by difficulty2 as on the new-map path.
                                // It must run once per load.
                                camera.applyOffset(difficulty2);
                                int size = actorList.size();
                                for (int i = 0; i < size; i++) {
                                    Actor actor;
                                    SpriteRenderer.release((actor = (Actor) actorList.elementAt(i)).sprite.spriteId);
                                    actor.sprite.spriteId += difficulty2;
                                    SpriteRenderer.load(actor.sprite.spriteId);
                                }
                                MainCanvas.loadResource(dialogScript.readString(), -1);
                                if (dialogScript.readBoolean()) {
                                    startTimer(durationTicks);
                                } else {
                                    startTimer(0);
                                }
                                if (dialogScript.readShort() > 0) {
                                    restoreItemState(stateCode, itemCount, itemType);
                                }
                                // A dirty restore stops reading here and calls abort, so the
                                // templates, frameCounter and autoRun that follow in the save are
                                // skipped. Otherwise dirty is read back from the save itself.
                                if (dirty) {
                                    dirty = false;
                                    dialogScript.abort();
                                } else {
                                    dirty = dialogScript.readBoolean();
                                    autoRun = dialogScript.readBoolean();
                                    // The template table is rebuilt with the saved length. A false
                                    // presence flag leaves that slot null.
                                    PopupPanel.templates = new TextTemplate[dialogScript.readShort()];
                                    for (int i = 0; i < PopupPanel.templates.length; i++) {
                                        if (dialogScript.readBoolean()) {
                                            PopupPanel.templates[i] = new TextTemplate();
                                            PopupPanel.templates[i].rowIndex = dialogScript.readByte();
                                            PopupPanel.templates[i].level = dialogScript.readByte();
                                            PopupPanel.templates[i].title = dialogScript.readString();
                                            PopupPanel.templates[i].text = dialogScript.readString();
                                            PopupPanel.templates[i].valueA = dialogScript.readByte();
                                            PopupPanel.templates[i].valueB = dialogScript.readByte();
                                            PopupPanel.templates[i].valueC = dialogScript.readByte();
                                            PopupPanel.templates[i].valueD = dialogScript.readByte();
                                            PopupPanel.templates[i].baseValue = dialogScript.readShort();
                                            PopupPanel.templates[i].computedValue = dialogScript.readShort();
                                            short lineCount = dialogScript.readShort();
                                            PopupPanel.templates[i].lines = new String[lineCount];
                                            for (int k = 0; k < lineCount; k++) {
                                                PopupPanel.templates[i].lines[k] = dialogScript.readString();
                                            }
                                            PopupPanel.templates[i].indexA = dialogScript.readByte();
                                            PopupPanel.templates[i].indexB = dialogScript.readByte();
                                        }
                                    }
                                    frameCounter = dialogScript.readInt();
                                    PopupPanel.refresh();
                                    // alwaysAutoRun overrides the autoRun value that was just read
                                    // from the save.
                                    if (alwaysAutoRun) {
                                        autoRun = true;
                                    }
                                    dialogScript.close();
                                }
                                for (int i = 39; i <= 83; i++) {
                                    if (i != 51) {
                                        SpriteRenderer.load(i);
                                    }
                                }
                                for (int i = 0; i < Util.commonSpriteIds.length; i++) {
                                    SpriteRenderer.load(Util.commonSpriteIds[i]);
                                }
                                SpriteRenderer.load(124);
                                SpriteRenderer.load(125);
                                SpriteRenderer.load("/lj.sprite", "/lj.png");
                                SpriteRenderer.load(35);
                                SpriteRenderer.load("/xgg.sprite", "xgg");
                                SpriteRenderer.load(152);
                                SpriteRenderer.load(16);
                                SpriteRenderer.load(84);
                                SpriteRenderer.load("/goods.sprite", "/goods.png");
                                SpriteRenderer.load("/xinxin.sprite", "/goods.png");
                                for (int i = 0; i < keyStates.length; i++) {
                                    if (keyStates[i] == 2 && PopupPanel.templates != null) {
                                        SpriteRenderer.loadByName(Skill.skillSpriteNames[PopupPanel.templates[buttonStates[i]].indexB]);
                                    }
                                }
                                SpriteRenderer.load(SpriteRenderer.currentSpriteId());
                                break;
                            }
                            default:
                                break;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    loadProgress++;
                    break;
                }
                default:
                    break;
            }
        }
        // The tip list is built once and a random starting tip is chosen. After that it is only
        // advanced at the end of each load.
        if (loadingTips == null) {
            tipIndex = (byte) Util.random((loadingTips = new String[]{"\u66f4\u6362\u6b66\u5668\u6253\u602a\u624d\u80fd\u66f4\u8f7b\u677e",
                    "\u9002\u5f53\u7684\u8fdb\u884c\u6280\u80fd\u5347\u7ea7\u80fd\u4f7f\u4f60\u6240\u5411\u7765\u7768",
                    "\u5168\u65b0\u7684\u6362\u88c5\u7cfb\u7edf\u7ed9\u4f60\u66f4\u70ab\u7684\u4e0d\u540c\u6b66\u5668\u4f53\u9a8c",
                    "\u5408\u7406\u7684\u5c5e\u6027\u5206\u914d\u624d\u80fd\u4f7f\u4f60\u653b\u9632\u4ff1\u4f73",
                    "\u9009\u62e9\u4e00\u5957\u597d\u7684\u9632\u5177\u53ef\u4ee5\u4f7f\u4f60\u514d\u53bb\u5f88\u591a\u706d\u9876\u4e4b\u707e",
                    "\u4e0d\u540c\u7c7b\u578b\u7684\u602a\u7269\u9700\u8981\u91c7\u53d6\u4e0d\u540c\u7684\u5bf9\u7b56\u624d\u80fd\u6218\u80dc",
                    "\u6740\u6b7b\u4f4e\u4e8e\u81ea\u5df1\u7ea7\u522b\u7684\u602a\u83b7\u5f97\u7ecf\u9a8c\u5c06\u51cf\u5c11",
                    "\u52e4\u594b\u63d0\u9ad8\u81ea\u5df1\u7684\u7ea7\u522b\u624d\u662f\u6311\u6218\u602a\u7269\u5934\u76ee\u7684\u5fc5\u8981\u6761\u4ef6"}).length);
        }
        Util.drawWrappedText(loadingTips[tipIndex], 20, MainCanvas.screenHeight / 2 - 30, MainCanvas.screenWidth - 40, 20, 16777215);
        // Completion is detected at 12 or more. loadProgress is then set to 11 so this block does
        // not run again on the next frame, and status 1 hands control out of loading.
        if (loadProgress >= 12) {
            // 加载完成，切换到下一条提示
            if (loadingTips != null) {
                tipIndex = (byte) ((tipIndex + 1) % loadingTips.length);
            }
            Enemy.sharedFrames = null;
            Util.endLoading();
            loadProgress = 11;
            status = 1;
            if (loadingScreen != null) {
                loadingScreen.closed = true;
                loadingScreen = null;
            }
        }
        SpriteRenderer.drawFrame(49, MainCanvas.screenWidth / 2, MainCanvas.screenHeight - 10, 33);
        // The bar grows 10 pixels per step. For example, at step 11 it is 110 pixels wide,
        // starting 55 left of the screen centre.
        SpriteRenderer.drawBar((byte) 1, MainCanvas.screenWidth / 2 - 55, MainCanvas.screenHeight - 18, loadProgress * 10, 2, true, 20, 5497087, 2000);
        SpriteRenderer.drawLine(MainCanvas.screenWidth / 2 - 55, MainCanvas.screenHeight - 18, MainCanvas.screenWidth / 2 - 55 + loadProgress * 10, MainCanvas.screenHeight - 18, 20, 1934065, 2000);
        // The percentage shown is loadProgress * 9 + 1. For example, step 11 shows 100%.
        Util.drawString(0, "" + (loadProgress * 9 + 1) + "%", MainCanvas.screenWidth / 2 + 10, MainCanvas.screenHeight - 30,
                2000);
    }

    /**
     * Every added event gets a fixed 16x8 size, and needRefresh marks the animation list as
     * changed.
     */
    public static void addSprite(GameEvent event) {
        event.width = 16;
        event.height = 8;
        animations.addElement(event);
        needRefresh = true;
    }

    /**
     * kind 1 puts an item event in the slot and kind 2 puts a skill template in it. When rawId is
     * true, id is a template rowIndex and is turned into a template index.
     */
    public static void setSkillSlot(int slot, int kind, int id, boolean rawId) {
        // Before the slot is overwritten, the animation frames of the skill it held are reset.
        if (keyStates[slot] == 2) {
            SpriteRenderer.resetFrames(SpriteRenderer.indexOfResource(Skill.skillSpriteNames[PopupPanel.templates[buttonStates[slot]].indexB]));
        }
        // 同一内容只能放在一个技能槽中
        for (int i = 0; i < 4; i++) {
            // The first slot that already holds this kind and id is emptied. The loop stops after
            // one match, so the same content is never in two slots.
            if (keyStates[i] == kind && buttonStates[i] == id) {
                keyStates[i] = 0;
                pickups[i] = null;
                break;
            }
        }
        keyStates[slot] = (byte) kind;
        buttonStates[slot] = (byte) id;
        switch (keyStates[slot]) {
            case 1: {
                pickups[slot] = GameEvent.events[id];
                break;
            }
            case 2: {
                if (rawId) {
                    // When no template has the given rowIndex, buttonStates keeps the raw id as
                    // the template index.
                    for (int i = 0; i < PopupPanel.templates.length; i++) {
                        if (PopupPanel.templates[i] == null || PopupPanel.templates[i].rowIndex != id) {
                            continue;
                        }
                        buttonStates[slot] = (byte) i;
                        break;
                    }
                }
                SpriteRenderer.getImage(Skill.skillSpriteNames[PopupPanel.templates[buttonStates[slot]].indexB]);
                break;
            }
        }
    }

    /**
     * In actionMode the skill panel opens instead of using the slot.
     */
    private void useSkillSlot(int slot) {
        if (actionMode) {
            startSkillPanel();
            return;
        }
        switch (keyStates[slot]) {
            case 1: {
                // An item is used only when it matches the player. Its event is then removed from
                // GameEvent.events.
                if (pickups[slot] == null || !GameEvent.matchesTarget(player, pickups[slot])) {
                    break;
                }
                for (int i = 0; i < GameEvent.events.length; i++) {
                    if (GameEvent.events[i] == null || GameEvent.events[i] != pickups[slot]) {
                        continue;
                    }
                    GameEvent.removeAt(i);
                    break;
                }
                // 查找同类物品继续放在槽中
                int count = 0;
                GameEvent item = null;
                for (int i = 0; i < GameEvent.events.length; i++) {
                    if (GameEvent.events[i] == null || GameEvent.events[i].type != pickups[slot].type || GameEvent.events[i].keyId != pickups[slot].keyId) {
                        continue;
                    }
                    count++;
                    item = GameEvent.events[i];
                    break;
                }
                // The slot refills with the first remaining event that has the same type and
                // keyId. Otherwise the slot is emptied.
                if (count > 0) {
                    pickups[slot] = item;
                } else {
                    pickups[slot] = null;
                    keyStates[slot] = 0;
                }

                return;
            }
            case 2: {
                if (!canAttack || player.flagged) {
                    return;
                }
                TextTemplate template;
                // A skill is refused while the player is already in action 3, while another skill
                // is active, or while template.offsetX is positive. offsetX is set below to
                // activeSkill.scale, so it acts as the per-skill hold-off.
                if ((template = PopupPanel.templates[buttonStates[slot]]) == null || player.actionId == 3 || activeSkill != null || template.offsetX > 0) {
                    break;
                }
                // When vibrateEnabled is false, the MP check is bypassed and no MP is spent.
                if (player.mp >= template.computedValue || !Util.vibrateEnabled) {
                    activeSkill = new Skill(this, player);
                    activeSkill.setup(template.rowIndex, template);
                    template.offsetX = activeSkill.scale;
                    player.actionId = 3;
                    player.attackType = activeSkill.type;
                    player.type = 0;
                    player.attackDuration = activeSkill.lifetime == 0 ? 0 : (byte) 4;
                    player.idleTimer = 5;
                    player.canBeHit = false;
                    if (Util.vibrateEnabled) {
                        player.changeMp(-activeSkill.delay);
                    }

                } else {
                    // The MP-shortage subtitle appears only when no dialog text is showing, so it
                    // does not stack.
                    if (MainCanvas.dialogTexts.size() == 0) {
                        MainCanvas.showSubtitle("\u9b54\u6cd5\u503c\u4e0d\u591f", 2000, 500);
                    }

                }
            }
        }
    }
}
