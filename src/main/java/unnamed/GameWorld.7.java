package unnamed;
import java.util.Vector;

public final class GameWorld extends Component implements ActionListener {
    public static int frameCounter;
    public static TileMap camera;
    private static byte cameraSpeed = 10;
    private static byte phase;
    private static short arrowX;
    private static Actor[] effectSprites;
    public static Enemy player;
    public static Vector npcList = new Vector();
    private static Vector buildingList = new Vector();
    private static Vector actors = new Vector();
    private static Vector effects2 = new Vector();
    private static Vector effectList = new Vector();
    private static Vector actorList = new Vector();
    private static Vector animations = new Vector();
    private static Vector pendingList = null;
    private static byte loadState = 0;
    private static DataStream activeScript = null;
    private static DataStream activeDialog = null;
    public static boolean inputLocked = false;
    private static Vector messages = new Vector();
    private static short[] blockedBounds = null;
    private static short[] animFrames = new short[]{18};
    private static boolean autoRun = true;
    private static boolean autoSaveOn = true;
    private static boolean canFly = false;
    private static boolean exitRequested = false;
    private boolean closeAtEnd;
    private String keyLabel;
    private static Vector actionLog = new Vector();
    public static Skill activeSkill;
    private static Actor focusMonster;
    public static Npc audioPlayer;
    private static String extraText = "";
    private static boolean canFight = true;
    private static boolean canJump = true;
    private static boolean needRefresh = false;
    private static DataStream eventStream = null;
    private static Vector continuanceList = null;
    public static Vector keyItems = new Vector();
    private static Vector bossSprites = new Vector();
    private static short stateCode = 0;
    private static short lastItemIndex = -1;
    private static boolean gameOver = false;
    private short bossMoney;
    private byte[] bossPhysicLevels;
    private byte[] bossWeaponLevels;
    private byte[] bossRecoveryLevels;
    private short[] bossPhysicKeys;
    private short[] bossWeaponIds;
    private short[] bossRecoveryIds;
    private int turnCount = 0;
    private static Vector questList = null;
    private byte actionState;
    private static boolean flashing = false;
    private static Skill combatPanel = null;
    private static byte skipCount = 0;
    private boolean hasCompanion = false;
    private boolean bannerActive = false;
    private byte bannerTimer = 0;
    private boolean bagOpen;
    public static GameEvent[] pickups = new GameEvent[4];
    private static Enemy bossAi = null;
    private static byte cursor = 0;
    private short arrowTimer = 0;
    private static short blackScreenTimer = 0;


    private static void updateActorCollisions() {
        int size;
        // The list is walked from the end so removals by index do not skip elements.
        for (int idx = (size = actorList.size()) - 1; idx >= 0; idx--) {
            Actor actor;
            if ((actor = (Actor) actorList.elementAt(idx)) != null) {
                if (actor.typeId == 1) {
                    if (inputLocked) {
                        short[] box = actor.animation.getBoxAt(0);
                        // The player's box is centred on posX and rises from posY, which is the
                        // feet.
                        if (Util.intersects(actor.posX + box[0], actor.posY + box[1], box[2], box[3], GameWorld.player.posX - GameWorld.player.width / 2, GameWorld.player.posY - GameWorld.player.height, GameWorld.player.width, GameWorld.player.height)) {
                            // Only sequence 1 of the actor's animation hurts the player. Touching
                            // it still switches the actor to action 1.
                            if (actor.animation.getSequence() == 1 && GameWorld.player.canBeHit) {
                                GameWorld.player.changeHp(-30);
                                GameWorld.player.showFloatText(-30, false);
                                GameWorld.player.idleTimer = 12;
                                if (GameWorld.player.hp <= 0) GameWorld.player.actionId = 5;
                            }
                            actor.setAction(1);
                        } else if (actor.animation.isLastFrame()) actor.setAction(0);
                    }
                } else if (actor.typeId == 2) {
                    // Once lifeTimer counts down to 0 the actor becomes movable again.
                    if (actor.lifeTimer > 0) {
                        actor.lifeTimer--;
                        if (actor.lifeTimer <= 0) actor.movable = true;
                    }
                } else if (actor.typeId == 3 && inputLocked) {
                    short[] box = actor.animation.getBoxAt(0);
                    if (Util.intersects(actor.posX + box[0], actor.posY + box[1], box[2], box[3], GameWorld.player.posX - GameWorld.player.width / 2, GameWorld.player.posY - GameWorld.player.height, GameWorld.player.width, GameWorld.player.height) && GameWorld.player.canBeHit) {
                        GameWorld.player.changeHp(-20);
                        GameWorld.player.showFloatText(-20, false);
                        GameWorld.player.idleTimer = 8;
                        // canBeHit is cleared so this actor cannot hit again on the following
                        // frames.
                        GameWorld.player.canBeHit = false;
                        GameWorld.player.attacking = false;
                        GameWorld.player.attackDamage = new short[]{(short) 4, (short) 3, (short) 2, (short) 0, (short) 0, (short) 0};
                        // The player is flipped to the opposite direction of the same axis pair.
                        GameWorld.player.direction = (byte) (GameWorld.player.direction ^ 1);
                        Npc hitActor = GameWorld.player;
                        int hurtAction = 4;
                        Enemy hitEnemy = (Enemy) hitActor;
                        hitActor.actionId = (byte) hurtAction;
                    }
                }
            }
        }
    }

