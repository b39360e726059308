package unnamed;
import java.util.Vector;

public final class GameWorld extends BaseCanvas implements GameListener {
    public static int frameCounter;
    public static Camera camera;
    private static byte sortLayer;
    private static short hiddenLayer;
    private static Actor[] visibleActors;
    public static Creature player;
    private static Vector actorList = new Vector<>();
    private static Vector npcList = new Vector<>();
    private static Vector objectList = new Vector<>();
    private static Vector linkList = new Vector<>();
    private static Vector extraActors;
    private static byte phaseCounter;
    private static DataStream triggerScript;
    private static DataStream pendingA;
    private static DataStream eventScript;
    private static String triggerAction;
    private static short pendingD;
    public static boolean inputEnabled;
    private static boolean attackAllowed = true;
    // Trigger areas, four entries each: script name, tile x, tile y, action name
    private static Vector triggerAreas = new Vector<>();
    private static short[] blockData = null;
    public static boolean talkMode;
    private static boolean shortcutEnabled = true;
    private static boolean sceneFlag = true;
    private static boolean eventFlag = false;
    // Key masks (Integer) that end the current key hook
    static Vector keyHooks;
    private DataStream hookScript;
    public boolean restoreInput;
    private boolean hookRepeat;
    private String hookKeyName;
    private static Vector actionLog = new Vector<>();
    private static byte[] buffer = new byte[0];
    public static MapInfo currentMap;
    private static Actor panel_Resume;
    public static Npc activeNpc;
    private static short gameMessagePoolIndex;
    private static boolean triggerPending;
    private static String triggerScriptName = "";
    private static boolean monsterSpawnEnabled = true;
    private static boolean objectsChanged;
    private static Vector pathList;
    private boolean busy;
    private static Database objectDb;
    private static short timedEffectValue;
    private static short timedEffectTick;
    private static short timedEffectCount;
    private static byte timedEffectInterval;
    public static boolean worldActive = true;
    private static boolean trackPlayer = true;
    private static short selectedIndex = -1;
    private static short countdownTick;
    private static short countdownSeconds;
    private static boolean countdownActive;
    public static boolean paused;
    public static boolean playerAlive = true;
    private static short spawnTotal;
    private byte[] dropData;
    private static MapInfo previousMap;
    private byte loadStage;
    private static byte loadStep;
    private static HookInfo hookEvent;
    private static ScriptEvent eventQueue = null;
    private static String mapMenuName = "\u5730\u56fe";

    /**
     * Appends a string to the action log and mirrors the log length into the byte buffer; the
     * buffer is reallocated on every call, so each call costs a copy of the whole buffer.
     */
    public static void sbString(String s_ta) {
        actionLog.addElement(s_ta);
        // Keep the old array so its bytes can be carried into the one-longer replacement.
        byte[] ba_Temp = buffer;
        buffer = new byte[actionLog.size()];
        System.arraycopy(ba_Temp, 0, buffer, 0, ba_Temp.length);
        // Each append grows the buffer by exactly one byte and stores the new log size there, so
        // buffer[i] == i + 1 while the log stays under 128 entries; past 127 the byte cast wraps,
        // e.g. size 128 is stored as -128.
        buffer[buffer.length - 1] = (byte) actionLog.size();
    }

