/*
 * Drives a non-player character each tick and paints it. update() dispatches on actionId: 0 is
 * idle and runs patrol timing, 1 is a chase step, 10 plays a timed wait animation, 30 walks a
 * parsed route through routeLogic(), and 40 slides the NPC without collision calls. Scripts start
 * these modes through onAction(), setRoute() and setWait(), and a held script is paused until the
 * route ends. paint() layers blinking, an effect sprite, the overlay and a look sprite or shadow.
 * After each normal tick the follower chain is steered from the head NPC down.
 */
package unnamed;

import java.util.Vector;

/**
 * Non-player character with routes, patrols, effects and follow chains.
 */
public class Npc extends Actor implements ActionListener {
    public boolean flying = false;

    public DataStream script;

    public String scriptPath = "";

    /** Script that is released when the current route finishes */
    private DataStream routeScript;

    /** When set, the NPC turns to face the way it walks; otherwise it walks backwards */
    private boolean keepFacing = true;

    /**
     * Two-character route steps, a direction letter then a digit tile count; null once a route has
     * finished.
     */
    private String[] routeSteps;
    /**
     * Index of the route step being walked; stored as a byte, like the patrol index.
     */
    private byte routeIndex;
    /**
     * 1 means the next step must be parsed in routeLogic(), and 2 means the NPC is walking toward
     * offsetX/offsetY.
     */
    private byte routeState;
    /**
     * Facing restored when the route runs out; patrol walking also overwrites it with the current
     * facing.
     */
    private byte savedDirection;
    /**
     * Facing chosen when a step was parsed, reapplied every tick while that step is walked.
     */
    private byte lastDirection;

    /**
     * A stance of 2 shifts every standing and walking action by 9, selecting the alternate set of
     * sequences.
     */
    public byte stance = 0;
    public short spawnX;
    public short spawnY;
    /** When patrol is enabled, the NPC routes in between points */
    public boolean patrolling;
    /**
     * Holds two elements per patrol point: the route string at index 2i and a byte[] of candidate
     * next point indices at 2i+1.
     */
    public Vector patrolRoute;
    /**
     * One delay per patrol point; the magnitude is the wait in ticks, and a negative value lets
     * the leg be walked back in reverse.
     */
    public byte[] patrolDelays;
    /** Ticks until the next patrol leg starts */
    private byte patrolTimer;
    /** The current point this NPC patrols to */
    private byte patrolIndex;
    /** Set when the current patrol leg is walked in reverse */
    private boolean forward = true;

    private Sprite lookSprite;
    private byte lookFrame;
    /**
     * Height above the feet where the look sprite or shadow is drawn; 0 means it is recomputed
     * from the animation box on the next paint.
     */
    public short yOffset = 0;

    /**
     * Wait-mode state used while actionId is 10: the action to play, loops done and required, idle
     * ticks between rounds, and the tick counter.
     */
    public byte waitAction;
    public byte waitRepeat;
    public byte waitRepeatMax;
    public byte waitFrames;
    public byte waitCounter;
    private boolean waitDone;
    /**
     * Extra loops to let pass before counting repeats; a value of 1 also forces looping handling
     * of a one-shot action.
     */
    public byte waitLoops;
    /**
     * Action to switch to once a one-shot wait finishes; -1 instead freezes the last frame.
     */
    public byte resumeAction = -1;

    /** Blinking: the NPC is drawn every other frame until the count passes the limit */
    public boolean flashing;
    /**
     * Counts painted frames while blinking; odd counts skip the draw.
     */
    public byte flashCount;
    public byte flashLimit = 10;
    /** Keeps the NPC hidden once blinking has run past the limit */
    public boolean hideAfterFlash;

    /** Set while the NPC steps toward its target and turns to face it */
    public boolean chasing;

    public Sprite altSprite;

    public Sprite shadow;

    public boolean ignoreCollision;

    /** The sprite painted over this NPC */
    public Sprite overlay;

    /**
     * Next NPC in a follow chain; it is steered toward a slot by updateFollower() each tick.
     */
    public Npc follower;

