package unnamed;

import java.io.IOException;
import java.util.Vector;

/**
 * Holds the world state as statics and runs the script commands that change it, so every instance
 * shares one world.
 */
public final class GameWorld extends Component implements ActionListener {

    public static int record;
    public static GameMap map;
    private static byte speed = 10;
    private static byte mode;
    private static short originX;
    private static short originY;
    private static Actor focusSprite;
    private static Actor[] effectSprites;
    public static Enemy player;
    public static Vector npcList = new Vector<>();
    private static Vector buildingList = new Vector<>();
    private static Vector enemies = new Vector<>();
    private static Vector extraEnemies = new Vector<>();
    private static Vector effects = new Vector<>();
    private static Vector effectList = new Vector<>();
    private static Vector animations = new Vector<>();
    private static Vector messages;
    private static DataStream pendingScript;
    public static DataStream mapScript;
    private static DataStream bossScript;
    private static short counter;
    public static boolean paused;
    private static boolean canAttack = true;
    private static Vector messageQueue = new Vector<>();
    private static byte sceneMode;
    private static short[] blockedBounds = null;
    private static short cameraMinY;
    private static short cameraMinX;
    private static short cameraMaxY;
    private static short cameraMaxX;
    public static boolean demo;
    private static byte state = 0;
    private static boolean visible = true;
    private static boolean eventFlag;
    static Vector pending;
    private static String extraText = "";
    private static boolean showHud = true;
    private static boolean eventEnabled = true;
    private static boolean enemiesCleared;
    public static boolean eventSaved;
    private static DataStream loadEventScript;
    private static boolean hasRegions;
    private static Vector regions;
    private boolean saving;
    public static Vector missions = new Vector<>();
    public static Vector onlyMissions = new Vector<>();
    private static short timer;
    private static short savedCounter;
    public static boolean bossEnabled = true;
    private static short wantTimeStart;
    private static short wantTime;
    private static boolean wantTimeFlag;
    public static boolean tempSaved;
    public static byte saveSlot = 3;
    private static byte[] fireData;
    private static int fireDelay;
    private static byte fireIndex;
    private static boolean runBoss = true;
    private byte jumpHeight = 30;
    private static boolean locked;
    private static Enemy bossAi;
    private short hintY;
    private short hintX;
    private short hintTimer;
    private boolean showHint;
    private static short maxCount = 50;
    private static RecordStoreStream saveStream = null;
    private static String recordKeyPrefix = new StringBuffer().append("record").append(GameWorld.saveSuffix).toString();
    private static String mapName;
    private static String mapName2 = "\u5730\u56fe";
    public static String[] saveNames = {"", "", "", ""};
    private static byte[][] tileData;

