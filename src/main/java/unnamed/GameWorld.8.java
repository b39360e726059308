package unnamed;
import java.util.Vector;

public final class GameWorld extends Component implements CommandListener {

    public static int mode;
    public static TileMap camera;
    private static byte phase;
    private static Actor[] effectSprites;
    public static Enemy player;
    private static Vector effects = new Vector<>();
    private static Vector effects2 = new Vector<>();
    private static Vector actorList = new Vector<>();
    private static DataStream activeDialog;
    private static String dialogKey;
    private static boolean autoRun = true;
    public static Dialog activeSkill;
    private static Actor focusMonster;
    public static Npc audioPlayer;
    private static String extraText = "";
    private static boolean visible = true;
    private static boolean showMap;
    private static DataStream eventStream;
    private static short stateCode;
    private static boolean gameOver;
    private short bossMoney;
    private byte[] bossRecoveryLevels;
    private static byte hitBoxSize = 80;
    private static boolean initialized = true;
    private static byte[] mapDataBytes;
    private static Dialog combatPanel;
    private static byte skipCount;
    private static Vector partyMembers = new Vector<>();
    private boolean hasCompanion;
    private static short[] enemyHp;
    private boolean bannerActive;
    private byte bannerTimer;
    private static Enemy bossAi;
    private static byte cursor;
    private short barOffset;

    /**
     * Applies one hit from attackDialog's caster to target: damage, critical bonus, status effect,
     * hit state, and death handling. When the player is the target and Util.soundEnabled is false,
     * nothing else here runs.
     */
    private void resolveAttack(Dialog attackDialog, Enemy target) {
        if (target.equals(player)) {
            if (!Util.soundEnabled) {
                return;
            }

            // Restarts the banner so a hit on the player shows it from its first tick.
            bannerActive = true;
            bannerTimer = 0;
        } else {
            // Remembers the last enemy struck and resets the cursor, so later code refers to this
            // target.
            bossAi = target;
            cursor = 0;
        }

        // A dead target takes no damage, effect or state change, but it still becomes the
        // remembered target above.
        if (target.dead)
            return;
        // Types 3, 8 and 11 never enter the hit state (4). They only bump skipCount, so their
        // current action keeps running.
        if (target.type == 3 || target.type == 8 || target.type == 11) {
            skipCount++;
        } else if ((target.speedLevel != 3) || (target.state != 3)) {
            // A type 3, variant 1 caster sets the knock direction from its animation length: under
            // 6 frames faces 3, otherwise 2.
            if ((((Enemy) attackDialog.caster).type == 3) && (((Enemy) attackDialog.caster).variant == 1)) {
                if (((Enemy) attackDialog.caster).animation.getLength() < 6) {
                    target.direction = 3;
                } else {
                    target.direction = 2;
                }
            }

            target.state = 4;
        }
        // Every hit that gets this far, including on types 3, 8 and 11, starts a 3-tick idle and
        // makes the target unhittable until something resets canBeHit.
        target.idleTimer = 3;
        target.canBeHit = false;

        // Damage is the caster's attack scaled by the skill percent, minus defence, then negated
        // so it can go straight to changeHp. Example: attack 50, amount 150, defence 20 gives 75 -
        // 20 = 55, so hpChange is -55. The short cast wraps results outside -32768..32767.
        int hpChange = (short) -((((Enemy) attackDialog.caster).attack * attackDialog.amount) / 100 - target.defense);

        // The crit roll is per mille. critRate + bonus of 150 gives a 15% chance.
        int critRoll = Util.randomInt(1000);

        boolean critFlag = false;
        if (critRoll < attackDialog.caster.critRate + attackDialog.bonus) {
            // A crit doubles the damage, then adds bonusExtra percent of the doubled value.
            // Example: -55 becomes -110, and with bonusExtra 20 it becomes -110 + -22 = -132.
            hpChange *= 2;
            hpChange += ((hpChange * attackDialog.bonusExtra) / 100);
            critFlag = true;
            if (attackDialog.caster.equals(player)) {
                bannerActive = true;
                // Only the player's own crits move into this banner pose.
                setPlayerPosition(1, 4, 2);
            }
        }

        // Every hit costs at least 1 HP, even when defence meets or beats the scaled attack or a
        // negative bonusExtra pushes the crit back up.
        if (hpChange >= 0) {
            hpChange = -1;
        }

        // A status effect lands only on a target that has none, with the caster's attackRange as a
        // per-mille chance. An existing effect is never overwritten here.
        if (target.effectType == 0 && Util.randomInt(1000) < ((Enemy) attackDialog.caster).attackRange) {
            target.effectType = ((Enemy) attackDialog.caster).effectValue;
        }
        if (attackDialog.caster.equals(player)) {
            // hitCount counts every hit the player lands, not just fatal ones.
            Enemy.hitCount++;
        }

        target.changeHp(hpChange);

        // Float text uses the final signed value and crit flag, so it must come after the crit
        // scaling and the minimum-damage clamp.
        target.showFloatText(hpChange, critFlag);

        if (target.hp <= 0) {
            // Type 9 enters state 5 on death. Its aiCounter starts at 0 if it was moving or
            // attacking, and at 4 if it was idle.
            if (target.type == 9) {
                if (target.state == 1 || target.state == 2) {
                    target.aiCounter = 0;
                } else if (target.state == 0) {
                    target.aiCounter = 4;
                }

                target.state = 5;
            }

            // Type 3 is the only type that does not respawn on reaching 0 HP.
            if (target.type != 3) {
                target.respawn();
            }
        }
    }