    private void updateBuildings() {
        int size;
        for (int idx = (size = buildingList.size()) - 1; idx >= 0; idx--) {
            BlinkingSprite building;
            if ((building = (BlinkingSprite) buildingList.elementAt(idx)) != null) {
                if (building.ticks == BlinkingSprite.MODE_SHOW) {
                    if (!building.triggered) {
                        // The sprite is only triggered while not blocked and while touching the
                        // player's aux sprite.
                        if (!isSpriteBlocking((Actor) building)) {
                            if (Util.spritesCollide(player.auxSprite, building.animation, 0, 1)) {
                                building.blinkCounter = 10;
                                building.triggered = true;
                                spawnHitSprite(0, 0, building, 1);
                                building.setAction(1);
                            }
                        }
                    } else if (building.animation.getFrameCount() > 1) {
                        if (building.animation.isFinished()) {
                            removeSlot(building);
                            DataStream script;
                            // The sprite's text names a script to run after removal. A null or
                            // empty text runs nothing.
                            if (building.text != null && !building.text.equals(""))
                                if ((script = SpriteRenderer.loadScript(building.text, this)) != null) {
                                    loadState = 0;
                                    script.goTo("main");
                                }
                        }
                    } else if (building.blinkCounter <= 0) {
                        removeSlot(building);
                        DataStream script;
                        if (building.text != null && !building.text.equals(""))
                            if ((script = SpriteRenderer.loadScript(building.text, this)) != null) {
                                loadState = 0;
                                script.goTo("main");
                            }
                    }
                } else if (building.ticks == BlinkingSprite.MODE_BLINK) {
                    // A drop only happens once, for sprites with no target, guarded by triggered.
                    if (building.targetId == -1 && !building.triggered) {
                        building.triggered = true;
                        int count = 0;
                        for (int k = 0; k < 4; k++) spawnParticle((byte) 4, 0, building);

                        // each drop table entry is rolled against a per-mille chance
                        for (int j = 0; j < bossPhysicLevels.length; j++) {
                            int rnd;
                            if ((rnd = Util.randomInt(1000)) < bossPhysicKeys[j])
                                spawnParticle((byte) 2, bossPhysicLevels[j], building);
                        }

                        for (int j = 0; j < bossWeaponLevels.length; j++) {
                            int rnd;
                            if ((rnd = Util.randomInt(1000)) < bossWeaponIds[j])
                                spawnParticle((byte) 0, bossWeaponLevels[j], building);
                        }

                        for (int j = 0; j < bossRecoveryLevels.length; j++) {
                            int rnd;
                            if ((rnd = Util.randomInt(1000)) < bossRecoveryIds[j]) {
                                spawnParticle((byte) 1, bossRecoveryLevels[j], building);
                            }
                        }
                    }
                } else if (building.ticks == BlinkingSprite.MODE_HIDE) {
                    // The step is clamped to the remaining distance so the sprite lands exactly on
                    // the target and never overshoots.
                    int moveX = Math.min(building.stepX, Math.abs(building.posX - building.targetX));
                    int moveY = Math.min(building.stepY, Math.abs(building.posY - building.targetY));
                    if (building.posX < building.targetX) building.posX += moveX;
                    else if (building.posX > building.targetX) building.posX -= moveX;
                    if (building.posY < building.targetY) building.posY += moveY;
                    else if (building.posY > building.targetY) building.posY -= moveY;
                    // Arriving at the target completes any waiting dialog and returns the sprite
                    // to state 0.
                    if (building.posX == building.targetX && building.posY == building.targetY) {
                        if (GameWorld.activeDialog != null) {
                            DataStream dialog = GameWorld.activeDialog;
                            boolean finished = true;
                            DataStream dialogCopy = dialog;
                            dialog.done = finished;
                            GameWorld.activeDialog = null;
                        }
                        building.ticks = 0;
                    }
                } else if (building.ticks == 0) {
                    if (building.triggered) {
                        // Frame 2 of the animation releases the waiting script. Removal follows on
                        // the last frame.
                        if (building.animation.getFrame() == 2) {
                            DataStream script = GameWorld.activeScript;
                            boolean finished = true;
                            DataStream scriptCopy = script;
                            script.done = finished;
                            GameWorld.activeScript = null;
                        }
                        if (building.animation.isLastFrame()) {
                            removeSlot(building);
                        }
                    }
                } else if (building.ticks == BlinkingSprite.MODE_LAST) {
                    int spriteWidth = building.animation.getWidth();
                    if (building.direction == 0) {
                        building.posX += building.stepX;
                        // Drifting sprites wrap. Past the far edge they reappear 100 to 500 pixels
                        // outside the opposite edge.
                        if (building.posX > camera.widthPx + spriteWidth)
                            building.posX = (short) Util.randomRange(-500, -100);
                    } else if (building.direction == 1) {
                        building.posX -= building.stepX;
                        if (building.posX < -spriteWidth)
                            building.posX = (short) (camera.widthPx + Util.randomRange(100, 500));
                    }
                }
            }
        }
    }

