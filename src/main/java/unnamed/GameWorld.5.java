package unnamed;
import java.util.Vector;

public final class GameWorld extends BaseCanvas implements GameListener {
    public static int gameMode;
    public static Camera camera;
    private static byte speedFactor = 10;
    private static byte screenMode;
    private static short tickCount;
    private static MapEntity selectedEntity;
    private static MapEntity[] entityCache;
    public static Monster player;
    public static Vector npcs = new Vector<>();
    private static Vector items = new Vector<>();
    private static Vector monsters = new Vector<>();
    private static Vector effectList = new Vector<>();
    private static Vector dropList = new Vector<>();
    private static Vector mapEntities = new Vector<>();
    private static Vector triggerList = new Vector<>();
    private static Vector markerList = new Vector<>();
    private static Script activeScript;
    private static Script queuedScript;
    private static Script idleScript;
    private static Vector labelList = new Vector<>();
    public static boolean sceneLoaded;
    private static boolean firstFrame = true;
    private static Vector messageQueue = new Vector<>();
    private static byte[] pendingBytes = new byte[0];
    public static Popup popup;
    private static MapEntity focusedEntity;
    public static Npc talkingNpc;
    private static boolean entityFocused;
    private static boolean itemsChanged;
    private static boolean scriptRunning;
    private static Vector scriptQueue;
    public static Vector missions = new Vector<>();
    private static Vector loadedResourceIds = new Vector<>();
    private static int scrollX = 0;
    private static byte effectType = 0;
    private static byte effectMode;
    private static short effectTimer;
    private static short fadeLength;
    private static short fadeStep;
    private static short fadeRemaining;
    private static byte fadeTarget;
    private static int effectDuration = 0;
    private static short selectedIndex = -1;
    private static short hoverIndex = -1;
    private static Monster targetMonster;
    private static boolean locked;
    public static boolean difficultyBoost;
    private static short boostPercent;
    private static byte[] bgMovies;
    private static int bgUpdate;
    private static Script ambientScript;
    private static Vector overlayList = null;
    private static Monster followMonster;
    private static boolean screenDimmed;
    private static boolean inputEnabled = true;
    private static boolean isMoving;
    private static int targetX;
    private static int targetY = 0;

    // The horizontal target is given relative to the current scroll position.
    public static void setTarget(int x, int targetY) {
        isMoving = true;
        // Only x is offset by scrollX, so targetY is an absolute value while x is taken relative
        // to the current screen.
        targetX = scrollX + x;
        GameWorld.targetY = targetY;
    }

    // Tile coordinates are converted to pixels (16 pixels per tile).
    private void addNpc(int id, String path, String hint, String name, int x, int y, int direction, boolean label) {
        Npc npc;
        (npc = new Npc(this)).id = (short) id;
        // x is a tile column: x << 4 gives its left pixel and +8 centres it, so tile 3 gives 56. y
        // + 1 << 4 is the bottom edge of row y, so row 3 gives 64.
        npc.posX = (short) ((x << 4) + 8);
        npc.posY = (short) (y + 1 << 4);
        npc.setPosition(npc.posX, npc.posY);
        npc.name = name;
        npc.sprite = ResourceManager.getKSprite(path, hint);
        npc.direction = (byte) direction;
        if (label) {
            npc.labelOffsetX = 20;
            npc.labelOffsetY = 10;
        } else {
            npc.labelOffsetX = 0;
            npc.labelOffsetY = 0;
        }
        npc.setActive(true);
        addTrip(npc);
    }

    private static void beginTransition(int duration, int length, int target) {
        fadeStep = 0;
        startEffect(1, 2, duration);
        // fadeLength and fadeRemaining start equal, and fadeStep starts at 0. These must be set
        // together with startEffect's type 1 and mode 2.
        fadeLength = fadeRemaining = (short) length;
        fadeTarget = (byte) target;
    }

    private void addSlot(byte itemId, int seq_id, String path, String fileName, String popName, int x, int y, int frame, int depth) {
        TileData item;
        (item = new TileData(this, seq_id)).type = itemId;
        item.setPosition(x, y);
        item.popText = popName;

        item.sprite = ResourceManager.getKSprite(path, fileName);

        item.setFrame(frame);
        // A depth is stored only when it differs from y. Otherwise the item sorts by its own y.
        if (depth != y) {
            item.hasDepth = true;
            item.depthY = (short) depth;
        }

        addItem(item);
    }