    /**
     * Queues a scene effect at (type, y). Case 3 starts at the camera's top edge with velY 1 and
     * targets (type, y), carrying twice the enemy's attack. Other effect types add nothing but
     * still set showMap.
     */
    private void spawnSkillEffect(Enemy enemy, int effectType, int type, int y) {
        Actor actor;
        switch (effectType) {
            case 2:
                actor = new Actor(this);
                actor.setPosition(type, y);
                actor.animation = SpriteRenderer.getKSprite("ysdl.sprite", "skill6");
                actor.stateCode = (short) effectType;
                actor.velX = 0;
                actor.velY = 0;
                effects.addElement(actor);
                break;
            case 3:
                actor = new Actor(this);
                actor.setPosition(type, camera.getViewY());
                actor.targetX = (short) type;
                actor.targetY = (short) y;
                actor.animation = SpriteRenderer.getKSprite("ysdl.sprite", "skill6");
                actor.animation.setFrame(1);
                actor.stateCode = (short) effectType;
                actor.velX = 0;
                actor.velY = 1;
                actor.attack = (short) (enemy.attack + enemy.attack);
                effects.addElement(actor);
                break;
            default:
                break;
        }
        showMap = true;
    }

    private void spawnHitEffect(Enemy enemy, int effectType) {
        // One actor is built per call and added once at the end, whatever effectType is.
        Actor actor = new Actor(this);
        int x;
        int y;
        switch (effectType) {
            case 1:
                actor.setPosition(enemy.posX, enemy.posY - 10);
                actor.animation = SpriteRenderer.getKSprite(Dialog.skillSpriteNames[8] + ".sprite", Dialog.skillSpriteNames[8]);
                actor.animation.setFrame(0);
                actor.direction = enemy.direction;
                actor.stateCode = (short) effectType;
                actor.width = 10;
                actor.height = 10;
                actor.targetX = player.posX;
                actor.targetY = player.posY;
                // The projectile aims at the player's current position and covers the distance in
                // about ten ticks. Example: 80 px away gives a step of 8. A step above 5 on either
                // axis halves both, giving 4.
                actor.velX = (byte) ((actor.targetX - actor.posX) / 10);
                actor.velY = (byte) ((actor.targetY - actor.posY) / 10);
                if (actor.velX > 5) {
                    actor.velX = (byte) (actor.velX * 5 / 10);
                    actor.velY = (byte) (actor.velY * 5 / 10);
                } else if (actor.velY > 5) {
                    actor.velX = (byte) (actor.velX * 5 / 10);
                    actor.velY = (byte) (actor.velY * 5 / 10);
                }
                break;
            case 2:
                // Cases 2 and 3 drop a stationary effect near the player, within ±10 px and ±20 px
                // respectively.
                actor.setPosition(player.posX + Util.randomRange(-10, 10), player.posY + Util.randomRange(-10, 10));
                actor.animation = SpriteRenderer.getKSprite(Dialog.skillSpriteNames[9] + ".sprite", Dialog.skillSpriteNames[9]);
                actor.animation.setFrame(1);
                actor.direction = enemy.direction;
                actor.stateCode = (short) effectType;
                actor.velX = 0;
                actor.velY = 0;
                break;
            case 3:
                actor.setPosition(player.posX + Util.randomRange(-20, 20), player.posY + Util.randomRange(-20, 20));
                actor.animation = SpriteRenderer.getKSprite("ysdl.sprite", "skill6");
                actor.animation.setFrame(0);
                actor.stateCode = (short) effectType;
                actor.velX = 0;
                actor.velY = 0;
                break;
            case 54:
                actor.setPosition(player.posX, player.posY);
                spawnInitEffect(actor, enemy, effectType);
                break;
            case 55:
                // one effect above, left, below and right of the player
                for (int i = 0; i < 4; i++) {
                    x = player.posX;
                    y = player.posY - 35;
                    switch (i) {
                        case 0:
                            x = player.posX;
                            y = player.posY - 35;
                            break;
                        case 1:
                            x = player.posX - 35;
                            y = player.posY;
                            break;
                        case 2:
                            x = player.posX;
                            y = player.posY + 35;
                            break;
                        case 3:
                            x = player.posX + 35;
                            y = player.posY;
                            break;
                    }
                    actor.setPosition(x, y);
                    spawnInitEffect(actor, enemy, effectType);
                }
                break;
            default:
                break;
        }

        // attack, critRate and gravity are copied from the enemy for every case, after the switch.
        actor.attack = enemy.attack;
        actor.critRate = enemy.critRate;
        actor.gravity = enemy.gravity;
        effects.addElement(actor);
        showMap = true;
    }