    /**
     * Runs one script command. Arguments are read from the script in order, and several commands
     * pass them to the target call in reverse order (setShortcut, setMachinery, searchWay).
     * Commands not handled here go to runOtherCommand.
     */
    public final void runCommand(DataStream script, String command) {
        if (command.startsWith("api1")) {
            if (command.equals("api1_setShortcut")) {
                int first = script.readInt();
                int second = script.readInt();
                int third = script.readInt();
                setShortcut(third, second, first, true);
            } else if (command.equals("api1_playKillskill")) {
                playKillSkill();
            } else if (command.equals("api1_isRevive")) {
                GameWorld.player.canRevive = script.readBoolean();
            } else if (command.equals("api1_getImage")) {
                ResourceLoader.loadImage(script.readString());
            } else if (command.equals("api1_getRecord")) {
                script.returnValue(record);
            }
        } else if (command.equals("addArrow")) {
            // Shift binds looser than plus, so the middle value is (n + 1) << 4, the bottom edge
            // of tile row n; the last is the centre of tile column n. For example, 3 gives 64 and
            // 56.
            addArrow(script.readInt(), script.readInt() + 1 << 4, (script.readInt() << 4) + 8);
        } else if (command.equals("addArrowXY")) {
            addArrow(script.readInt(), script.readInt(), script.readInt());
        } else if (command.equals("setNowCamera")) {
            // Locks the camera bounds to the view now on screen.
            cameraMaxX = (short) (GameWorld.map.getViewX() + MainCanvas.screenWidth);
            cameraMaxY = (short) (GameWorld.map.getViewY() + MainCanvas.screenHeight);
            cameraMinX = (short) GameWorld.map.getViewX();
            cameraMinY = (short) GameWorld.map.getViewY();
        } else if (command.equals("setOldCamera")) {
            // Resets the camera bounds to the whole map.
            cameraMaxX = GameWorld.map.width;
            cameraMaxY = GameWorld.map.height;
            cameraMinX = 0;
            cameraMinY = 0;
        } else if (command.equals("addNpcSprite")) {
            // The animation file name comes before the image file name in the script, though
            // loadSprite takes them the other way round.
            String animFile = script.readString();
            String imageFile = script.readString();
            int id = script.readInt();
            Npc npc = (Npc) findSpriteByType(id, npcList);
            npc.sprite = ResourceLoader.loadSprite(imageFile, animFile);
        } else if (command.equals("bossCartoon")) {
            int enemyState = script.readInt();
            int id = script.readInt();
            Enemy enemy = (Enemy) findSpriteByType(id, enemies);
            if (enemy != null) {
                enemy.state = (byte) enemyState;
                enemy.actionId = 0;
                // Keeps the script so it can be resumed when the boss action ends; the script
                // stops waiting.
                GameWorld.bossScript = script;
                script.waiting = false;
                bossEnabled = true;
                runBoss = true;
            }
        } else if (command.equals("getPlayerLevel")) {
            script.returnValue(GameWorld.player.level);
        } else if (command.equals("setPlayerLevel")) {
            GameWorld.player.setLevel(script.readInt());
            GameWorld.player.levelChanged = true;
        } else if (command.equals("saveEvent")) {
            // the player is saved at the given tile, then put back where it stood
            short savedX = GameWorld.player.x;
            short savedY = GameWorld.player.y;
            // The script gives the row before the column, so y is read first. Each tile is 16
            // pixels: y is the bottom edge of the row and x is the centre of the column.
            GameWorld.player.y = (short) (script.readInt() + 1 << 4);
            GameWorld.player.x = (short) ((script.readInt() << 4) + 8);
            eventSaved = true;
            saving = true;
            // Fields are written in a fixed order, and loadEvent must read them back in the same
            // order. Adding or moving a field breaks older event records.
            RecordStoreStream out = new RecordStoreStream();
            out.open("event");
            try {
                // A write failure is only printed. The stream is still closed, and the player's
                // position is still put back.
                out.writeBoolean(eventEnabled);
                out.writeString(mapName);
                out.writeString(mapName2);
                out.writeShort(cameraMinY);
                out.writeShort(cameraMinX);
                out.writeShort(cameraMaxY);
                out.writeShort(cameraMaxX);
                out.writeShort(GameWorld.player.x);
                out.writeShort(GameWorld.player.y);
                out.writeInt(GameWorld.player.life);
                out.writeByte(GameWorld.player.direction);
                writeEntities(out);
                out.writeBoolean(eventFlag);
                out.writeBoolean(showHud);
                out.writeBoolean(canAttack);
                out.writeBoolean(SaveConfig.saveEnabled);
                out.writeShort(GameState.progress);
                // When MainCanvas overrides the boss flag, its value is stored in place of this
                // class's own.
                if (MainCanvas.bossOverride) {
                    out.writeBoolean(MainCanvas.bossEnabled);
                } else {
                    out.writeBoolean(bossEnabled);
                }
                // The region list is written only when the flag is set: a count, then four shorts
                // for each region.
                out.writeBoolean(hasRegions);
                if (hasRegions) {
                    int size = regions.size();
                    out.writeInt(size);
                    for (int index = 0; index < size; index++) {
                        short[] region = (short[]) regions.elementAt(index);
                        out.writeShort(region[0]);
                        out.writeShort(region[1]);
                        out.writeShort(region[2]);
                        out.writeShort(region[3]);
                    }
                }
                out.writeByte(sceneMode);
                out.writeShort(MainCanvas.sceneState);
                out.writeBoolean(wantTimeFlag);
                out.writeShort(savedCounter);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            out.close();
            GameWorld.player.x = savedX;
            GameWorld.player.y = savedY;
        } else if (command.equals("removeEvent")) {
            // Both the flag and the stored record are cleared, so no stale event can be loaded
            // later.
            eventSaved = false;
            RecordStoreStream.delete("event");
        } else if (command.equals("loadEvent")) {
            // The script is kept so that loadEvent can use it.
            loadEventScript = script;
            loadEvent();
            script.waiting = false;
        } else if (command.equals("clearEnemy")) {
            // -1 clears every enemy, otherwise only the given group
            int groupId = script.readInt();
            if (groupId == -1) {
                enemies.removeAllElements();
            } else {
                // The loop runs backwards so that removing an element does not skip the one after
                // it.
                for (int index = enemies.size() - 1; index >= 0; index--) {
                    Enemy enemy = (Enemy) enemies.elementAt(index);
                    if (enemy.groupId == groupId) {
                        enemies.removeElementAt(index);
                    }
                }
                // Group 2 also owns the extra enemies.
                if (groupId == 2) {
                    extraEnemies.removeAllElements();
                }
            }
            // Set even when nothing matched.
            enemiesCleared = true;
        } else if (command.equals("setWantTime")) {
            setWaitTime(script.readInt());
        } else if (command.equals("setBossAiLevel")) {
            // The level value is consumed so the script stays in step, but it is not used.
            script.readInt();
            bossAi = null;
        } else if (command.equals("setEnemyState")) {
            int enemyState = script.readInt();
            int actionId = script.readInt();
            int id = script.readInt();
            // Looks the enemy up by its id. If none has this id, a message is printed and the
            // state is left as it was.
            Enemy enemy = (Enemy) findSpriteByType(id, enemies);
            if (enemy == null) {
                System.out.println("\u6ca1\u6709\u6b64ID\u654c\u4eba");
                return;
            }
            enemy.actionId = (byte) actionId;
            enemy.state = (byte) enemyState;
        } else if (command.equals("setRunBoss")) {
            runBoss = script.readBoolean();
        } else if (command.equals("addMission")) {
            String description = script.readString();
            String title = script.readString();
            int id = script.readInt();
            // An existing task has only its id and texts replaced. Its goals, NPC and other fields
            // stay as they were.
            Scene task = findTaskByKey(id);
            if (task != null) {
                task.id = (byte) id;
                task.title = title;
                task.description = description;
                return;
            }
            Scene newTask = new Scene();
            newTask.id = (byte) id;
            newTask.title = title;
            newTask.description = description;
            missions.addElement(newTask);
        } else if (command.equals("setHintSite")) {
            // Both values become tile centres (tile << 4 plus 8). The hint shows for a countdown
            // of 20.
            hintX = (short) ((script.readInt() << 4) + 8);
            hintY = (short) ((script.readInt() << 4) + 8);
            showHint = true;
            hintTimer = 20;
        } else if (command.equals("removeMission")) {
            int id = script.readInt();
            int size = missions.size();
            // Only the first task with this id is removed. Returning right after the removal keeps
            // the stale size from being used.
            for (int index = 0; index < size; index++) {
                Scene task = (Scene) missions.elementAt(index);
                if (task.id == id) {
                    Npc npc;
                    // Before the task goes away, the mission mark on its NPC is cleared, if that
                    // NPC is still present.
                    if (task.npcId != 0 && (npc = (Npc) findSpriteByType(task.npcId, npcList)) != null) {
                        npc.setMissionMark(null);
                    }
                    missions.removeElementAt(index);
                    return;
                }
            }
        } else if (command.equals("missionIsOver")) {
            Scene task = findTaskByKey(script.readInt());
            boolean over;
            if (task != null) {
                // Enemy goals take precedence over item goals, so item goals are not checked when
                // enemy goals exist. The done flag counts only when a task has neither. An unknown
                // id reports false.
                if (task.enemyGoalCount != 0) {
                    int reached = 0;
                    for (int index = 0; index < task.enemyGoalCount; index++) {
                        if (task.killCounts[index] >= task.killTargets[index]) {
                            reached++;
                        }
                    }
                    over = reached == task.enemyGoalCount;
                } else if (task.itemGoalCount != 0) {
                    int reached = 0;
                    for (int index = 0; index < task.itemGoalCount; index++) {
                        if (task.itemCounts[index] >= task.itemTargets[index]) {
                            reached++;
                        }
                    }
                    over = reached == task.itemGoalCount;
                } else {
                    over = task.done;
                }
            } else {
                over = false;
            }
            script.returnValue(over);
        } else if (command.equals("setMissionFinish")) {
            boolean done = script.readBoolean();
            Scene task = findTaskByKey(script.readInt());
            if (task != null) {
                task.done = done;
            }
        } else if (command.equals("setMissionLabel")) {
            // The label holds 1 to 4 parts split on '|': description; description|hint;
            // title|subtitle|description; or title|subtitle|description|hint. A subtitle equal to
            // the marker string becomes empty. The task is reset to not done.
            String label = script.readString();
            Scene task = findTaskByKey(script.readInt());
            if (task != null) {
                task.done = false;
                String[] parts = Util.split(label, '|');
                if (parts.length == 1) {
                    task.description = label;
                } else if (parts.length == 2) {
                    task.description = parts[0];
                    task.hint = parts[1];
                } else if (parts.length == 3) {
                    task.title = parts[0];
                    if (parts[1].equals("\u65e0")) {
                        task.subtitle = "";
                    } else {
                        task.subtitle = parts[1];
                    }
                    task.description = parts[2];
                } else {
                    task.title = parts[0];
                    if (parts[1].equals("\u65e0")) {
                        task.subtitle = "";
                    } else {
                        task.subtitle = parts[1];
                    }
                    task.description = parts[2];
                    task.hint = parts[3];
                }
                // Goals are cleared before the description is parsed again, so setting the label
                // twice does not add the goals twice.
                task.itemGoalCount = 0;
                task.enemyGoalCount = 0;
                task.enemyTypes = null;
                task.killCounts = null;
                task.killTargets = null;
                task.itemIds = null;
                task.itemCounts = null;
                task.itemTargets = null;
                String description = task.description;
                int length = description.length();
                // The description is scanned for goal markers. No marker is looked for in the last
                // four characters. After each marker the cursor moves past it, and the loop step
                // moves it one more place.
                for (int pos = 0; pos < length - 4; pos++) {
                    if (description.charAt(pos) == '#') {
                        // '#', a digit n, n two-digit enemy types, one separator and a two-digit count
                        int typeCount = Integer.parseInt(description.substring(pos + 1, pos + 2));
                        byte[] types = new byte[typeCount];
                        for (int t = 0; t < typeCount; t++) {
                            types[t] = (byte) Integer.parseInt(description.substring(pos + 2 + (t << 1),
                                    pos + 4 + (t << 1)));
                        }
                        addMissionEnemy(task, types,
                                Integer.parseInt(description.substring(pos + 3 + (typeCount << 1),
                                pos + 5 + (typeCount << 1))));
                        pos += 5 + (typeCount << 1);
                    } else if (description.charAt(pos) == '@') {
                        // '@', a two-digit item id, one separator and a two-digit count
                        addMissionProp(task, Integer.parseInt(description.substring(pos + 1, pos + 3)),
                                Integer.parseInt(description.substring(pos + 4, pos + 6)));
                        pos += 6;
                    } else if (description.charAt(pos) == '*') {
                        // '*' and a two-digit count of any enemy
                        int count = Integer.parseInt(description.substring(pos + 1, pos + 3));
                        // A type of 0 is used when the goal may be any enemy.
                        addMissionEnemy(task, new byte[]{0}, count);
                        pos += 3;
                    }
                }
            }
        } else if (command.equals("setOnlyMission")) {
            // An id listed here stops setMissionNpc from creating a task for it when no task
            // exists.
            onlyMissions.addElement(new Integer(script.readInt()));
        } else if (command.equals("addMissionEnemy")) {
            int count = script.readInt();
            int enemyType = script.readInt();
            Scene task = findTaskByKey(script.readInt());
            if (task != null) {
                addMissionEnemy(task, new byte[]{(byte) enemyType}, count);
            }
        } else if (command.equals("addMissionProp")) {
            int count = script.readInt();
            int itemId = script.readInt();
            Scene task = findTaskByKey(script.readInt());
            if (task != null) {
                addMissionProp(task, itemId, count);
            }
        } else if (command.equals("setMissionNpc")) {
            int npcId = script.readInt();
            int taskId = script.readInt();
            Scene task = findTaskByKey(taskId);
            // For an unknown task, a bare task with only an id and an NPC is created, unless the
            // id is in onlyMissions.
            if (task == null) {
                int size = onlyMissions.size();
                for (int index = 0; index < size; index++) {
                    if (((Integer) onlyMissions.elementAt(index)).intValue() == taskId) {
                        return;
                    }
                }
                Scene newTask = new Scene();
                newTask.id = (byte) taskId;
                newTask.npcId = (byte) npcId;
                missions.addElement(newTask);
                return;
            }
            // The mark is cleared from the old NPC before the NPC id is replaced.
            Npc npc = (Npc) findSpriteByType(task.npcId, npcList);
            if (npc != null) {
                npc.setMissionMark(null);
            }
            task.npcId = (byte) npcId;
        } else if (command.equals("setMissionPlayerLevel")) {
            int level = script.readInt();
            Scene task = findTaskByKey(script.readInt());
            if (task != null) {
                task.requiredLevel = (byte) level;
            }
        } else if (command.equals("setMissionScript")) {
            String scriptName = script.readString();
            Scene task = findTaskByKey(script.readInt());
            if (task != null) {
                task.scriptName = scriptName;
            }
        } else if (command.equals("addFire")) {
            String fire = script.readString();
            // Two numeric arguments are read and ignored so the script stays in step.
            script.readInt();
            script.readInt();
            int length = fire.length();
            // Every two characters give one entry, so the string length is expected to be even.
            // The effect starts again from the first entry after a delay of 10.
            fireData = new byte[length / 2];
            for (int index = 0; index < length; index += 2) {
                // "+" stands for a random two-digit code
                if (fire.substring(index, index + 1).equals("+")) {
                    // The random code is a tens digit times 10 plus a units digit.
                    fireData[index / 2] = (byte) (Util.randomRange(2, 4) * 10 + Util.randomRange(1, 5));
                } else {
                    fireData[index / 2] = (byte) Integer.parseInt(fire.substring(index, index + 2));
                }
            }
            fireIndex = 0;
            fireDelay = 10;
        } else if (command.equals("setIsSave")) {
            SaveConfig.saveEnabled = script.readBoolean();
        } else if (command.equals("getIsSave")) {
            script.returnValue(SaveConfig.saveEnabled);
        } else if (command.equals("saveTemp")) {
            // The player is moved to the given tile only for the save, then put back. The y value
            // is the bottom edge of the row and the x value is the centre of the column, as in
            // saveEvent.
            short savedX = GameWorld.player.x;
            short savedY = GameWorld.player.y;
            GameWorld.player.y = (short) (script.readInt() + 1 << 4);
            GameWorld.player.x = (short) ((script.readInt() << 4) + 8);
            saveGame(GameWorld.saveSlot);
            GameWorld.player.x = savedX;
            GameWorld.player.y = savedY;
            tempSaved = true;
        } else if (command.equals("delectTemp")) {
            byte slot = GameWorld.saveSlot;
            saveStream = new RecordStoreStream();
            // The record key is the prefix followed by the slot number. The slot's name is cleared
            // and the name list is written again before the stream is closed.
            RecordStoreStream.deleteRecord(new StringBuffer().append(recordKeyPrefix).append(slot).toString());
            saveNames[slot] = "";
            writeRecordList();
            saveStream.close();
            tempSaved = false;
        } else if (command.equals("setCamera")) {
            // Tiles are turned into pixels (times 16). The order read is max x, max y, min x, min
            // y.
            cameraMaxX = (short) (script.readInt() << 4);
            cameraMaxY = (short) (script.readInt() << 4);
            cameraMinX = (short) (script.readInt() << 4);
            cameraMinY = (short) (script.readInt() << 4);
        } else if (command.equals("setCanAttack")) {
            canAttack = script.readBoolean();
        } else if (command.equals("setMachinery")) {
            int first = script.readInt();
            int second = script.readInt();
            int third = script.readInt();
            int eventId = script.readInt();
            Enemy enemy = null;
            // The search runs from the end of the list, so the last enemy added with this event id
            // is the one chosen.
            for (int index = enemies.size() - 1; index >= 0; index--) {
                Enemy candidate = (Enemy) enemies.elementAt(index);
                if (candidate.eventId == eventId) {
                    enemy = candidate;
                    break;
                }
            }
            if (enemy == null) {
                MainCanvas.log(new StringBuffer().append("setEnemyCartoon wrong:").append(eventId).toString());
                return;
            }
            enemy.setMachinery(third, second, first);
        } else if (command.equals("searchWay")) {
            int first = script.readInt();
            int second = script.readInt();
            // The player walks a path to the target, and the script is kept in mapScript so it can
            // go on when the walk ends.
            GameWorld.player.searching = true;
            GameWorld.player.searchPath(second, first);
            Npc walker = GameWorld.player;
            walker.actionId = (byte) 40;
            script.waiting = false;
            mapScript = script;
        } else if (command.equals("setNpcLayout")) {
            int layer = script.readInt();
            Npc npc = (Npc) findSpriteByType(script.readInt(), npcList);
            if (npc != null) {
                // The layer is fixed, so this NPC keeps its layer.
                npc.fixedLayer = true;
                npc.layer = (short) layer;
            }
        } else if (command.equals("setPlayerLayout")) {
            int layer = script.readInt();
            // A layer of -1 frees the player's layer. The value is stored either way.
            if (layer == -1) {
                GameWorld.player.fixedLayer = false;
            } else {
                GameWorld.player.fixedLayer = true;
            }
            GameWorld.player.layer = (short) layer;
        } else if (command.equals("setNpcCollision")) {
            int first = script.readInt();
            int second = script.readInt();
            Npc npc = (Npc) findSpriteByType(script.readInt(), npcList);
            if (npc != null) {
                // The first value becomes the height and the second the width.
                npc.collisionWidth = (short) second;
                npc.collisionHeight = (short) first;
            }
        } else if (command.equals("setMultiple")) {
            Enemy.multiple = (byte) script.readInt();
        } else if (command.equals("isDemo")) {
            demo = script.readBoolean();
        } else if (command.equals("runMissionScript")) {
            runMissionScript(script.readInt());
        } else {
            runOtherCommand(script, command);
        }
    }

    /**
     * A time of 0 switches the wait off. In both cases the start count is set back to 0.
     */
    private static void setWaitTime(int time) {
        if (time == 0) {
            wantTime = 0;
            wantTimeFlag = false;
            wantTimeStart = 0;
        } else {
            wantTime = (short) time;
            wantTimeFlag = true;
            wantTimeStart = 0;
        }
    }
}