    private void addMonster(int type, int id, int x, int y, int direction, boolean customSprite) {
        Monster monster;
        (monster = new Monster(this)).loadEnemy(type);
        monster.instanceId = (short) id;
        monster.posX = (short) ((x << 4) + 8);
        monster.posY = (short) (y + 1 << 4);
        monster.setPosition(monster.posX, monster.posY);
        monster.direction = (byte) direction;
        // A monster with the custom sprite is never set active here, so it stays inactive until
        // something else activates it.
        if (customSprite) {
            monster.setSprite(ResourceManager.getKSprite("/cxdh.sprite", "/cxdh.png"));
        } else {
            monster.setActive(true);
        }
        if (difficultyBoost) {
            // Each stat grows by boostPercent percent, integer division first: with maxHp 150 and
            // boostPercent 20 it becomes 150*20/100 + 150 = 180. The result is cut to a short, so
            // a very large stat can wrap.
            monster.maxHp = (short) (monster.maxHp * boostPercent / 100 + monster.maxHp);
            monster.attack = (short) (monster.attack * boostPercent / 100 + monster.attack);
            monster.defense = (short) (monster.defense * boostPercent / 100 + monster.defense);
            monster.experience = (short) (monster.experience * boostPercent / 100 + monster.experience);
            // A boosted monster starts at its new full health rather than the health loadEnemy
            // gave it.
            monster.hp = monster.maxHp;
        }
        addTrip(monster);
        if (monster.kind == 5) {
            // This kind comes as a group: extra copies are scattered around the first one.
            int count = MathUtil.random(4, 7);
            for (int n = 0; n < count; n++) {
                Monster extra;
                (extra = new Monster(this)).loadEnemy(type);
                // Every scattered copy shares the leader's instanceId, so findMonsterById and
                // showMonsterEmote reach only one of the group.
                extra.instanceId = (short) id;
                // Each copy lands within 20 pixels of the leader on each axis, assuming
                // MathUtil.random includes both bounds.
                extra.posX = (short) (monster.posX + MathUtil.random(-20, 20));
                extra.posY = (short) (monster.posY + MathUtil.random(-20, 20));
                extra.setPosition(extra.posX, extra.posY);
                extra.direction = (byte) direction;
                addTrip(extra);
            }
        }
    }

    private static Monster findMonsterById(int id) {
        int size;
        // The search runs from the newest monster back, so a later one with the same id is found
        // first.
        for (int idx = (size = monsters.size()) - 1; idx >= 0; idx--) {
            Monster monster;
            if ((monster = (Monster) monsters.elementAt(idx)).instanceId == id) {
                return monster;
            }
        }
        return null;
    }

    private void addMapEntity(int kind, int y, int x) {
        MapEntity entity;
        (entity = new MapEntity(this)).setPosition(x, y);
        if (kind == 1) {
            entity.sprite = ResourceManager.getKSprite("/dtcs.sprite", "/dtcs_p0");
        } else if (kind == 2) {
            entity.sprite = ResourceManager.getKSprite("/dtcs.sprite", "/dtcs_p1");
        } else {
            entity.sprite = ResourceManager.getKSprite("/dtcs.sprite", "/dtcs");
        }
        entity.id = (short) kind;
        entity.hasDepth = true;
        // Map entities always take part in depth sorting, at depthY 0.
        entity.depthY = 0;
        // The sprite's resource is registered so that resetScene can release it.
        registerResource(entity.sprite.resourceId);
        mapEntities.addElement(entity);
    }

    // Appends one item requirement, growing the mission's parallel arrays by one slot.
    private static void addItemRequirement(Mission mission, int itemId, int required) {
        // itemCount is raised before the new arrays are sized, so the new entry goes in the last
        // slot, itemCount - 1.
        mission.itemCount++;
        // A mission that has no requirements yet starts from empty arrays, so arraycopy never gets
        // null.
        if (mission.itemIds == null) {
            mission.itemIds = new byte[0];
            mission.itemProgress = new byte[0];
            mission.itemRequired = new byte[0];
        }
        byte[] oldIds = mission.itemIds;
        byte[] oldProgress = mission.itemProgress;
        byte[] oldRequired = mission.itemRequired;
        mission.itemIds = new byte[mission.itemCount];
        mission.itemProgress = new byte[mission.itemCount];
        mission.itemRequired = new byte[mission.itemCount];
        System.arraycopy(oldIds, 0, mission.itemIds, 0, oldIds.length);
        System.arraycopy(oldProgress, 0, mission.itemProgress, 0, oldProgress.length);
        System.arraycopy(oldRequired, 0, mission.itemRequired, 0, oldRequired.length);
        mission.itemIds[mission.itemCount - 1] = (byte) itemId;
        // Progress starts from the count of this item already held (category 3), so a requirement
        // can be met the moment it is added.
        mission.itemProgress[mission.itemCount - 1] = (byte) Item.countOf(3, itemId);
        mission.itemRequired[mission.itemCount - 1] = (byte) required;
    }