    /**
     * Shared set-up for the area effects. Variant 3 enemies get their own sprite at frame 22. The
     * actor starts inactive.
     */
    private static void spawnInitEffect(Actor actor, Enemy enemy, int effectType) {
        if (enemy.variant == 3) {
            actor.animation = SpriteRenderer.getKSprite(Dialog.skillSpriteNames[12] + ".sprite", Dialog.skillSpriteNames[12]);
            actor.animation.setFrame(22);
        }
        actor.stateCode = (short) effectType;
        actor.attack = enemy.attack;
        actor.critRate = enemy.critRate;
        actor.gravity = enemy.gravity;
        actor.active = false;
    }

    /**
     * Skills queued here are kept apart from the actor effects. showMap is raised for both.
     */
    public static void queueAction(Dialog skill) {
        effects2.addElement(skill);
        showMap = true;
    }

    /**
     * Per-tick AI for chasing enemies. (freq, minVal) is the point to move toward; level scales
     * the stagger after a hit.
     */
    private void updateMonsterAI(Enemy enemy, int level, int freq, int minVal) {
        if (enemy.state == 4) {
            // At level 1 a hit cancels the timers and no stagger delay is rolled.
            if (level == 1) {
                enemy.moveTimer = 0;
                enemy.aiTimer = 0;
                return;
            }
            if (enemy.aiTimer < (level << 2) + 2) {
                // The stagger length is drawn from level*4+2 to level*5+5 ticks. Level 2 gives
                // 10..15. It is re-rolled only while aiTimer is below the lower bound.
                enemy.aiTimer = (byte) Util.randomRange((level << 2) + 2, (level * 5) + 5);
                return;
            }
        } else if (enemy.state == 5) {
            return;
        } else if (enemy.state == 0 || enemy.state == 1) {
            // When the player is blocked or outside the enemy's box, the enemy patrols instead of
            // chasing. Type 7 waits 100 extra ticks between patrol moves, others 20.
            if (player.blocked || enemy.isOutsideRange(player.posX, player.posY, enemy.boxW, enemy.boxH)) {
                if (enemy.type == 7) {
                    updateStrike(enemy, 100);
                    return;
                }
                updateStrike(enemy, 20);
                return;
            }
            if (enemy.type == 7) {
                // Type 7 is always ready to attack as soon as it is lined up, but never walks
                // toward the player.
                enemy.aiTimer = Enemy.aiDelay;
            } else {
                enemy.aiTimer++;
            }
            boolean attack = false;

            // Horizontal line-up: the player is within rangeX and within one body height
            // vertically. Direction 3 faces +x and 2 faces -x.
            if (Math.abs(player.posX - enemy.posX) < enemy.rangeX && Math.abs((player.posY - (player.height / 2)) - (enemy.posY - (enemy.height / 2))) < enemy.height) {
                if (enemy.posX - player.posX <= 0) {
                    enemy.direction = 3;
                } else if (enemy.posX - player.posX > 0) {
                    enemy.direction = 2;
                }
                if (enemy.aiTimer >= Enemy.aiDelay) {
                    attack = true;
                }
            } else if (Math.abs((player.posY - (player.height / 2)) - enemy.posY - (enemy.height / 2)) < enemy.rangeY && Math.abs(player.posX - enemy.posX) < enemy.width) {
                if (enemy.posY - player.posY <= 0) {
                    enemy.direction = 1;
                } else if (enemy.posY - player.posY > 0) {
                    enemy.direction = 0;
                }
                if (enemy.aiTimer >= Enemy.aiDelay) {
                    attack = true;
                }
            }
            if (attack) {
                enemy.state = 2;
                enemy.aiTimer = 0;
                enemy.moveTimer = 0;
            } else if (enemy.type != 7) {
                moveTowardTarget(enemy, freq, minVal);
            }
            enemy.moveTimer++;
            return;
        } else if (enemy.state == 2) {
            enemy.aiTimer++;
        }
    }