    /** Effect sprite drawn in place of this NPC while it plays */
    public Sprite effectSprite;
    private boolean hideOnEnd;
    private boolean closeOnEnd;

    /**
     * Kept on the follower: it counts ticks spent out of range of its leader and gates when
     * chasing starts.
     */
    private short followTimer;

    /** blockedSide records which side stopped the last move in GameWorld.moveNpc */
    public byte blockedSide;
    public Sprite flashTarget;

    /**
     * The 8-pixel hit box also sets how far a route or chase step moves per tick.
     */
    public Npc(GameWorld owner) {
        super(owner);
        this.speed = 1;
        this.hitBoxWidth = 8;
        this.hitBoxHeight = 8;
    }

    /**
     * Sets the sprite to paint above this NPC and starts its last sequence.
     */
    public final void setLookSprite(Sprite lookSprite) {
        // yOffset is reset so the next paint recomputes it from the animation box height.
        this.lookSprite = lookSprite;
        this.yOffset = 0;
        if (this.lookSprite != null) {
            // The last sequence is played first; once it ends, paint() switches to the sequence
            // stored by setLookAction().
            this.lookSprite.setSequence(this.lookSprite.getSequenceCount() - 1);
        }
    }

    /**
     * Sets the sequence the look sprite switches to once its current one ends.
     */
    public final void setLookAction(int sequence) {
        if (this.lookSprite != null) {
            // Only stored here; it takes effect when the look sprite reaches its last frame.
            this.lookFrame = (byte) sequence;
        } else {
            MainCanvas.showMessage("setLookAction wrong: null");
        }
    }

    @Override
    public void paint(int x, int y) {
        // Blinking skips every odd paint; once the count passes flashLimit the NPC either stays
        // hidden for good or stops blinking. With a limit of 10, counts 1 to 11 alternate, then at
        // 11 blinking ends and the count becomes 12, which is drawn.
        if (flashing) {
            if (flashCount > flashLimit) {
                if (hideAfterFlash) {
                    // Returns before the count increments, so a hidden NPC stays hidden until
                    // hideAfterFlash or flashing is changed.
                    return;
                } else {
                    flashing = false;
                }
            }
            flashCount++;
            if (flashCount % 2 == 1) {
                return;
            }
        }

        // A playing effect replaces the NPC's own sprite, overlay, look sprite and shadow
        // entirely.
        if (effectSprite != null) {
            effectSprite.drawAt(x, y);
            return;
        }

        super.paint(x, y);

        if (overlay != null) {
            overlay.tick();
            overlay.drawAt(x, y);
        }

        // Computed lazily on the first paint with an animation, since the box height is known only
        // then.
        if (animation != null && yOffset == 0) {
            yOffset = (short) animation.getBoxHeight();
        }
        // The look sprite is drawn yOffset above the feet; the shadow below is only drawn when
        // there is no look sprite.
        if (lookSprite != null) {
            this.lookSprite.tick();
            if (this.mirrored) {
                int lift = 0;
                // At speed 3 with a flying player the look sprite is lifted 26 pixels further.
                if (this.speed == 3 && GameWorld.player.flying) {
                    lift = -26;
                }
                this.lookSprite.draw(x, y - this.yOffset + lift, this.pendingAction, null);
            } else {
                this.lookSprite.draw(x, y - this.yOffset, y, null);
            }
            // Once the current sequence ends, it switches to lookFrame, which stays looping from
            // then on.
            if (this.lookSprite.isLastFrame()) {
                this.lookSprite.setSequence(this.lookFrame);
            }
        } else if (this.actionId == 0 && GameWorld.pendingNpc != this
                && this.shadow != null) {
            this.shadow.tick();
            this.shadow.draw(x, y - this.yOffset - 5, y,
                    null);
        }
    }