    // Appends one target requirement, growing the mission's parallel arrays by one slot.
    private static void addTargetRequirement(Mission mission, byte[] data, int required) {
        mission.targetCount++;
        if (mission.targetData == null) {
            mission.targetData = new byte[0][0];
            mission.targetProgress = new byte[0];
            mission.targetRequired = new byte[0];
        }
        byte[][] oldData = mission.targetData;
        byte[] oldProgress = mission.targetProgress;
        byte[] oldRequired = mission.targetRequired;
        mission.targetData = new byte[mission.targetCount][];
        mission.targetProgress = new byte[mission.targetCount];
        mission.targetRequired = new byte[mission.targetCount];
        System.arraycopy(oldData, 0, mission.targetData, 0, oldData.length);
        System.arraycopy(oldProgress, 0, mission.targetProgress, 0, oldProgress.length);
        System.arraycopy(oldRequired, 0, mission.targetRequired, 0, oldRequired.length);
        // The data array is stored as given, so later changes made by the caller show up here.
        mission.targetData[mission.targetCount - 1] = data;
        // Target progress always starts at zero, unlike item progress.
        mission.targetProgress[mission.targetCount - 1] = 0;
        mission.targetRequired[mission.targetCount - 1] = (byte) required;
    }

    private static Mission findMission(int missionId) {
        int size = missions.size();
        for (int idx = 0; idx < size; idx++) {
            Mission mission;
            if ((mission = (Mission) missions.elementAt(idx)).missionId == missionId) {
                return mission;
            }
        }
        return null;
    }

    // Updates item requirements of the missions when an item of category 3 is gained or lost.
    public static void onItemChanged(Item item, boolean gained) {
        if (item.category != 3) {
            return;
        }
        int size = missions.size();
        for (int idx = 0; idx < size; idx++) {
            Mission mission;
            if ((mission = (Mission) missions.elementAt(idx)).itemCount > 0) {
                int done = 0;
                for (int n = 0; n < mission.itemCount; n++) {
                    // Every slot holding this item id moves one step, and losing an item can push
                    // progress below the requirement again.
                    if (mission.itemIds[n] == item.id) {
                        if (gained) {
                            mission.itemProgress[n]++;
                        } else {
                            mission.itemProgress[n]--;
                        }
                    }
                    // Progress is a signed byte, so it is capped at 127, and a count past that
                    // wraps to a negative value.
                    if (mission.itemProgress[n] >= mission.itemRequired[n]) {
                        done++;
                    }
                }
                // At most one mission is completed per call. The method then returns without
                // checking the rest.
                if (done >= mission.itemCount) {
                    completeMission(mission);
                    // The mission is removed only when it has no follow-up. Otherwise it stays in
                    // the list.
                    if (mission.followUp.equals("")) {
                        missions.removeElementAt(idx);
                        return;
                    }
                    return;
                }
            }
        }
    }

    public static void checkLevelMissions(int level) {
        int size = missions.size();
        for (int idx = 0; idx < size; idx++) {
            Mission mission;
            if ((mission = (Mission) missions.elementAt(idx)).requiredLevel > 0 && level >= mission.requiredLevel) {
                // requiredLevel is cleared before completing, so the mission is not triggered
                // again. Only the first match is handled per call.
                mission.requiredLevel = 0;
                completeMission(mission);
                return;
            }
        }
    }

    // A finish script ending in ".s" is a script file run from "main"; otherwise it names a function in the shared finish script.
    private static boolean completeMission(Mission mission) {
        Object o = null;
        // An empty finish script does nothing and returns false, and so does a script that fails
        // to load.
        if (!mission.finishScript.equals("")) {
            if (mission.finishScript.endsWith(".s")) {
                Script script;
                if ((script = ResourceManager.loadScript(mission.finishScript, ScriptEngine.context)) != null) {
                    script.call("main");
                    return true;
                }
            } else {
                Script script;
                if ((script = ResourceManager.loadScript("/npc/npc_finish.s", ScriptEngine.context)) != null) {
                    script.call(mission.finishScript);
                    return true;
                }
            }
        }
        return false;
    }