    private void spawnParticle(byte kind, int value, Actor source) {
        short originX = source.posX;
        short originY = source.posY;
        short spawnX = originX;
        int itemValue = value;
        byte kindCopy = kind;
        GameEvent particle;
        (particle = GameEvent.create(kind, itemValue, 0)).setPosition(spawnX, originY - 12);
        particle.targetX = (short) (spawnX + Util.randomRange(-20, 20));
        particle.targetY = (short) (originY + Util.randomRange(16, 32));
        particle.launched = true;
        particle.zOrder = 2;
        addSprite(particle);
    }

    private void updateNpcs() {
        int size = npcList.size();
        turnCount++;
        for (int idx = size - 1; idx >= 0; idx--) {
            Npc npc;
            if ((npc = (Npc) npcList.elementAt(idx)) != null && !isSpriteBlocking((Actor) npc)) {
                int itemCount = keyItems.size();
                for (int itemIdx = 0; itemIdx < itemCount; itemIdx++) {
                    // Key item checks only run on every tenth call, counted by turnCount.
                    if (turnCount % 10 == 0) {
                        Scene item = (Scene) keyItems.elementAt(itemIdx);
                        if (npc.typeId == item.targetFrame) {
                            if (npc.sprite == null) {
                                npc.setSprite(SpriteRenderer.getKSprite("/taohao.sprite", "/taohao.png"));
                            }
                            // An empty label selects sequence 1 and any other label selects
                            // sequence 0. Only the first matching item is used.
                            if (item.label.equals("")) {
                                npc.sprite.setSequence(1);
                                break;
                            }
                            npc.sprite.setSequence(0);
                            break;
                        }
                    }
                }
                // A removable NPC is dropped once its dead time exceeds maxDead.
                if (npc.removable && npc.deadTimer > npc.maxDead) {
                    npcList.removeElementAt(idx);
                }
            }
        }
    }

    private static void moveAnimations() {
        int size;
        for (int idx = (size = animations.size()) - 1; idx >= 0; idx--) {
            GameEvent anim;
            // A target of 0 on either axis means the animation has no destination and is not
            // moved.
            if ((anim = (GameEvent) animations.elementAt(idx)).targetX != 0 && anim.targetY != 0) {
                if (anim.posX != anim.targetX || anim.posY != anim.targetY) {
                    // move half the remaining distance, or the rest once it gets short
                    int dx = (anim.targetX - anim.posX) / 2;
                    int dy = (anim.targetY - anim.posY) / 2;
                    if (dx < 2) dx = anim.targetX - anim.posX;
                    if (dy < 2) dy = anim.targetY - anim.posY;
                    if (isWalkableTile(anim.posX + dx, anim.posY + dy) && canMoveTo(anim.posX + dx, anim.posY + dy, 8, 8, 4))
                        anim.setPosition(anim.posX + dx, anim.posY + dy);
                    else {
                        anim.targetX = anim.posX;
                        anim.targetY = anim.posY;
                    }
                }
            }
        }
    }