    @Override
    public void update() {
        // While an effect plays, the rest of update() is skipped, including movement and follower
        // steering.
        if (effectSprite != null) {
            effectSprite.tick();
            if (effectSprite.isLoopFinished()) {
                // Resumes the script that was waiting on this effect and clears the world's
                // reference to it.
                if (closeOnEnd) {
                    if (GameWorld.activeScript != null) {
                        GameWorld.activeScript.running = true;
                        GameWorld.activeScript = null;
                    }
                }
                if (hideOnEnd) {
                    // Hides the NPC after the effect; startEffect() made it visible for the
                    // duration.
                    movable = false;
                }
                effectSprite = null;
            }
            return;
        }

        super.update();
        // actionId selects the mode; values not listed only run the Actor update and follower
        // steering.
        switch (actionId) {
        case 0:
            dead = false;
            // The patrol timer only counts down while idle, because setRouteSteps() switches to
            // mode 30 until the leg ends.
            if (patrolling) {
                this.patrolTimer--;
                if (this.patrolTimer <= 0) {
                    // Picks a random neighbour of the current point; moving to a different point
                    // starts that point's route and clears forward.
                    byte[] nearby = (byte[]) this.patrolRoute.elementAt((this.patrolIndex << 1) + 1);
                    if (nearby.length > 0) {
                        byte next = nearby[Util.randomInt(nearby.length)];
                        if (next != this.patrolIndex) {
                            this.patrolIndex = next;
                            this.setRouteSteps((String) this.patrolRoute
                                    .elementAt(this.patrolIndex << 1), this.direction);
                            this.patrolTimer = (byte) Math.abs(this.patrolDelays[this.patrolIndex]);
                            this.forward = false;
                            break;
                        }
                    }
                    // When the delay is negative and the last leg was walked forward, the same
                    // route is replayed backwards to return to the start.
                    if (this.patrolDelays[this.patrolIndex] < 0 && !this.forward) {
                        String route = (String) this.patrolRoute.elementAt(this.patrolIndex << 1);
                        StringBuffer reversed = new StringBuffer();
                        int length = route.length();
                        // Walks the pairs from the end, flips each direction letter and keeps its
                        // count. For example, "D2R1" becomes "L1U2".
                        for (int i = length - 1; i >= 0; i -= 2) {
                            char step = route.charAt(i - 1);
                            switch (step) {
                            // These are the ASCII codes of D/d, L/l, R/r and U/u; each maps to the
                            // uppercase opposite direction.
                            case 68:
                            case 100: {
                                step = 85;
                                break;
                            }
                            case 76:
                            case 108: {
                                step = 82;
                                break;
                            }
                            case 82:
                            case 114: {
                                step = 76;
                                break;
                            }
                            case 85:
                            case 117: {
                                step = 68;
                                break;
                            }
                            }
                            reversed.append(step);
                            reversed.append(route.charAt(i));
                        }

                        this.setRouteSteps(reversed.toString(), this.direction);
                        this.patrolTimer = (byte) Math.abs(this.patrolDelays[this.patrolIndex]);
                        this.forward = true;
                    } else {
                        // With no usable neighbour and no return leg, the patrol advances to the
                        // next point, wrapping to 0 after the last.
                        this.patrolIndex = (byte) (this.patrolIndex + 1);
                        if (this.patrolIndex >= this.patrolDelays.length) {
                            this.patrolIndex = 0;
                        }

                        this.setRouteSteps((String) this.patrolRoute
                                .elementAt(this.patrolIndex << 1), this.direction);
                        this.patrolTimer = (byte) Math.abs(this.patrolDelays[this.patrolIndex]);
                        this.forward = false;
                    }
                }
            }
            break;
        case 1:
            // Stance 2 selects walking sequences 9 higher, matching setIdle().
            int stanceOffset = 0;
            if (this.stance == 2) {
                stanceOffset = 9;
            }
            GameWorld world = this.owner;
            switch (this.direction) {
            case 0:
                // Moves one hit box in the facing direction through the world, then, if not
                // stopped, also one hit box sideways. For that sideways move, nextAction 2 means
                // left and any other value means right.
                this.setAction(6 + stanceOffset);
                world.moveNpc(this, 0, -this.hitBoxHeight);
                if (!this.dead) {
                    if (this.nextAction != -1) {
                        this.setAction((this.nextAction == 2) ? 5 : 7);
                        world.moveNpc(this, (this.nextAction == 2) ? -this.hitBoxWidth : this.hitBoxWidth, 0);
                    }
                }

                break;
            case 1:
                this.setAction(4 + stanceOffset);
                world.moveNpc(this, 0, this.hitBoxHeight);
                if (!this.dead) {
                    if (this.nextAction != -1) {
                        this.setAction((this.nextAction == 2) ? 5 : 7);
                        world.moveNpc(this, (this.nextAction == 2) ? -this.hitBoxWidth : this.hitBoxWidth, 0);
                    }
                }

                break;
            case 2:
                // Horizontal moves use nextAction 0 for an extra step up; any other value means
                // down.
                this.setAction(5 + stanceOffset);
                world.moveNpc(this, -this.hitBoxWidth, 0);
                if (!this.dead) {
                    if (this.nextAction != -1) {
                        this.setAction((this.nextAction == 0) ? 6 : 4);
                        world.moveNpc(this, 0, (this.nextAction == 0) ? -this.hitBoxHeight : this.hitBoxHeight);
                    }
                }

                break;
            case 3:
                this.setAction(7 + stanceOffset);
                world.moveNpc(this, this.hitBoxWidth, 0);
                if (!this.dead) {
                    if (this.nextAction != -1) {
                        this.setAction((this.nextAction == 0) ? 6 : 4);
                        world.moveNpc(this, 0,
                                (this.nextAction == 0) ? -this.hitBoxHeight : this.hitBoxHeight);
                    }
                }

                break;
            }

            // Re-aims the facing toward the target; while dead is false, steerToward() then
            // returns the NPC to idle mode.
            this.steerToward(this.offsetX, this.offsetY);
            break;
        case 10:
            // After the wait finishes, waitRepeat keeps counting on each tick spent here.
            if (waitDone) {
                if (resumeAction == -1) {
                    // With no resume action, the last frame of the animation and overlay is held.
                    this.animation.setFrame(this.animation.getFrameCount() - 1);
                    if (overlay != null) {
                        overlay.setFrame(overlay.getFrameCount() - 1);
                    }
                } else {
                    this.setAction(resumeAction);
                    this.actionId = 0;
                    resumeAction = -1;
                }
                waitRepeat++;
                break;
            }
            // Action update
            if (waitCounter >= waitFrames) {
                this.setAction(this.waitAction);
                // A one-shot action (no repeats and waitLoops not 1) finishes on its last frame.
                if (this.waitRepeatMax == 0 && waitLoops != 1) {
                    // Non-looping action, end when LastFrame
                    if (this.animation.isLastFrame()) {
                        this.waitDone = true;
                    }
                } else {
                    if (this.animation.isLoopFinished()) {
                        // Each completed loop counts one repeat unless waitLoops is still
                        // consuming extra loops. After waitRepeatMax repeats the NPC stands and
                        // the counter restarts. For example, setWait(2, 20, 8) plays action 8
                        // twice, stands 20 ticks, then repeats.
                        if (waitLoops == 0) {
                            waitRepeat++;
                            if (waitRepeat >= waitRepeatMax) {
                                if (direction == 1) {
                                    this.setAction(0);
                                } else if (direction == 0) {
                                    this.setAction(2);
                                } else if (direction == 2) {
                                    this.setAction(1);
                                } else if (direction == 3) {
                                    this.setAction(3);
                                }
                                this.waitRepeat = 0;
                                waitCounter = 0;
                            }
                        } else {
                            waitLoops--;
                        }
                    }
                }
            } else {
                // Wait idle
                if (waitCounter < 100) {
                    waitCounter++;
                }
            }
            break;
        case 30:
            // Marks the NPC as moving along a scripted route while routeLogic() advances it.
            this.dead = true;
            this.routeLogic();
            break;
        case 40:
            // Slides one hit box per tick by editing the position directly, with no moveNpc() call
            // and so no world collision check.
            this.dead = true;
            switch (direction) {
            case 0:
                this.setAction(6);
                this.posY -= hitBoxHeight;
                break;
            case 1:
                this.setAction(4);
                this.posY += hitBoxHeight;
                break;
            case 2:
                this.setAction(5);
                this.posX -= hitBoxWidth;
                break;
            case 3:
                this.setAction(7);
                this.posX += hitBoxWidth;
                break;
            }

            this.steerToward(this.offsetX, this.offsetY);
            // When steerToward() reaches the target it clears chasing, and the script waiting on
            // this move is resumed and released.
            if (!chasing && GameWorld.activeScript != null) {
                GameWorld.activeScript.running = true;
                GameWorld.activeScript = null;
            }

            break;
        }
        // Runs after every mode so the chain follows even an idle leader.
        this.updateFollower();
    }