    /**
     * Fires the pending target in panel_Resume: speed 2 is treated as a BlinkingSprite whose text
     * names a script, speed 1 as an Npc whose own script is run with the "touch" entry.
     * panel_Resume is cleared on every path once it is non-null, so a target fires at most once.
     */
    private void activateTarget() {
        int activated;
        if (panel_Resume != null) {
            if (panel_Resume.speed == 2) {
                BlinkingSprite sprite;
                if ((sprite = (BlinkingSprite) panel_Resume).ticks != BlinkingSprite.MODE_SHOW) {
                    // A sprite counted down to zero while visible2 is set counts as activated
                    // without running any script.
                    if (sprite.ticks == 0 && sprite.visible2) {
                        panel_Resume = null;
                        activated = 1;
                    } else if (sprite.text != null && !sprite.text.equals("")
                            && (pendingA = SpriteRenderer.loadScript(sprite.text, this)) != null) {
                        // Resetting phaseCounter to 0 stops the phase-1 input handling in update()
                        // while the script runs.
                        phaseCounter = 0;
                        pendingD = sprite.boxId;
                        pendingA.run("main");
                        panel_Resume = null;
                        activated = 1;
                    } else {
                        panel_Resume = null;
                        activated = 0;
                    }
                } else {
                    panel_Resume = null;
                    activated = 0;
                }
            } else {
                Npc npc;
                // A finished NPC is dropped without running its script.
                if (panel_Resume.speed == 1 && !(npc = (Npc) panel_Resume).finished) {
                    gameMessagePoolIndex = npc.boxId;
                    String s_stance = "touch";
                    // Load the NPC's script on first touch
                    if (npc.script == null && npc.scriptName != null && !npc.scriptName.equals("")) {
                        npc.script = SpriteRenderer.loadScript(npc.scriptName, npc.world);
                    }
                    int running;
                    if (npc.script != null) {
                        npc.script.run(s_stance);
                        running = 1;
                    } else {
                        running = 0;
                    }
                    if (running != 0) {
                        phaseCounter = 0;
                        activeNpc = (Npc) panel_Resume;
                        panel_Resume = null;
                        activated = 1;
                    } else {
                        panel_Resume = null;
                        activated = 0;
                    }
                } else {
                    panel_Resume = null;
                    activated = 0;
                }
            }
        } else {
            activated = 0;
        }
        // The player flag is cleared only when something was activated; otherwise it is left as it
        // was.
        if (activated != 0) {
            player.setFlag(false);
            return;
        }
    }