    /**
     * Picks a direction toward (freq, amp). The major axis is tried first, but only when the enemy
     * is more than a body size off the player on the other axis. Being within about half a body of
     * the point on both axes stops movement.
     */
    private static void moveTowardTarget(Enemy enemy, int freq, int amp) {
        // A chase longer than 100 ticks gives up and resets, so an enemy cannot walk against a
        // wall forever.
        if (enemy.moveTimer > 100) {
            enemy.moveTimer = 0;
            enemy.setMoving(false);
            return;
        }

        if (enemy.state != 1) {
            enemy.state = 1;
        } else if (!enemy.alive) {
            enemy.setMoving(false);
            return;
        }

        byte oldDirection = enemy.direction;

        if (Math.abs(enemy.posX - freq) < Math.abs(enemy.posY - amp)) {
            if ((enemy.posX - freq <= -enemy.width / 2 + 2) && Math.abs(enemy.posY - player.posY) > enemy.height) {
                enemy.direction = 3;
            } else if ((enemy.posX - freq > enemy.width / 2 - 2) && Math.abs(enemy.posY - player.posY) > enemy.height) {
                enemy.direction = 2;
            } else if (enemy.posY - amp <= -enemy.height / 2 + 2) {
                enemy.direction = 1;
            } else if (enemy.posY - amp > enemy.height / 2 - 2) {
                enemy.direction = 0;
            } else {
                enemy.setMoving(false);
            }
        } else {
            if ((enemy.posY - amp <= -enemy.height / 2 + 2) && Math.abs(enemy.posX - player.posX) > enemy.width) {
                enemy.direction = 1;
            } else if ((enemy.posY - amp > enemy.height / 2 - 2) && Math.abs(enemy.posX - player.posX) > enemy.width) {
                enemy.direction = 0;
            } else if (enemy.posX - freq <= -enemy.width / 2 + 2) {
                enemy.direction = 3;
            } else if (enemy.posX - freq > enemy.width / 2 - 2) {
                enemy.direction = 2;
            } else {
                enemy.setMoving(false);
            }
        }

        // a turn to the opposite direction restarts the move timer
        if ((oldDirection ^ enemy.direction) == 1) {
            enemy.moveTimer = 0;
        }
    }