    private void updateEnemyAi(Enemy enemy, Enemy target) {
        // A stunned enemy does nothing this tick.
        if (enemy.stunTimer > 0) return;
        if (enemy.actionId == 0 || enemy.actionId == 1) {
            // When the player is dead or out of range, the enemy stops chasing and updateStrike
            // takes over.
            if (player.dead || enemy.isOutsideRange(player.posX, player.posY, enemy.rangeX, enemy.rangeY)) {
                updateStrike(enemy, 2);
                return;
            }
            boolean startAttack = false;
            enemy.moveTicks++;
            // The enemy only looks for the player after wandering for at least idleTime + 2 ticks.
            // It attacks when the player is lined up within sight along one axis and close on the
            // other.
            if (enemy.actionId == 1 && enemy.stateTimer >= enemy.idleTime + 2)
                if (Math.abs(player.posX - enemy.posX) < enemy.sightX && Math.abs(player.posY - enemy.posY) < enemy.height / 2 + 2) {
                    enemy.direction = (byte) (enemy.posX - player.posX <= 0 ? 3 : 2);
                    if (enemy.moveTicks >= Enemy.attackDelay) startAttack = true;
                } else if (Math.abs(player.posY - enemy.posY) < enemy.sightY && Math.abs(player.posX - enemy.posX) < enemy.width / 2 + 2) {
                    enemy.direction = (byte) (enemy.posY - player.posY <= 0 ? 1 : 0);
                    if (enemy.moveTicks >= Enemy.attackDelay) startAttack = true;
                }

            if (startAttack) {
                int nextAction = 2;
                Enemy self = enemy;
                enemy.actionId = (byte) nextAction;
                enemy.moveTicks = 0;
                enemy.stateTimer = 0;
            } else if (enemy.stateTimer < enemy.idleTime + 3) {
                byte oldDirection = enemy.direction;
                if (enemy.actionId != 1 && enemy.stateTimer >= 2) {
                    enemy.attackCooldown = 10;
                    enemy.direction = (byte) Util.randomRange(0, 3);
                    // pick a direction that is neither the old one nor its opposite
                    while ((enemy.direction ^ 1) == oldDirection || enemy.direction == oldDirection)
                        enemy.direction = (byte) Util.randomRange(0, 3);
                    enemy.idleTime = (byte) Util.randomRange(10, 20);
                    int nextAction = 1;
                    Enemy self = enemy;
                    enemy.actionId = (byte) nextAction;
                }
                enemy.stateTimer++;
            } else moveTowardTarget(enemy, target.posX, target.posY);
        } else if (enemy.actionId == 2) {
            // stateTimer runs the attack in three stages. Below 5 the windup animation plays.
            // Exactly 5 places the enemy beside the target once. 6 waits for the strike animation
            // to end.
            if (enemy.stateTimer < 5) {
                enemy.setAction(17);
                if (enemy.animation.isLastFrame()) enemy.stateTimer = 5;
            } else if (enemy.stateTimer == 5) {
                switch (enemy.direction) {
                    case 0:
                        enemy.setAction(10);
                        // When the spot beside the target is not walkable, the enemy falls back to
                        // normal AI instead of moving.
                        if (isWalkableTile(enemy.posX, target.posY + 5)) enemy.setPosition(enemy.posX, target.posY + 5);
                        else enemy.setAiActive(true);
                        break;

                    case 1:
                        enemy.setAction(8);
                        if (isWalkableTile(enemy.posX, target.posY - target.height - 5))
                            enemy.setPosition(enemy.posX, target.posY - target.height - 5);
                        else enemy.setAiActive(true);
                        break;

                    case 2:
                        enemy.setAction(9);
                        if (isWalkableTile(target.posX + target.width / 2 + 5, enemy.posY))
                            enemy.setPosition(target.posX + target.width / 2 + 5, enemy.posY);
                        else enemy.setAiActive(true);
                        break;

                    case 3:
                        enemy.setAction(11);
                        if (isWalkableTile(target.posX + target.width / 2 + 5, enemy.posY))
                            enemy.setPosition(target.posX + target.width / 2 + 5, enemy.posY);
                        else enemy.setAiActive(true);
                        break;

                    default:
                        break;
                }
                // This is set straight to 6 so the reposition above happens only once per attack.
                enemy.stateTimer = 6;
            } else if (enemy.animation.isLastFrame()) {
                enemy.setAiActive(true);
                enemy.moveTicks = 0;
                enemy.stateTimer = 0;
            }
        }
    }