    /**
     * Moves an NPC by up to (dx, dy) in steps of at most 4 pixels, first along x then along y, so
     * a blocked x move still lets the y move run. posX/posY is the bottom-centre of the box: it
     * spans posX - width/2 .. posX + width/2 and posY - height .. posY.
     */
    public final void moveNpc(Npc npc, int dx, int dy) {
        byte kind = npc.speed;
        short posX = npc.posX;
        short posY = npc.posY;
        short width = npc.width;
        short height = npc.height;
        short halfWidth = (short) (width / 2);
        short top = (short) (posY - height);
        int moved = 0;
        npc.canMove = true;
        if (dx != 0) {
            while (moved < Math.abs(dx)) {
                // For dx = 10 the steps are 4, 4, 2.
                int step = Math.min(Math.abs(dx) - moved, 4);
                int left = dx > 0 ? 0 : 1;
                int reach = step + halfWidth;
                int edgeX = posX + (left != 0 ? -reach : reach);
                boolean free = false;
                // Shrink the step until the target area is free
                while (!free && step > 0) {
                    if (!(free = canMoveTo(posX - halfWidth + (left != 0 ? -step : step), top, width, height, kind))) {
                        step--;
                    }
                }
                // With strictMove a fully blocked box stops the move; otherwise the edge tests
                // below still decide, using the possibly shrunk step.
                if (npc.strictMove && !free) {
                    npc.canMove = false;
                    npc.blockedSide = -1;
                    break;
                }
                // Without slideAround any blocked corner on the leading edge stops the move. With
                // it the blocked side is recorded: 0 means only the bottom corner is blocked, 1
                // only the top, -1 both.
                if (!npc.slideAround) {
                    if (isBlocked(edgeX, top)) {
                        npc.canMove = false;
                    } else if (isBlocked(edgeX, posY)) {
                        npc.canMove = false;
                    }
                    if (!npc.canMove) {
                        npc.blockedSide = -1;
                        break;
                    }
                } else {
                    int topFree = 1;
                    int bottomFree = 1;
                    if (!isWalkable(edgeX, top)) {
                        npc.canMove = false;
                        topFree = 0;
                    }
                    if (!isWalkable(edgeX, posY)) {
                        npc.canMove = false;
                        bottomFree = 0;
                    }
                    if (!npc.canMove) {
                        if (topFree != 0) {
                            npc.blockedSide = 0;
                            break;
                        }
                        if (bottomFree != 0) {
                            npc.blockedSide = 1;
                            break;
                        }
                        npc.blockedSide = -1;
                        break;
                    }
                }
                // When canMove is still true here a step of 0 would add nothing, so the loop
                // relies on the edge tests to break out when no pixel is free.
                if (npc.canMove) {
                    posX += (short) (left != 0 ? -step : step);
                    moved += Math.abs(step);
                }
            }
        }
        if (dy != 0) {
            int movedY = 0;
            while (movedY < Math.abs(dy)) {
                int step = Math.min(Math.abs(dy) - movedY, 4);
                int up = dy > 0 ? 0 : 1;
                boolean free = false;
                while (!free && step > 0) {
                    if (!(free = canMoveTo(posX - halfWidth, posY - height + (up != 0 ? -step : step), width, height, kind))) {
                        step--;
                    }
                }
                if (npc.strictMove && !free) {
                    npc.canMove = false;
                    npc.blockedSide = -1;
                    break;
                }
                if (!npc.slideAround) {
                    if (isBlocked(posX - halfWidth, posY + (up != 0 ? -step - height : step))) {
                        npc.canMove = false;
                    } else if (isBlocked(posX + halfWidth - 1, posY + (up != 0 ? -step - height : step))) {
                        npc.canMove = false;
                    }
                    if (!npc.canMove) {
                        npc.blockedSide = -1;
                        break;
                    }
                } else {
                    int leftFree = 1;
                    int middleFree = 1;
                    int rightFree = 1;
                    if (!isWalkable(posX - halfWidth, posY + (up != 0 ? -step - height : step))) {
                        npc.canMove = false;
                        leftFree = 0;
                    }
                    if (!isWalkable(posX, posY + (up != 0 ? -step - height : step))) {
                        npc.canMove = false;
                        middleFree = 0;
                    }
                    if (!isWalkable(posX + halfWidth - 1, posY + (up != 0 ? -step - height : step))) {
                        npc.canMove = false;
                        rightFree = 0;
                    }
                    // For vertical moves blockedSide 2 means the left and middle points are clear
                    // and 3 means the right and middle are clear; -1 means neither pair is clear.
                    if (!npc.canMove) {
                        if (leftFree != 0 && middleFree != 0) {
                            npc.blockedSide = 2;
                            break;
                        }
                        if (rightFree != 0 && middleFree != 0) {
                            npc.blockedSide = 3;
                            break;
                        }
                        npc.blockedSide = -1;
                        break;
                    }
                }
                if (npc.canMove) {
                    posY += (short) (up != 0 ? -step : step);
                    movedY += Math.abs(step);
                }
            }
        }
        // The position is set once after both axes, so partial progress made before a block is
        // kept.
        npc.setPosition(posX, posY);
        // For speed 3 NPCs, triggers are checked at the NPC's new position and at the point one
        // reach in front of the player; a hit sets the player flag.
        if (npc.speed == 3 && npc.action != 2) {
            Creature hero = player;
            // Point just in front of the player
            int[] front = new int[2];
            switch (hero.direction) {
                case 0:
                    front[0] = hero.posX;
                    front[1] = hero.posY - hero.reachY;
                    break;
                case 1:
                    front[0] = hero.posX;
                    front[1] = hero.posY + hero.reachY;
                    break;
                case 2:
                    front[0] = hero.posX - hero.reachX;
                    front[1] = hero.posY;
                    break;
                case 3:
                    front[0] = hero.posX + hero.reachX;
                    front[1] = hero.posY;
                    break;
                default:
                    break;
            }
            // For a direction outside 0..3 the front point stays at (0, 0).
            if (checkTriggers(posX, posY) || checkTriggers(front[0], front[1])) {
                player.setFlag(true);
            }
        }
    }