    private void routeLogic() {
        // State 1 parses the next step or, when the steps run out, restores facing, idles, and
        // resumes any held script.
        if (routeState == 1) {
            // Check Step/Dir
            if (routeIndex >= routeSteps.length) {
                // Restore direction
                direction = savedDirection;
                this.setIdle(true);
                if (routeScript != null) {
                    routeScript.running = true;
                    // At speed 3, finishing the route also copies the owner's active flag into
                    // GameWorld.locked.
                    if (this.speed == 3) {
                        GameWorld.locked = owner.active;
                    }
                }
                routeSteps = null;
            } else {
                char dir = routeSteps[routeIndex].charAt(0);
                char count = routeSteps[routeIndex].charAt(1);
                // Subtracts '0' to get the digit. Later steps with the exact same letter are
                // merged into one move, so "R2R3" becomes a single 5-tile move. "R2r3" is not
                // merged, since the letters differ in case.
                int tiles = count - 48;
                if (tiles >= 0 && tiles <= 9) {
                    int next = routeIndex + 1;
                    while (next < routeSteps.length) {
                        if (routeSteps[next].charAt(0) != dir) {
                            break;
                        }
                        tiles += routeSteps[next].charAt(1) - 48;
                        routeIndex++;
                        next++;
                    }
                    switch (dir) {
                    case 'D':
                    case 'd': {
                        // A zero count only turns the NPC that way (when keepFacing is set) and
                        // moves on without walking.
                        if (tiles == 0) {
                            if (keepFacing) {
                                setAction(0);
                            }
                            routeIndex++;
                        } else {
                            // With keepFacing the NPC turns to the walking direction; otherwise it
                            // plays the opposite walking sequence and keeps its facing.
                            if (keepFacing) {
                                setAction(4);
                                direction = 1;
                            } else {
                                setAction(6);
                            }
                            // Tiles are 16 pixels, so 3 tiles sets a target 48 pixels below.
                            this.setTarget(posX, posY + (tiles << 4));
                            routeState = 2;
                        }
                        break;
                    }
                    case 'L':
                    case 'l': {
                        if (tiles == 0) {
                            if (keepFacing) {
                                setAction(1);
                            }
                            routeIndex++;
                        } else {
                            if (keepFacing) {
                                setAction(5);
                                direction = 2;
                            } else {
                                setAction(7);
                            }
                            this.setTarget(posX - (tiles << 4), posY);
                            routeState = 2;
                        }
                        break;
                    }
                    case 'R':
                    case 'r': {
                        if (tiles == 0) {
                            if (keepFacing) {
                                setAction(3);
                            }
                            routeIndex++;
                        } else {
                            if (keepFacing) {
                                setAction(7);
                                direction = 3;
                            } else {
                                setAction(5);
                            }
                            this.setTarget(posX + (tiles << 4), posY);
                            routeState = 2;
                        }
                        break;
                    }
                    case 'U':
                    case 'u': {
                        if (tiles == 0) {
                            if (keepFacing) {
                                setAction(2);
                            }
                            routeIndex++;
                        } else {
                            if (keepFacing) {
                                setAction(6);
                                direction = 0;
                            } else {
                                setAction(4);
                            }

                            this.setTarget(posX, posY - (tiles << 4));
                            routeState = 2;
                        }
                        break;
                    }
                    default: {
                        MainCanvas.showMessage("routeLogic dir wrong:"
                                + routeSteps[routeIndex]);
                        break;
                    }
                    }

                    // Stored so state 2 can keep the facing chosen here on every tick of the step.
                    lastDirection = direction;
                } else {
                    // A count outside 0 to 9 leaves routeIndex and routeState unchanged, so the
                    // same step is reported on every tick.
                    MainCanvas.showMessage("routeLogic step wrong:"
                            + routeSteps[routeIndex]);
                }
            }
        } else if (routeState == 2) {
            // State 2 moves up to one hit box per axis per tick and clamps to the target. For
            // example, x 0 toward 40 with width 12 goes 12, 24, 36, 40.
            direction = lastDirection;
            // Remember the position before the move below so a blocked step can be undone
            short ox = this.posX;
            short oy = this.posY;
            if (this.posX < this.offsetX) {
                this.posX = (short) Math.min(this.posX + hitBoxWidth, offsetX);
            } else if (this.posX > this.offsetX) {
                this.posX = (short) Math.max(this.posX - hitBoxWidth, offsetX);
            }

            if (this.posY < this.offsetY) {
                this.posY = (short) Math.min(offsetY, this.posY + hitBoxHeight);
            } else if (this.posY > this.offsetY) {
                this.posY = (short) Math.max(offsetY, this.posY - hitBoxHeight);
            }

            if (this.patrolling) {
                boolean block = false;
                // If the player is engaging this NPC, it turns to face the player (^1 flips
                // up/down and left/right) and holds still.
                if (GameWorld.pendingNpc == this) {
                    direction = (byte) (owner.player.direction ^ 1);
                    block = true;
                }
                // A patrolling NPC waits in place rather than walking into a player on foot; the
                // step is undone and retried next tick.
                if (!owner.player.flying
                        && GameWorld.spritesOverlap(this, owner.player)) {
                    block = true;
                } else {
                    // Remember the facing and show the walking animation
                    savedDirection = direction;
                    if (direction == 1) {
                        this.setAction(4);
                    } else if (direction == 0) {
                        this.setAction(6);
                    } else if (direction == 2) {
                        this.setAction(5);
                    } else if (direction == 3) {
                        this.setAction(7);
                    }
                }
                if (block) {
                    // Blocked: undo the step and show the standing animation
                    this.posX = ox;
                    this.posY = oy;
                    if (direction == 1) {
                        this.setAction(0);
                    } else if (direction == 0) {
                        this.setAction(2);
                    } else if (direction == 2) {
                        this.setAction(1);
                    } else if (direction == 3) {
                        this.setAction(3);
                    }
                }
            }

            // Arriving exactly on the target ends the step; the clamping above guarantees an exact
            // match.
            if (this.posX == offsetX && this.posY == offsetY) {
                routeIndex++;
                routeState = 1;
            }
        }
    }