    /**
     * Patrol around (targetX, targetY). The enemy walks for waitLimit ticks, then pauses for delay
     * more ticks before choosing the next move.
     */
    private static void updateStrike(Enemy enemy, int delay) {
        enemy.aiTimer = Enemy.aiDelay;

        if (enemy.stepCount > enemy.waitLimit + delay) {
            if (enemy.type == 7) {
                enemy.moveTimer++;
                // Type 7 also waits 300 ticks between patrol moves.
                if (enemy.moveTimer < 300) {
                    return;
                }
            }

            enemy.moveTimer = 0;
            // If the enemy is outside an 80x80 box centred on its home point, it walks straight
            // back. Otherwise it picks a random direction for 10..18 ticks.
            if (!Util.intersects(enemy.posX, enemy.posY, 1, 1, enemy.targetX - hitBoxSize / 2, enemy.targetY - hitBoxSize / 2, hitBoxSize, hitBoxSize)) {
                enemy.stepCount = 0;
                enemy.waitLimit = 10;
                enemy.moved = true;
                enemy.moveTo(enemy.targetX, enemy.targetY);
                if (enemy.type == 7) {
                    enemy.setState(1);
                } else {
                    enemy.state = 1;
                }
            } else if (enemy.state != 1) {
                enemy.stepCount = 0;
                enemy.direction = (byte) Util.randomRange(0, 3);
                enemy.waitLimit = (byte) Util.randomRange(10, 18);
                if (enemy.type == 7) {
                    enemy.setState(1);
                } else {
                    enemy.state = 1;
                }
            }
        } else {
            enemy.stepCount++;
            if (enemy.stepCount >= enemy.waitLimit || !enemy.alive) {
                if (enemy.type == 7) {
                    enemy.setState(0);
                } else {
                    enemy.setMoving(false);
                }
            }
        }
    }