    /**
     * Runs a queued trigger first; otherwise, only while phaseCounter is nonzero, scans the
     * trigger areas for one overlapping a player-sized box at (x, y). Tile coordinates are shifted
     * by 4, so tile (3, 2) covers pixels 48..63 by 32..47. Returns true if a script was run or an
     * area was hit.
     */
    private boolean checkTriggers(int x, int y) {
        if (triggerPending && triggerScript != null) {
            triggerPending = false;
            phaseCounter = 0;
            triggerScript.run(triggerAction);
            return true;
        }
        if (phaseCounter != 0) {
            int size = triggerAreas.size();
            for (int index = 0; index < size; index += 4) {
                int areaX = ((Integer) triggerAreas.elementAt(index + 1)).intValue() << 4;
                int areaY = ((Integer) triggerAreas.elementAt(index + 2)).intValue() << 4;
                if (Util.intersects(x - player.width / 2, y - player.height, player.width, player.height, areaX, areaY, 16, 16)) {
                    String scriptName = (String) triggerAreas.elementAt(index);
                    // The loaded script is cached by name and reloaded only when a different area
                    // is entered or the last load failed.
                    if (!triggerScriptName.equals(scriptName) || triggerScript == null) {
                        triggerScript = SpriteRenderer.loadScript(scriptName, this);
                        triggerScriptName = scriptName;
                    }
                    if (triggerScript != null) {
                        phaseCounter = 0;
                        triggerScript.run((String) triggerAreas.elementAt(index + 3));
                    }
                    // The first matching area wins, even when its script fails to load.
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Per-frame logic; player input is read only in phase 1 while input is enabled, the player is
     * alive and not in actions 3, 4, 7 or 9, not frozen, and no NPC is active.
     */
    public final void update() {
        if (state == 1) {
            switch (phaseCounter) {
                case 1:
                    if (inputEnabled) {
                        if (player.hp > 0 && player.action != 3 && player.action != 7 && player.action != 4 && player.action != 9
                                && !player.frozen && activeNpc == null) {
                            if (keyHooks != null) {
                                // The hooks are scanned from newest to oldest and only the first
                                // held mask is handled in a frame.
                                int index = keyHooks.size() - 1;
                                while (index >= 0) {
                                    int mask = (Integer) keyHooks.elementAt(index);
                                    if ((Input.keyState & mask) == 0) {
                                        index--;
                                        continue;
                                    }
                                    // In repeat mode each pressed key removes just its own hook
                                    // and the hook script ends once all are removed; otherwise any
                                    // match ends the hook and restores the saved input state.
                                    if (this.hookRepeat) {
                                        keyHooks.removeElementAt(index);
                                    } else {
                                        if (this.hookScript != null) {
                                            this.hookScript.done = true;
                                            this.hookScript = null;
                                        }
                                        keyHooks = null;
                                        hookEvent = null;
                                        SpriteRenderer.playSound(145);
                                        inputEnabled = this.restoreInput;
                                    }
                                    break;
                                }
                                if (this.hookRepeat) {
                                    if (keyHooks.size() == 0) {
                                        if (this.hookScript != null) {
                                            this.hookScript.done = true;
                                            this.hookScript = null;
                                        }
                                        keyHooks = null;
                                    }
                                } else if (this.hookScript != null) {
                                    // While a single-key hook waits, any other key shows the
                                    // prompt again, and only when it is not already the newest
                                    // message, so repeated presses do not stack copies.
                                    if (Input.anyKeyPressed()) {
                                        int messageCount;
                                        if ((messageCount = Hud.messages.size()) > 0) {
                                            String lastMessage;
                                            if (!(lastMessage = (String) Hud.messages.elementAt(messageCount - 1))
                                                    .equals("\u8bf7\u6309\u6570\u5b57" + this.hookKeyName + "\u952e")) {
                                                Hud.showMessage("\u8bf7\u6309\u6570\u5b57" + this.hookKeyName + "\u952e", 1000, 500);
                                            }
                                            break;
                                        }
                                        Hud.showMessage("\u8bf7\u6309\u6570\u5b57" + this.hookKeyName + "\u952e", 1000, 500);
                                    }
                                    // A waiting single-key hook consumes the whole frame, so no
                                    // menus or movement run.
                                    break;
                                }
                            }
                            if (!talkMode) {
                                if (Input.isKeyPressed(2048)) {
                                    this.openMenu(1);
                                    break;
                                }
                                if (Input.isKeyPressed(4096)) {
                                    this.openMenu(2);
                                    break;
                                }
                                if (Input.isKeyPressed(256)) {
                                    this.openMenu(0);
                                    break;
                                }
                                if (Input.isKeyPressed(1024)) {
                                    this.openMenu(3);
                                    break;
                                }
                                if (Input.isKeyPressed(4)) {
                                    // This shortcut needs player level 5 or higher.
                                    if (shortcutEnabled && Creature.level >= 5) {
                                        this.interact();
                                    }
                                } else if (Input.isKeyPressed(262144)) {
                                    Hud.closeMenus();
                                    player.setFlag(false);
                                } else if (Input.isKeyPressed(2)) {
                                    Hud.closeMenus();
                                    Hud.menu.show();
                                    player.setFlag(false);
                                } else if (Input.isKeyPressed(524288)) {
                                    player.setFlag(false);
                                    GameState.runEvent("init");
                                } else if (Input.isKeyPressed(16)) {
                                    player.setFlag(false);
                                    Hud.closeMenus();
                                    Hud.menu.showPage(mapMenuName);
                                }
                            }
                            if (Input.isKeyDown(131136)) {
                                if (talkMode) {
                                    this.interact();
                                    break;
                                }
                                // Attacks start only when nothing was interacted with; while
                                // attacking, the combo resumes from the current sprite frame
                                // instead of restarting.
                                if (!this.tryInteract(true) && (attackAllowed && !player.actionLocked)) {
                                    if (player.action == 2) {
                                        // Continue the running combo
                                        player.comboIndex = (byte) player.sprite.getFrame();
                                    } else {
                                        player.comboHits = new short[6];
                                        player.comboIndex = 0;
                                        player.comboCount = 0;
                                    }
                                    player.action = 2;
                                }
                                break;
                            }
                            // The direction branches are tested left, right, up, down, so when
                            // several are held the first one wins.
                            if (Input.isKeyDown(32800)) {
                                player.direction = 2;
                                if (Hud.runMode && player.action != 9) {
                                    player.setAnimation(25);
                                    startRun();
                                } else {
                                    player.action = 1;
                                    player.setAnimation(5);
                                }
                                this.activateTarget();
                                this.tryInteract(false);
                                break;
                            }
                            if (Input.isKeyDown(65664)) {
                                player.direction = 3;
                                if (Hud.runMode && player.action != 9) {
                                    player.setAnimation(27);
                                    startRun();
                                } else {
                                    player.action = 1;
                                    player.setAnimation(7);
                                }
                                this.activateTarget();
                                this.tryInteract(false);
                                break;
                            }
                            if (Input.isKeyDown(8200)) {
                                player.direction = 0;
                                if (Hud.runMode && player.action != 9) {
                                    player.setAnimation(26);
                                    startRun();
                                } else {
                                    player.action = 1;
                                    player.setAnimation(6);
                                }
                                this.activateTarget();
                                this.tryInteract(false);
                                break;
                            }
                            if (Input.isKeyDown(16896)) {
                                player.direction = 1;
                                if (Hud.runMode && player.action != 9) {
                                    player.setAnimation(24);
                                    startRun();
                                } else {
                                    player.action = 1;
                                    player.setAnimation(4);
                                }
                                this.activateTarget();
                                this.tryInteract(false);
                                break;
                            }
                            if (talkMode) {
                                if (Input.anyKeyPressed()) {
                                    this.interact();
                                } else {
                                    player.setFlag(false);
                                }
                                // Clearing keyState makes a held key register only once in talk
                                // mode.
                                Input.keyState = 0;
                                break;
                            }
                            Input.keyState = 0;
                            player.setFlag(false);
                        }
                    }
                    break;
                default:
                    break;
            }
            // The effect fires every interval * 12 + 1 frames, count times; with interval 2 that
            // is every 25 frames.
            if (timedEffectCount > 0 && ++timedEffectTick > timedEffectInterval * 12) {
                timedEffectTick = 0;
                timedEffectCount--;
                applyEffect(1, 2, timedEffectValue);
            }
            if (countdownActive) {
                // Ticks are counted at 12 per second; the display shows whole seconds remaining,
                // e.g. 30 seconds at tick 25 shows 28.
                if (++countdownTick > countdownSeconds * 12) {
                    // Time is up: the player dies
                    countdownActive = false;
                    player.changeHp(-player.maxHp);
                    player.action = 5;
                    playerAlive = false;
                    player.controllable = false;
                    player.deathType = 3;
                    // Returning skips the countdown display on the frame the player dies.
                    return;
                }
                Util.showText(5, "" + (countdownSeconds - countdownTick / 12), Hud.screenWidth - 25, 5, 20, 25, 2000);
            }
        }
    }

    /**
     * The event queue is loaded before events are enabled so that early events find it ready.
     */
    public final void init() {
        (eventQueue = new ScriptEvent()).load("event");
        GameState.eventsEnabled = true;
        loadStage = 2;
        setState(0);
        Hud.reset();
        Hud.setListener(this);
    }

    /**
     * Builds map objects: type 2 spawns a creature chosen at random from the comma-separated ids
     * in data, type 4 an effect, and type 6 an object described by the database row keyed by data.
     * Always returns true.
     */
    public final boolean handleMapObject(int type, int frame, int x, int y, String data, int mode) {
        String[] ids = Util.split(data, ',');
        switch (type) {
            case 2:
                {
                    if (!monsterSpawnEnabled) {
                        return true;
                    }
                    // The spawn is snapped to the tile's bottom-centre: x 37 gives tile 2 and
                    // homeX 40; tileY 2 gives homeY 48.
                    int tileX = x / 16;
                    int tileY = y / 16;
                    Creature creature = new Creature(this);
                    int index = Util.random(ids.length);
                    creature.setType(Integer.parseInt(ids[index]));
                    creature.homeX = (short) ((tileX << 4) + 8);
                    creature.homeY = (short) (tileY + 1 << 4);
                    creature.setPosition(creature.homeX, creature.homeY);
                    creature.direction = (byte) Util.random(4);
                    if (creature.type == 1) {
                        creature.direction = 1;
                        creature.setSprite(SpriteRenderer.getKSprite("/cxdh.sprite", "/cxdh.png"));
                    } else {
                        creature.setAction(0, 0, 0);
                    }
                    creature.spawned = true;
                    addNpc(creature);
                    // Type 5 creatures come in groups: 4 to 7 extra members of the same id, each
                    // placed within 20 pixels of the first and not snapped to tiles.
                    if (creature.type == 5) {
                        // Spawn a group around the first one
                        int count = Util.randomRange(4, 7);
                        for (int n = 0; n < count; n++) {
                            Creature member;
                            (member = new Creature(this)).setType(Integer.parseInt(ids[index]));
                            member.homeX = (short) (creature.homeX + Util.randomRange(-20, 20));
                            member.homeY = (short) (creature.homeY + Util.randomRange(-20, 20));
                            member.setPosition(member.homeX, member.homeY);
                            member.direction = 1;
                            member.spawned = true;
                            addNpc(member);
                        }
                    }
                    break;
                }
            case 4:
                spawnEffect(0, x, y);
                break;
            case 6:
                if (!data.equals("")) {
                    // Fields 1 and 2 of the row are the sprite and image paths.
                    String[] fields = Util.lookup(getObjectDb(), data);
                    Actor obj;
                    (obj = new Actor(this)).setPosition(x, y);
                    obj.boxId = (short) mode;
                    obj.sprite = SpriteRenderer.getKSprite(fields[1], fields[2]);
                    obj.sprite.setFrame(frame);
                    // The mode value becomes boxId; 2 makes the object non-solid with a random
                    // animation delay, and any positive value makes it interactive.
                    if (obj.boxId == 2) {
                        obj.solid = false;
                        obj.animDelay = (byte) Util.random(10);
                    }
                    if (obj.boxId > 0) {
                        obj.interactive = true;
                        obj.interactMode = 1;
                    }
                    obj.speed = 6;
                    loadResource(obj.sprite.resourceId);
                    objectList.addElement(obj);
                    // Marks the object list dirty so it is handled again.
                    objectsChanged = true;
                    break;
                }
                System.out.println("\u5730\u56fe\u6dfb\u52a0OBJ\u7684ID\u9519\u8bef");
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * The object database is opened on first use and kept for later lookups.
     */
    private static Database getObjectDb() {
        if (objectDb == null) {
            objectDb = Util.openDatabase("/gamedb/obj.db");
        }
        return objectDb;
    }
}