    public final void setTarget(int x, int y) {
        this.offsetX = (short) x;
        this.offsetY = (short) y;
    }

    /**
     * Handles requests from plot scripts.
     */
    public final void onAction(DataStream script, String cmd) {
        if (cmd.equals("addToMap")) {
            GameWorld.addNpc(this);
            return;
        }
        if (cmd.equals("initKSpriteX")) {
            // The sprite name is popped before the second string, and getKSprite() receives them
            // in the reverse order.
            String name = script.popString();
            this.animation = SpriteRenderer.getKSprite(script.popString(),
                    name);
            SpriteRenderer.preloadSprite(name);
            return;
        }
        if (cmd.equals("faceToPlayer")) {
            this.direction = 1;
            this.setAction(0);
            return;
        }
        if (cmd.equals("backToPlayer")) {
            this.direction = 0;
            this.setAction(2);
            return;
        }
        if (cmd.equals("setAction")) {
            this.setAction(script.popInt());
            return;
        }
        if (cmd.equals("getId")) {
            script.setResultInt(this.frameIndex);
            return;
        }
        if (cmd.equals("setRoute")) {
            // Arguments are popped as end direction, keep-facing flag, hold flag, then route
            // string.
            int endDirection = script.popInt();
            this.keepFacing = script.popBoolean();
            boolean holdScript = script.popBoolean();
            this.setRoute(script.popString(), endDirection,
                    this.keepFacing, holdScript, script);
            return;
        }
        if (cmd.equals("moveTo")) {
            return;
        }
        if (cmd.equals("setSpeed")) {
            // The hit box doubles as the per-tick step size; height is popped before width.
            this.hitBoxHeight = (byte) script.popInt();
            this.hitBoxWidth = (byte) script.popInt();
            return;
        }
    }