    private void updateSkills() {
        int spriteIdx;
        int enemyIdx;
        // A finished skill releases its caster back to AI when the caster was held in action 3 by
        // it.
        if (GameWorld.activeSkill != null && !GameWorld.activeSkill.active) {
            if (GameWorld.activeSkill.caster.speed != 1 && GameWorld.activeSkill.caster.actionId == 3)
                GameWorld.activeSkill.caster.setAiActive(true);

            GameWorld.activeSkill = null;
        }
        int size;
        for (int idx = (size = GameWorld.effects2.size()) - 1; idx >= 0; idx--) {
            Skill skill;
            // Finished skills are removed here and needRefresh is set.
            if (!(skill = (Skill) GameWorld.effects2.elementAt(idx)).active) {
                needRefresh = true;
                GameWorld.effects2.removeElementAt(idx);
                if (skill == GameWorld.activeSkill) {
                    if (skill.caster.speed != 1 && GameWorld.activeSkill.caster.actionId == 3)
                        GameWorld.activeSkill.caster.setAiActive(true);

                    GameWorld.activeSkill = null;
                }
            } else if (skill.caster.actionId != 5 && skill.caster != null) {
                if (skill.caster.equals(GameWorld.player)) {
                    for (spriteIdx = 0; spriteIdx < skill.sprites.length; spriteIdx++) {
                        Actor part;
                        if ((part = skill.sprites[spriteIdx]) != null && !isSpriteBlocking(part)) {
                            for (enemyIdx = 0; enemyIdx < GameWorld.actors.size(); enemyIdx++) {
                                Enemy foe;
                                if ((foe = (Enemy) GameWorld.actors.elementAt(enemyIdx)).battleState == 0 && foe.actionId != 5 && foe.actionId != 6 &&
                                        foe.movable && !isSpriteBlocking((Actor) foe))
                                    if (foe.canBeHit) {
                                        if (part.animation.collidesWith(foe.animation)) {
                                            resolveAttack(skill, foe);
                                            GameWorld.spawnHitSprite(0, 4, foe, 1);
                                            // Each skill part damages at most one enemy per frame.
                                            break;
                                        }
                                    } else if (player.auxSprite.collidesWith(foe.animation)) {
                                        updateEnemyAttack((Actor) player, foe);
                                        GameWorld.spawnHitSprite(0, Util.randomInt(4), foe, 1);
                                    }
                            }
                        }
                    }
                } else if (skill.caster.speed == 5) {
                    for (spriteIdx = 0; spriteIdx < skill.sprites.length; spriteIdx++) {
                        Actor part;
                        if ((part = skill.sprites[spriteIdx]) != null && !isSpriteBlocking(part))
                            if (GameWorld.player.canBeHit)
                                if (part.animation.collidesWith(0, GameWorld.player.posX
                                        - GameWorld.player.width / 2 - camera.getViewX(), GameWorld.player.posY
                                        - GameWorld.player.height - camera.getViewY(), GameWorld.player.width,
                                        GameWorld.player.height)) {
                                    resolveAttack(skill, GameWorld.player);
                                    GameWorld.spawnHitSprite(0, 4, GameWorld.player, 1);
                                }
                    }
                }
            }
            skill.update();
        }
    }


    private static void spawnHitSprite(int mode, int sequence, Actor target, int loops) {
        // A sequence of -1 means no hit sprite. The list is created on first use.
        if (sequence != -1) {

            Sprite hitSprite;
            if (GameWorld.questList == null) GameWorld.questList = new Vector();
            (hitSprite = SpriteRenderer.getKSprite("/xgg.sprite", "xgg")).setSequence(sequence);
            hitSprite.remainingLoops = (byte) loops;
            // The hit sprite is placed halfway up the target's box.
            hitSprite.setPosition(target.posX, target.posY - target.animation.getBoxHeight() / 2);
            GameWorld.questList.addElement(hitSprite);
        }
    }