    /**
     * Hopping enemies. Phase 0 idles or aims, phase 1 is a 5-tick hop, and phase 2 is a dash of up
     * to 10 ticks toward (radius, freq).
     */
    private static void updateWander(Enemy enemy, int radius, int freq) {
        if (enemy.state == 5) {
            return;
        }

        if (enemy.state == 0) {
            if (enemy.wanderPhase == 0) {
                enemy.aiTimer++;
                if (player.blocked || enemy.isOutsideRange(player.posX, player.posY, enemy.boxW, enemy.boxH)) {
                    enemy.setPosition(enemy.targetX + Util.randomRange(-2, 2), enemy.targetY + Util.randomRange(-2, 2));
                    enemy.stepCount++;
                    if (enemy.stepCount > 50) {
                        // Each hop target moves 20..70 px from the current target on both axes.
                        // New offsets are added until the point is in bounds, so the point can
                        // drift further before it settles.
                        int[] offsetX = {-20 + Util.randomRange(-50, 0), 20 + Util.randomRange(0, 50)};
                        int[] offsetY = {-20 + Util.randomRange(-50, 0), 20 + Util.randomRange(0, 50)};
                        enemy.targetX += offsetX[Util.randomInt(offsetX.length)];
                        enemy.targetY += offsetY[Util.randomInt(offsetY.length)];
                        while (isOutOfBounds(enemy.targetX, enemy.targetY)) {
                            offsetX = new int[]{-20 + Util.randomRange(-50, 0), 20 + Util.randomRange(0, 50)};
                            offsetY = new int[]{-20 + Util.randomRange(-50, 0), 20 + Util.randomRange(0, 50)};
                            enemy.targetX += offsetX[Util.randomInt(offsetX.length)];
                            enemy.targetY += offsetY[Util.randomInt(offsetY.length)];
                        }
                        // The velocity is a sixth of the distance, applied for 5 ticks, so a hop
                        // covers about 5/6 of it. Example: 60 px gives 10 px a tick, for 50 px in
                        // total.
                        enemy.velX = (byte) ((enemy.targetX - enemy.posX) / 6);
                        enemy.velY = (byte) ((enemy.targetY - enemy.posY) / 6);
                        if (enemy.posX - enemy.targetX <= 0) {
                            enemy.direction = 3;
                        } else if (enemy.posX - enemy.targetX > 0) {
                            enemy.direction = 2;
                        } else if (enemy.posY - enemy.targetY <= 0) {
                            enemy.direction = 1;
                        } else if (enemy.posY - enemy.targetY > 0) {
                            enemy.direction = 0;
                        }
                        enemy.stepCount = 0;
                        enemy.wanderPhase = 1;
                        enemy.setMoving(true);
                    }
                } else {

                    boolean attack = false;
                    if (Math.abs(player.posX - enemy.posX) < enemy.rangeX &&
                            Math.abs((player.posY - (player.height / 2)) - (enemy.posY - (enemy.height / 2))) < (enemy.height / 2 + 2)) {
                        if (enemy.posX - player.posX <= 0) {
                            enemy.direction = 3;
                        } else if (enemy.posX - player.posX > 0) {
                            enemy.direction = 2;
                        }
                        attack = true;
                    } else if (Math.abs((player.posY - (player.height / 2)) - enemy.posY - (enemy.height / 2)) < enemy.rangeY &&
                            Math.abs(player.posX - enemy.posX) < (enemy.width / 2 + 2)) {
                        if (enemy.posY - player.posY <= 0) {
                            enemy.direction = 1;
                        } else if (enemy.posY - player.posY > 0) {
                            enemy.direction = 0;
                        }
                        attack = true;
                    }

                    // After more than 30 idle ticks the enemy attacks if lined up, otherwise it
                    // dashes.
                    if (enemy.aiTimer > 30) {
                        if (!attack) {
                            // dash toward the given point
                            enemy.wanderPhase = 2;
                            if (enemy.posX - radius <= -enemy.width) {
                                enemy.direction = 3;
                            } else if (enemy.posX - radius > enemy.width) {
                                enemy.direction = 2;
                            } else if (enemy.posY - freq <= 0) {
                                enemy.direction = 1;
                            } else if (enemy.posY - freq > 0) {
                                enemy.direction = 0;
                            }
                            enemy.velX = (byte) ((radius - enemy.posX) / 6);
                            enemy.velY = (byte) ((freq - enemy.posY) / 6);
                            enemy.setMoving(true);
                        } else {
                            enemy.state = 2;
                        }
                        enemy.stepCount = 0;
                        enemy.aiTimer = 0;
                    }
                }
            } else if (enemy.wanderPhase == 1) {
                enemy.posX += enemy.velX;
                enemy.posY += enemy.velY;
                enemy.stepCount++;
                if (enemy.stepCount >= 5) {
                    enemy.velX = 0;
                    enemy.velY = 0;
                    enemy.wanderPhase = 0;
                    enemy.stepCount = 0;
                }
            } else if (enemy.wanderPhase == 2) {
                // A dash step that would leave the map is skipped, but the tick still counts.
                if (!isOutOfBounds(enemy.posX + enemy.velX, enemy.posY + enemy.velY)) {
                    enemy.posX += enemy.velX;
                    enemy.posY += enemy.velY;
                }

                boolean attack = false;
                if (Math.abs(player.posX - enemy.posX) < enemy.rangeX &&
                        Math.abs((player.posY - (player.height / 2)) - (enemy.posY - (enemy.height / 2))) < (enemy.height / 2 + 2)) {
                    if (enemy.posX - player.posX <= 0) {
                        enemy.direction = 3;
                    } else if (enemy.posX - player.posX > 0) {
                        enemy.direction = 2;
                    }
                    attack = true;
                } else if (Math.abs((player.posY - (player.height / 2)) - enemy.posY - (enemy.height / 2)) < enemy.rangeY &&
                        Math.abs(player.posX - enemy.posX) < (enemy.width / 2 + 2)) {
                    if (enemy.posY - player.posY <= 0) {
                        enemy.direction = 1;
                    } else if (enemy.posY - player.posY > 0) {
                        enemy.direction = 0;
                    }
                    attack = true;
                }

                enemy.stepCount++;
                if (enemy.stepCount >= 10 || attack) {
                    enemy.velX = 0;
                    enemy.velY = 0;
                    enemy.stepCount = 0;
                    // aiTimer restarts at 20, so the next decision comes after about 11 ticks
                    // instead of 31. The end point becomes the new home.
                    enemy.aiTimer = 20;
                    enemy.wanderPhase = 0;
                    enemy.targetX = enemy.posX;
                    enemy.targetY = enemy.posY;
                }
            }
        } else if (enemy.state != 1 && enemy.state != 2) {
            if (enemy.state == 4) {
                // A hit enemy makes its current position its new home.
                enemy.targetX = enemy.posX;
                enemy.targetY = enemy.posY;
            }
        }
    }

    // ---- Cleanup ----

    private static void clearSlots() {
        // Drops the per-map data and party list. initialized is set back to true.
        mapDataBytes = null;
        enemyHp = null;
        combatPanel = null;
        initialized = true;
        partyMembers.removeAllElements();
        skipCount = 0;
    }

}