    // Id 0 stands for the player.
    public static void showEmote(int npcId, int frame) {
        Object o = null;
        Npc npc;
        if (npcId == 0) {
            npc = GameWorld.player;
        } else {
            npc = (Npc) findById(npcId, npcs);
        }
        if (npc != null) {
            npc.setOverlay(ResourceManager.getKSprite("/look.sprite", "/look.png"));
            npc.setOverlayFrame(frame);
        }
    }

    private static void showMonsterEmote(int id, int frame) {
        Monster monster = null;
        int size;
        // The loop stops on the first match from the back. If nothing matches, monster still holds
        // the last one checked, the first in the list, and that one gets the emote. With an empty
        // list it stays null.
        for (int idx = (size = monsters.size()) - 1; idx >= 0 && (monster = (Monster) monsters.elementAt(idx)).instanceId != id; idx--) {}
        if (monster != null) {
            monster.setOverlay(ResourceManager.getKSprite("/look.sprite", "/look.png"));
            monster.setOverlayFrame(frame);
        }
    }

    private static void removeSlot(TileData item) {
        items.removeElement(item);
        itemsChanged = true;
    }

    // Remembers a resource id once so that it can be released when the scene is reset.
    private static void registerResource(int id) {
        int size;
        for (int idx = (size = loadedResourceIds.size()) - 1; idx >= 0; idx--) {
            String entry;
            // Ids are stored as decimal strings, and resetScene parses them back with
            // Integer.parseInt, so both sides must keep that form.
            if ((entry = (String) loadedResourceIds.elementAt(idx)).equals(new StringBuffer().append("").append(id).toString())) {
                return;
            }
        }
        loadedResourceIds.addElement(new StringBuffer().append("").append(id).toString());
    }

    private static void resetScene() {
        Monster.aiLevel = 1;
        sceneLoaded = false;
        firstFrame = true;
        npcs.removeAllElements();
        items.removeAllElements();
        monsters.removeAllElements();
        mapEntities.removeAllElements();
        labelList.removeAllElements();
        triggerList.removeAllElements();
        markerList.removeAllElements();
        dropList.removeAllElements();
        effectList.removeAllElements();
        // Each registered resource is released once and the list cleared, so the next scene
        // registers its own from scratch.
        if (loadedResourceIds != null) {
            int size = loadedResourceIds.size();
            for (int idx = 0; idx < size; idx++) {
                int id;
                ResourceManager.releaseResource(id = Integer.parseInt((String) loadedResourceIds.elementAt(idx)));
            }
            loadedResourceIds.removeAllElements();
        }
        // Cached entities of category 3 survive a scene reset.
        if (entityCache != null) {
            for (int idx = 0; idx < entityCache.length; idx++) {
                // Entries of category 3 keep their slot, and every other entry is dropped.
                if (entityCache[idx] != null && entityCache[idx].category != 3) {
                    entityCache[idx] = null;
                }
            }
        }
        queuedScript = null;
        activeScript = null;
        entityFocused = false;
        focusedEntity = null;
        selectedIndex = -1;
        targetMonster = null;
        hoverIndex = -1;
        // A fresh Vector is created rather than cleared, so anyone still holding the old queue
        // keeps its contents.
        messageQueue = new Vector<>();
        pendingBytes = new byte[0];
        screenDimmed = false;
        isMoving = false;
        followMonster = null;
        inputEnabled = true;
        bgMovies = null;
        bgUpdate = 0;
        overlayList = null;
        talkingNpc = null;
        // Registered resources are released first, then ResourceManager drops the rest and its
        // cache.
        ResourceManager.releaseAll();
        ResourceManager.clearCache();
        scriptRunning = false;
        scriptQueue = null;
        ambientScript = null;
        idleScript = null;
        difficultyBoost = false;
        clearEffects();
        popup = null;
        // The script engine is reset last, after every script field has been cleared.
        ScriptEngine.reset();
    }

    public static void startEffect(int type, int mode, int effectDuration) {
        effectType = (byte) type;
        effectMode = (byte) mode;
        GameWorld.effectDuration = effectDuration;
        // effectTimer counts down from the duration and is cut to a short, while effectDuration
        // keeps the full int for reference.
        effectTimer = (short) effectDuration;
    }
}