    public final void setRoute(String data, int targetDirection, boolean keepDir, boolean holdScript, DataStream script) {
        setRouteSteps(data, targetDirection);
        this.keepFacing = keepDir;
        // A held script is paused here and set running again by routeLogic() when the route ends.
        if (holdScript) {
            this.routeScript = script;
            this.routeScript.running = false;
        } else {
            this.routeScript = null;
        }
    }

    /**
     * Each call appends one patrol point; the first call also sets the initial wait from that
     * point's delay.
     */
    public final void addPatrolPoint(String route, int delay, byte[] nearby) {
        if (patrolRoute == null) {
            this.patrolRoute = new Vector();
            this.patrolDelays = new byte[0];
            patrolTimer = (byte) Math.abs(delay);
        }
        patrolling = true;
        this.patrolRoute.addElement(route);
        this.patrolRoute.addElement(nearby);

        // Grows the delay array by one, keeping it at half the route vector's size so indices line
        // up with the pairs.
        byte[] oldDelays = this.patrolDelays;
        this.patrolDelays = new byte[this.patrolRoute.size() / 2];
        System.arraycopy(oldDelays, 0, this.patrolDelays, 0, oldDelays.length);
        this.patrolDelays[this.patrolDelays.length - 1] = (byte) delay;
    }