    private void updateEnemyAttack(Actor attacker, Enemy enemy) {
        int fromPlayer = 0;
        if (attacker.equals(player)) {
            fromPlayer = 1;
            GameWorld.bossAi = enemy;
            // Hits from the player record the struck enemy in bossAi and reset cursor. Any other
            // attacker only proceeds while Util.soundEnabled is set.
            GameWorld.cursor = 0;
        } else if (!Util.soundEnabled) return;

        if (enemy.invincible)
            return;

        int rnd;
        int rnd1;
        // Two per-mille rolls decide the dodge. The enemy's fleeChance must succeed and the
        // attacker's hitWidth roll must fail. A dodge shows a zero float text and skips all
        // damage.
        if ((rnd = Util.randomInt(1000)) < enemy.fleeChance && (rnd1 = Util.randomInt(1000)) >= attacker.hitWidth) {
            enemy.idleTimer = 8;
            enemy.showFloatText(0, false);
            return;
        }

        int nextAction;
        if (fromPlayer != 0) {
            enemy.idleTimer = 3;
            // blockChance is per mille. When the roll is below it, the enemy keeps its current
            // action and only idleTimer changes, but it still takes damage below.
            if (enemy.blockChance <= Util.randomInt(1000)) {
                if (enemy.kind == 3 || enemy.kind == 11) {
                    skipCount += 1;
                } else if (enemy.kind == 8) {
                    enemy.direction = (byte) (attacker.direction ^ 1);
                    // dodgeChance is compared against a 0..9 roll here, so for kind 8 it is a
                    // chance in tens. A success sets attackDone, which skips the hp loss further
                    // down.
                    if (Util.randomInt(10) < enemy.dodgeChance) {
                        enemy.attackDone = true;
                    }
                    if (!enemy.attackDone) {
                        enemy.stunTimer = 3;
                    } else {
                        ((Enemy) attacker).bonusDamage = new short[]{(short) 15, (short) 10, (short) 8, (short) 0, (short) 0, (short) 0};
                        nextAction = 4;
                        Enemy struck = enemy;
                        enemy.actionId = (byte) nextAction;
                    }
                } else if (enemy.kind == 9) {
                    enemy.stunTimer = 3;
                    if (enemy.actionId == 0) {
                        enemy.direction = (byte) (attacker.direction ^ 1);
                    }
                } else if (enemy.kind != 10) {
                    if (enemy.kind == 13) {
                        skipCount += 1;
                    }
                    enemy.direction = (byte) (attacker.direction ^ 1);
                    int hitAction = 4;
                    Enemy struck = enemy;
                    enemy.actionId = (byte) hitAction;

                    if (!enemy.attackDone) {

                        if (player.weaponTier == 0) {
                            enemy.attackDamage = new short[]{(short) 4, (short) 3, (short) 2, (short) 0, (short) 0, (short) 0, (short) 0};
                        } else if (player.weaponTier == 1) {
                            enemy.attackDamage = new short[]{(short) 4, (short) 3, (short) 2, (short) 0, (short) 0, (short) 0, (short) 0};

                        } else if (player.weaponTier == 2) {
                            enemy.attackDamage = new short[]{(short) 8, (short) 6, (short) 4, (short) 0, (short) 0, (short) 0, (short) 0};
                        }


                    } else {
                        enemy.attackDamage = new short[]{(short) 2, (short) 2, (short) 2, (short) 0, (short) 0, (short) 0};

                    }
                } else {
                    nextAction = 4;
                    Enemy struck = enemy;
                    enemy.actionId = (byte) nextAction;
                }
            }
        } else if (enemy.speed != 3 || enemy.actionId != 3) {
            enemy.idleTimer = 8;
            enemy.attacking = false;
            if (attacker.speed == 5) {
                if (((Enemy) attacker).kind == 7)
                    enemy.attackDamage = new short[]{(short) 5, (short) 4, (short) 3, (short) 2, (short) 0, (short) 0};
                else if (((Enemy) attacker).kind == 8)
                    enemy.attackDamage = new short[]{(short) 15, (short) 10, (short) 6, (short) 0, (short) 0, (short) 0};
                else if (((Enemy) attacker).kind != 5)
                    enemy.attackDamage = new short[]{(short) 8, (short) 6, (short) 4, (short) 0, (short) 0, (short) 0};
            } else
                enemy.attackDamage = new short[]{(short) 4, (short) 3, (short) 2, (short) 0, (short) 0, (short) 0};

            bannerTimer = 0;
            if (attacker.speed == 5 && ((Enemy) attacker).kind == 3 && ((Enemy) attacker).dodgeChance == 1) {
                Enemy source;
                // For this enemy type the facing comes from the attacker's animation sequence
                // rather than from the attacker's direction.
                if ((source = (Enemy) attacker).animation.getSequence() < 6) enemy.direction = 3;
                else enemy.direction = 2;
            } else enemy.direction = (byte) (attacker.direction ^ 1);

            nextAction = 4;
            Enemy struck = enemy;
            enemy.actionId = (byte) nextAction;
        }
        // canBeHit is cleared on every hit that gets this far. This stops the same enemy from
        // being struck again until something resets it.
        enemy.canBeHit = false;
        short attackBonus = 0;
        short defenseBonus = 0;
        short drainPercent = 0;
        short drainSlot = -1;
        // Only attackers with speed 5 or 3 use table bonuses. For everyone else the bonuses stay
        // 0, so the raw stats apply.
        if (attacker.speed == 5 || attacker.speed == 3) {
            attackBonus = findValue(((Enemy) attacker).moveTable, 6);
            defenseBonus = findValue(enemy.moveTable, 7);
            drainPercent = findValue(enemy.moveTable, 8);

            short[][] table = enemy.moveTable;
            int key = 8;
            short[][] rows = table;
            short slot = -1;
            if (rows != null)

            {
                for (int row = 0; row < rows.length; row++) {
                    if (rows[row][0] == (short) key) {
                        slot = (short) row;
                        break;
                    }
                }
            }
            drainSlot = slot;
        }
        // Example: hitX 20 and a roll of 4 from hitY give 24. With attackBonus 50 that is
        // 24*150/100 = 36. Defense 10 with defenseBonus 0 subtracts 10, so damage = -(36-10) =
        // -26. The bonuses are percentages added to 100.
        short damage = (short) -((attacker.hitX + Util.randomInt(attacker.hitY + 1)) * (attackBonus + 100) / 100 - enemy.defense *
                (defenseBonus + 100) / 100);
        // part of the damage is moved into the enemy's table entry 8
        int drained = drainPercent * damage / 100;
        int hpChange = damage - drained;

        // The drained share is added to column 2 of the first row keyed 8. drainSlot stays -1 when
        // there is no such row or the table is null.
        if (drainSlot != -1) enemy.moveTable[drainSlot][2] += drained;

        if (hpChange >= 0) hpChange = -1;

        int critRoll = Util.randomInt(1000);
        boolean critical = false;
        // hitHeight is the attacker's critical chance per mille.
        if (critRoll < attacker.hitHeight) {
            // A critical doubles the hp loss. It is applied after the minimum of -1, so a critical
            // always costs at least 2.
            hpChange <<= 1;
            critical = true;
            if (fromPlayer != 0) {
                bannerActive = true;
                setPlayerPosition(1, 4, 2);
            }
        }
        if (!enemy.attackDone) {
            enemy.changeHp(hpChange);
            if (fromPlayer != 0) Enemy.hitCount++;

            // A spell is applied only when the enemy has none yet. attackRange is the per-mille
            // chance.
            if (enemy.spell == 0 && Util.randomInt(1000) < player.attackRange)
                enemy.spell = player.spellPower;

            if (enemy.kind == 5) {
                actionState++;
                // Kind 5 shows a float text only on every fifth hit, counted in actionState.
                if (actionState % 5 == 0) {
                    enemy.showFloatText(hpChange, critical);
                }
            } else {
                enemy.showFloatText(hpChange, critical);
            }

        }

        if (enemy.hp <= 0) {


            if (enemy.kind == 9) {

                if (enemy.actionId == 1 || enemy.actionId == 2) {
                    enemy.stance = 0;
                } else if (enemy.actionId == 0) {
                    enemy.stance = 4;
                }
            }
            // Kind 3 is never respawned here. Every other kind respawns once hp reaches 0.
            if (enemy.kind != 3) {
                flashing = false;
                enemy.respawn();
            }
        }

    }

}