    private void setRouteSteps(String data, int endDirection) {
        int length = data.length();
        // Odd-length data is rejected with a message, and the current route and mode are left
        // unchanged.
        if (length % 2 == 0) {
            // Split every two characters into a step
            this.routeSteps = new String[length / 2];
            int i = 0;
            while (i < this.routeSteps.length) {
                this.routeSteps[i] = data.substring(i << 1, (i << 1)
                        + 2);
                i++;
            }

            this.routeIndex = 0;
            this.routeState = 1;
            // An end direction of -1 keeps the facing the NPC has when the route starts.
            if (endDirection == -1) {
                savedDirection = direction;
            } else {
                savedDirection = (byte) endDirection;
            }

            // Mode 30 makes update() call routeLogic() each tick until the route ends.
            this.actionId = 30;
        } else {
            MainCanvas.showMessage("setRoute wrong:" + data);
        }

    }

    /**
     * While chasing, turns toward (x, y) and stops chasing once within half the
     * sprite size of it.
     */
    private void steerToward(int x, int y) {
        if (chasing) {
            // Horizontal distance is checked first, with a dead zone of half the box. For example,
            // with boxWidth 16, a target 8 or more pixels to the right makes the NPC face right.
            if (this.posX - x <= -(this.boxWidth / 2)) {
                direction = 3;
            } else if (this.posX - x > this.boxWidth / 2) {
                direction = 2;
            } else if (this.posY - y <= -(this.boxHeight / 2)) {
                direction = 1;
            } else if (this.posY - y > this.boxHeight / 2) {
                direction = 0;
            } else {
                chasing = false;
                this.setIdle(true);
            }

            // While dead is false, the NPC is returned to idle mode after every call, even while
            // chasing continues.
            if (!dead) {
                this.setIdle(true);
            }
        }
    }

    public final void setIdle(boolean ignoreActionCheck) {
        // Without the flag, only a chasing NPC (mode 1) is stopped; with it, any mode is replaced
        // by idle and the standing pose for the facing.
        if (actionId == 1 || ignoreActionCheck) {
            this.actionId = 0;
            byte stanceOffset = 0;
            if (this.stance == 2) {
                stanceOffset = 9;
            }
            if (direction == 1) {
                setAction(0 + stanceOffset);
            } else if (direction == 0) {
                setAction(2 + stanceOffset);
            } else if (this.direction == 2) {
                setAction(1 + stanceOffset);
            } else if (this.direction == 3) {
                setAction(3 + stanceOffset);
            }
        }
    }

    /** Shows or hides the NPC: a hidden one (movable false) is neither updated nor collided with. */
    public final void setVisible(boolean show) {
        movable = show;
    }

    public final void setHitBox(int width, int height) {
        hitBoxWidth = ((byte) width);
        hitBoxHeight = ((byte) height);
    }

    public final void setWait(int repeats, int delay, int action) {
        this.waitRepeatMax = (byte) repeats;
        this.waitFrames = (byte) delay;
        this.waitAction = (byte) action;
        this.waitRepeat = 0;
        waitCounter = waitFrames;
        waitDone = false;
        waitLoops = 0;
        resumeAction = -1;
        this.setAction(waitAction);
        this.actionId = 10;
    }

    public final void setShadow(Sprite spr) {
        // A shadow is set only when none exists yet, or when clearing it with null; it cannot be
        // replaced by another sprite directly.
        if (this.shadow == null || spr == null) {
            this.shadow = spr;
        }
    }

    public void setAction(int action) {
        // Out-of-range sequence numbers are ignored; the overlay is switched to the same sequence
        // to stay in step.
        if (action >= this.animation.getSequenceCount()) {
            return;
        }
        this.animation.setSequence(action);
        if (this.overlay != null) {
            this.overlay.setSequence(action);
        }
    }

    private void updateFollower() {
        if (follower != null) {
            boolean behind = false;
            int dir = 0;
            // Tests the follower's 20x20 box against a region around this NPC, widened 12 pixels
            // on each side and 10 above and below.
            if (Util.intersects(
                    this.posX - (boxWidth / 2) - 12,
                    this.posY - this.boxHeight - 10,
                    boxWidth + 24, boxHeight + 20,
                    follower.posX - (follower.boxWidth / 2),
                    follower.posY - (follower.boxHeight / 2) - 10, 20, 20)) {
                // In range, a running timer keeps counting and wraps to 0 at 12. After a chase it
                // starts from 8, so it resets after four ticks back in range.
                if (follower.followTimer > 0) {
                    follower.followTimer++;
                    if (follower.followTimer >= 12) {
                        follower.followTimer = 0;
                    }
                }
            } else {
                behind = true;
            }

            // Out of range, the timer must pass 8 before chasing starts; it is then clamped at 8,
            // so the follower is re-aimed on every further tick out of range.
            if (behind) {
                follower.followTimer++;
                if (follower.followTimer > 8) {
                    follower.followTimer = 8;
                    if (follower.posX - this.posX <= -(follower.boxWidth / 2)) {
                        follower.setAction(7);
                        dir = 2;
                    } else if (follower.posX - this.posX > (follower.boxWidth / 2)) {
                        follower.setAction(5);
                        dir = 3;
                    } else if (follower.posY - this.posY <= -(follower.boxHeight / 2)) {
                        follower.setAction(4);
                        dir = 0;
                    } else if (follower.posY - this.posY > (follower.boxHeight / 2)) {
                        follower.setAction(6);
                        dir = 1;
                    }

                    // The follower faces the opposite of dir, toward its leader, and chases to the
                    // slotPositions entry for dir in mode 1.
                    follower.direction = (byte) (dir ^ 1);
                    follower.chasing = true;
                    follower.actionId = 1;
                    follower.setTarget(GameWorld.slotPositions[dir][0], GameWorld.slotPositions[dir][1]);
                }
            }

            // Recurses so every NPC in the chain steers its own follower.
            follower.updateFollower();
        }
    }

    public final void startEffect(boolean hide, int seq, boolean close) {
        // Always loads the same effect sprite, and makes the NPC visible while it plays.
        this.effectSprite = SpriteRenderer.getKSprite("npcxs", "npcxs");
        this.effectSprite.setSequence(seq);
        this.movable = true;
        this.hideOnEnd = hide;
        this.closeOnEnd = close;
    }
}
