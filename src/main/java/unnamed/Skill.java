/*
 * Builds a skill effect from one record of the shared skill table and plays it as a group of
 * animated sprites. setup reads the record's frame list and key=value parameters, folds in the
 * caller's template levels and child skills, and may write a row into an enemy's move table. It
 * then places the sprites according to the effect kind. update is meant to run once per tick after
 * setup: it steps each sprite through the frame list, moves it by its hit box values, and releases
 * finished sprites. Once all sprites are gone and any effect sprite has looped, active goes false.
 * draw paints the live sprites relative to the camera.
 */
package unnamed;

import java.util.Hashtable;

public final class Skill {
    /**
     * The spx and effspx parameters index into this table, and each sprite is loaded from the
     * chosen name plus ".sprite".
     */
    public static String[] skillSpriteNames = {"/skill1","/skill2","/skill3","/skill4","/skill5","/skill6","/skill7","/skill8","/skill9",
                                                "/skill10"};
    public boolean active;
    public byte type;
    private GameWorld game;
    private short powerGrowth;
    private short power;
    public short amount;
    public short mpCost;
    public short bonus;
    public short bonusExtra;
    /**
     * Loaded on first use and then shared by every Skill instance.
     */
    private static DataTable skillDb;  //skill.db
    /**
     * Selects the placement branch in setup and the per-tick handling in update; kinds 38, 39 and
     * 40 are moving kinds that end only when they leave the screen.
     */
    private byte effectKind;
    public Actor[] sprites;
    /**
     * Action sequence that every sprite steps through, expanded in setup; frameIndex keeps each
     * sprite's own position in it.
     */
    private byte[] frames;
    private byte[] frameIndex;
    /**
     * Ticks each sprite waits before its first update; while it waits its animation stays
     * unloaded.
     */
    private byte[] delayTimers;
    public byte spriteCount = 1;
    private byte strength;
    public short lifetime;
    /**
     * One counter shared by all sprites, raised each time any sprite finishes an animation loop,
     * and compared with lifetime to decide whether the frames restart.
     */
    private int elapsed;
    public boolean hidden = true;
    public Npc caster;
    private Sprite effectSprite;
    private byte[] extraEffects;
    private byte trembling = 0;
    private byte rows;
    /**
     * Stored as the record value times 17.
     */
    public short cooldown;
    private Hashtable params;
    public Skill(GameWorld game, Npc caster) {
        this.game = game;
        this.caster = caster;
    }

    /**
     * Returns the record fields for a skill id, looked up with the id as a decimal string; callers
     * read the fields by fixed position, for example 3 for power, 5 for amount, 9 for frames and
     * 10 for parameters.
     */
    public static String[] loadSkillRecord(int skillId) {
        if(skillDb==null) {
            skillDb = Util.loadDataFile("/gamedb/skill.db");
        }
        return Util.getStringField(skillDb, "" + skillId);
    }

    /**
     * Must run before update or draw, because it creates the sprites, frameIndex and delayTimers
     * arrays they use; a null template skips level scaling, move table writes and child skills.
     */
    public final void setup(int skillId, TextTemplate template) {
        this.active = true;
  
        String[] record = loadSkillRecord(skillId);
        this.type = (byte)Integer.parseInt(record[2]);
        this.power = (short)Integer.parseInt(record[3]);
        this.powerGrowth = (short)Integer.parseInt(record[4]);
        this.amount = (short)Integer.parseInt(record[5]);
        this.mpCost = (short)Integer.parseInt(record[6]);
        this.effectKind = (byte)Integer.parseInt(record[8]);
        this.bonus = (short)Integer.parseInt(record[18]);
        String[] sequences;
        String sequence;
        String[] frameTokens;
        // one frame sequence per facing direction, separated by '|'
        sequence = (sequences = Util.split(record[9], '|'))[sequences.length == 1 ? 0 : this.caster.direction % sequences.length];
        frameTokens = Util.split(sequence, ',');
        this.frames = new byte[0];

        int tokenIndex;
        int repeat;
        byte[] grown;
        // Tokens are appended one at a time, so "3*2,5" expands to the frames 3, 3, 5; a token
        // that is not a number throws NumberFormatException.
        for(tokenIndex = 0; tokenIndex < frameTokens.length; ++tokenIndex) {
            int star;
            // "frame*count" repeats a frame count times
            if((star = frameTokens[tokenIndex].indexOf("*")) != -1) {
                int frame = Integer.parseInt(frameTokens[tokenIndex].substring(0, star));
                repeat = Integer.parseInt(frameTokens[tokenIndex].substring(star + 1, frameTokens[tokenIndex].length()));

                for(int r = 0; r < repeat; ++r) {
                    byte[] expanded = new byte[this.frames.length + 1];
                    System.arraycopy(this.frames, 0, expanded, 0, this.frames.length);
                    expanded[expanded.length - 1] = (byte)frame;
                    this.frames = expanded;
                }
            } else {
                grown = new byte[this.frames.length + 1];
                System.arraycopy(this.frames, 0, grown, 0, this.frames.length);
                grown[grown.length - 1] = (byte)Integer.parseInt(frameTokens[tokenIndex]);
                this.frames = grown;
            }
        }

        Integer.parseInt(record[12]);
        this.cooldown = (short)(Integer.parseInt(record[11]) * 17);

        int index;
        if(template != null) {
            // Levels count from repeatCount minus one: with repeatCount 3, power is multiplied by
            // 2 and amount gains twice powerGrowth.
            this.power *= template.repeatCount - 1;
            this.amount += this.powerGrowth * (template.repeatCount - 1);
            int slot = 0;
            boolean missing = true;
            // These three types cast the caster to Enemy, so any other caster throws
            // ClassCastException here.
            if(this.type == 6 || this.type == 7 || this.type == 8) {
                Enemy enemy = (Enemy)this.caster;
                if(enemy.moveTable != null) {
                    // Reuses the first row whose type is 0 or equals this type; if none matches, a
                    // zeroed row is appended and used.
                    for(index = 0; index < enemy.moveTable.length; ++index) {
                        if(enemy.moveTable[index][0] == 0 || enemy.moveTable[index][0] == this.type) {
                            slot = index;
                            missing = false;
                            break;
                        }
                    }

                    if(missing) {
                        short[][] oldTable = enemy.moveTable;
                        enemy.moveTable = new short[oldTable.length + 1][4];
                        System.arraycopy(oldTable, 0, enemy.moveTable, 0, oldTable.length);
                        slot = enemy.moveTable.length - 1;
                    }
                } else {
                    // With no table yet, a single-row table is created and slot stays 0.
                    enemy.moveTable = new short[1][4];
                }

                enemy.moveTable[slot][0] = (short)this.type;
                enemy.moveTable[slot][1] = this.amount;
                if(this.type == 8) {
                    enemy.moveTable[slot][2] = (short)(this.bonus + this.power);
                    enemy.moveTable[slot][3] = (short)(this.bonus + this.power);
                } else {
                    // Types 6 and 7 store the value multiplied by 17, as cooldown does above; type 8
                    // stores it unscaled.
                    enemy.moveTable[slot][2] = (short)((this.bonus + this.power) * 17);
                    enemy.moveTable[slot][3] = (short)((this.bonus + this.power) * 17);
                }

                // Once the row is written, all three types continue as type 6.
                this.type = 6;
            }

            // Each child with a positive repeatCount adds its power, bonus and bonusExtra times
            // its count, and its base amount plus growth per extra level; for example, base 10,
            // growth 4 and count 3 add 10 + 2 * 4 = 18.
            if(template.children != null) {
                for(index = 0; index < template.children.length; ++index) {
                    TextTemplate child;
                    if((child = template.children[index]).repeatCount > 0) {
                        String[] childRecord = loadSkillRecord(child.rowIndex);
                        this.power = (short)(this.power + Integer.parseInt(childRecord[3]) * child.repeatCount);
                        this.bonus = (short)(this.bonus + Integer.parseInt(childRecord[18]) * child.repeatCount);
                        this.bonusExtra = (short)(this.bonusExtra + Integer.parseInt(childRecord[19]) * child.repeatCount);
                        this.amount += Integer.parseInt(childRecord[5]) + (child.repeatCount - 1) * Integer.parseInt(childRecord[4]);
                    }
                }
            }
        }

        byte kind = this.effectKind;
        // parameters are written as "key=value" pairs separated by ','
        String[] paramTokens = Util.split(record[10], ',');
        this.params = new Hashtable();

        // Tokens without '=' are skipped and keys are trimmed; a repeated key keeps its later
        // value, and a value that is not an integer throws NumberFormatException.
        for(index = 0; index < paramTokens.length; ++index) {
            int eq;
            if((eq = paramTokens[index].indexOf("=")) != -1) {
                String key = paramTokens[index].substring(0, eq);
                Integer value = Integer.valueOf(paramTokens[index].substring(eq + 1, paramTokens[index].length()));
                this.params.put(key.trim(), value);
            }
        }

        int spriteIndex = this.getParam("spx", 0);
        this.spriteCount = (byte)this.getParam("num", 1);
        // For kind 37 the count is num times row, so num 4 and row 2 give 8 sprites.
        if(kind == 37) {
            this.rows = (byte)this.getParam("row", 1);
            this.spriteCount *= this.rows;
        }

        // t defaults to 1, so the sprites stay hidden, and draw skips them, unless t is given
        // another value.
        this.hidden = this.getParam("t", 1) == 1;
        this.strength = (byte)this.getParam("s", 0);
        this.trembling = (byte)this.getParam("tre", 0);
        this.getParam("d", 0);
        this.lifetime = (short)this.getParam("time", 0);
        this.getParam("r", 0);
        this.sprites = new Actor[this.spriteCount];
        Sprite baseSprite = SpriteRenderer.getKSprite(skillSpriteNames[spriteIndex] + ".sprite", skillSpriteNames[spriteIndex]);

        // Each sprite gets its own clone of the loaded sprite and starts unloaded with a zero hit
        // box; kinds 38 to 40 get their actions in the switch below instead of the first frame.
        for(index = 0; index < this.spriteCount; ++index) {
            this.sprites[index] = new Actor(this.game);
            this.sprites[index].speed = 7;
            this.sprites[index].animation = SpriteRenderer.cloneKSprite(baseSprite);
            if(kind != 38 && kind != 39 && kind != 40) {
                this.sprites[index].setAction(this.frames[0]);
            }

            this.sprites[index].animation.loaded = false;
            this.sprites[index].hitBoxWidth = 0;
            this.sprites[index].hitBoxHeight = 0;
        }

        this.frameIndex = new byte[this.spriteCount];
        this.delayTimers = new byte[this.spriteCount];
        // A value of -1 means there is no effect sprite or extra effect; ea1 and ea2 are only
        // stored here.
        byte effectIndex = (byte)this.getParam("effspx", -1);
        this.extraEffects = new byte[2];
        this.extraEffects[0] = (byte)this.getParam("ea1", -1);
        this.extraEffects[1] = (byte)this.getParam("ea2", -1);
        if(effectIndex != -1) {
            this.effectSprite = SpriteRenderer.getKSprite(skillSpriteNames[effectIndex] + ".sprite", skillSpriteNames[effectIndex]);
            this.effectSprite.setSequence(this.getParam("effact", 5));
            this.effectSprite.loaded = false;
        }

        switch(kind) {
            case 8:
            case 37: {
                // Sprites are positioned around GameWorld.player, not the caster, and the spacing
                // is the first sprite's box width.
                int stagger = this.getParam("i", 5);
                int boxWidth = this.sprites[0].animation.getBoxWidth();
                short originX = GameWorld.player.posX;
                short originY = GameWorld.player.posY;
                byte total = this.spriteCount;

                // first sprites spread left/right of the player, later ones up/down; later sprites start delayed
                for(int n = 0; n < total; ++n) {
                    int dx;
                    int dy;
                    if(n <= 2) {
                        dx = n % 2 == 1 ? 1 : -1;
                        dy = 0;
                    } else {
                        dx = 0;
                        dy = n % 2 == 1 ? 1 : -1;
                    }

                    if(n == 0) {
                        this.sprites[n].setPosition(originX, originY);
                    } else {
                        this.sprites[n].setPosition(originX + dx * boxWidth, originY + dy * boxWidth);
                        this.delayTimers[n] = (byte)(this.delayTimers[n] + stagger * ((n - 1) / 4 + 1));
                    }
                }
                break;
            }
            case 34:
            case 35:
                // Maps the caster direction to an action: 0 to 2, 1 to 0, 2 to 1 and 3 to 3; any
                // other direction keeps the action of the first frame.
                switch(this.caster.direction) {
                    case 0:
                        this.sprites[0].setAction(2);
                        break;
                    case 1:
                        this.sprites[0].setAction(0);
                        break;
                    case 2:
                        this.sprites[0].setAction(1);
                        break;
                    case 3:
                        this.sprites[0].setAction(3);
                        break;
                    default:
                        break;
                }

                if(kind == 35) {
                    // Power is added to the shake strength, and Enemy.shakeStrength keeps it after
                    // this skill ends.
                    this.strength = (byte)(this.strength + this.power);
                    Enemy.shakeStrength = this.strength;
                }

                this.sprites[0].setPosition(this.caster.posX, this.caster.posY);
                break;
            case 36:
                // Power lengthens the lifetime, which is also published as Enemy.shakeTime.
                this.lifetime = (short) (this.lifetime + this.power);
                Enemy.shakeTime = this.lifetime;
                this.sprites[0].setAction(0);
                this.sprites[0].setPosition(this.caster.posX, this.caster.posY);
                break;
            case 38:
                // For kinds 38 to 40 the hit box fields act as per-tick motion, because update
                // adds them to the position. Here sprites 0 and 2 move along y and sprites 1 and 3
                // along x, with strength as the speed, all starting 20 above the caster.
                for (index = 0; index < this.sprites.length; index++) {
                    this.sprites[index].setAction(index << 1);
                    this.sprites[index].setPosition(this.caster.posX, this.caster.posY - 20);
                    if (index % 2 == 0) {
                        this.sprites[index].hitBoxHeight = (byte)(this.strength * (index < 2 ? 1 : -1));
                    } else {
                        this.sprites[index].hitBoxWidth = (byte)(this.strength * (index < 2 ? -1 : 1));
                    }
                }
                break;
            case 39:
                // Each of the four sprites moves on both axes, so the paths are diagonal; the
                // actions are the odd values 1, 3, 5 and 7.
                for (index = 0; index < this.sprites.length; index++) {
                    this.sprites[index].setAction((index << 1) + 1);
                    this.sprites[index].setPosition(this.caster.posX, this.caster.posY - 20);
                    if (index == 1 || index == 2) {
                        this.sprites[index].hitBoxHeight = (byte)(-this.strength);
                    } else {
                        this.sprites[index].hitBoxHeight = (byte)(this.strength);
                    }

                    this.sprites[index].hitBoxWidth = (byte)(this.strength * (index <= 1 ? -1 : 1));
                }
                break;
            case 40:
                // Eight sprites take actions 0 to 7: of the even indexes, 0 and 4 move vertically
                // and 2 and 6 horizontally, and the odd indexes move diagonally.
                for (index = 0; index < this.sprites.length; index++) {
                    this.sprites[index].setAction(index);
                    this.sprites[index].setPosition(this.caster.posX, this.caster.posY - 20);
                    if (index % 2 == 0) {
                        if (index == 0 || index == 4) {
                            this.sprites[index].hitBoxHeight = (byte)(this.strength * (index == 0 ? 1 : -1));
                        } else {
                            this.sprites[index].hitBoxWidth = (byte)(this.strength * (index == 2 ? -1 : 1));
                        }
                    } else {
                        if (index == 1 || index == 7) {
                            this.sprites[index].hitBoxHeight = (byte)(this.strength);
                        } else {
                            this.sprites[index].hitBoxHeight = (byte)(-this.strength);
                        }

                        this.sprites[index].hitBoxWidth = (byte)(this.strength * (index <= 3 ? -1 : 1));
                    }
                }
                break;
            case 41: {
                // The effect sprite is centered on the screen at fixed depth 2000, and sprite 0 is
                // placed at the world point under the screen center. Sound is switched off until
                // update finds every sprite done.
                short halfWidth = (short)(GameWorld.screenWidth >> 1);
                short halfHeight = (short)(GameWorld.screenHeight >> 1);
                this.effectSprite.setPosition(halfWidth, halfHeight);
                this.effectSprite.setFixedDepth(2000);
                this.effectSprite.loaded = true;
                this.sprites[0].mirrored = true;
                this.sprites[0].pendingAction = 2000;
                this.sprites[0].setPosition(GameWorld.camera.getViewX() + halfWidth, GameWorld.camera.getViewY() + halfHeight);
                GameWorld.soundEnabled = false;
                break;
            }
            case 42:
                // Kind 42 also turns sound off, starting its sprite one pixel below the caster.
                this.sprites[0].setPosition(this.caster.posX, this.caster.posY + 1);
                GameWorld.soundEnabled = false;
                break;
            default:
                break;
        }

        this.params.clear();
        this.params = null;
    }

    public final void update() {
        // Returns at once after the skill has ended, so update can keep being called on a finished
        // skill.
        if(!this.active) {
            return;
        }
        switch(this.effectKind) {
            case 35:
            case 36:
                // Kinds 35 and 36 snap sprite 0 back onto the caster each tick, before the sprite
                // loop runs.
                this.sprites[0].setPosition(this.caster.posX, this.caster.posY);
                break;
            case 41:
                if(this.effectSprite != null) {
                    this.effectSprite.loaded = true;
                    this.effectSprite.tick();

                    // Queues one image at four positions, x 0 or 120 and y 0 or 160, and holds
                    // sprite 0 with a one-tick delay until the effect sprite reaches its last
                    // frame.
                    for(int corner = 0; corner < 4; ++corner) {
                        SpriteRenderer.queueImage(135, corner % 2 * 120, corner / 2 * 160, 20, 0, '\u07cf');
                    }

                    if(this.effectSprite.isLastFrame()) {
                        this.delayTimers[0] = 0;
                        this.effectSprite = null;
                    } else {
                        this.delayTimers[0] = 1;
                    }
                }

                if(this.effectSprite == null) {
                    // After the effect sprite is cleared, a full-screen rectangle is queued on
                    // every tick.
                    SpriteRenderer.queueRect((byte)1, 0, 0, GameWorld.screenWidth, GameWorld.screenHeight, true, (byte)20, 0, '\u07cf');
                }
                break;
            default:
                break;
        }

        int finished = 0;

        // finished counts the slots that are empty or were released in this pass; when it equals
        // spriteCount, the skill winds down.
        for(int i = 0; i < this.spriteCount; ++i) {
            if(this.sprites[i] == null) {
                ++finished;
            } else if(this.delayTimers[i] != 0) {
                --this.delayTimers[i];
                this.sprites[i].animation.loaded = false;
            } else {
                this.sprites[i].update();
                this.sprites[i].animation.loaded = true;
                Actor sprite = this.sprites[i];
                // Adds the hit box values as motion; only kinds 38 to 40 set them nonzero in
                // setup.
                sprite.posX = (short)(sprite.posX + this.sprites[i].hitBoxWidth);
                sprite.posY = (short)(sprite.posY + this.sprites[i].hitBoxHeight);
                if(this.sprites[i].animation.isLoopFinished()) {
                    this.elapsed = this.elapsed + 1;
                    // Entering the last frame starts a tremor with the tre strength.
                    if(++this.frameIndex[i] < this.frames.length) {
                        if(this.frameIndex[i] == this.frames.length - 1) {
                            GameWorld.startTremor(this.trembling, 2, 0);
                        }

                        this.sprites[i].setAction(this.frames[this.frameIndex[i]]);
                    } else if(this.effectKind != 38 && this.effectKind != 39 && this.effectKind != 40) {
                        if(this.lifetime != 0 && this.elapsed <= this.lifetime) {
                            this.frameIndex[i] = 0;
                            this.sprites[i].setAction(this.frames[0]);
                        } else {
                            this.releaseSprite(i);
                            ++finished;
                        }
                    } else if(GameWorld.isOffScreen(this.sprites[i])) {
                        this.releaseSprite(i);
                        ++finished;
                    }
                }
            }
        }

        if(finished == this.spriteCount) {
            // If an effect sprite is left, the skill stays active until that sprite completes a
            // loop; ending always starts a tremor of strength 0.
            if(this.effectSprite != null) {
                this.effectSprite.tick();
                if(this.effectSprite.isLoopFinished()) {
                    GameWorld.startTremor(0, 2, 0);
                    this.active = false;
                }
            } else {
                GameWorld.startTremor(0, 2, 0);
                this.active = false;
            }

            // Sound is switched back on for kinds 41 and 42 on every tick where all sprites are
            // done, even while the effect sprite is still playing.
            if(this.effectKind == 41 || this.effectKind == 42) {
                GameWorld.soundEnabled = true;
            }
        }
    }

    public final void draw() {
        // The effect sprite is drawn whenever it is set, even if the skill is inactive or hidden.
        if(this.effectSprite != null) {
            this.effectSprite.redraw();
        }

        if(this.active && !this.hidden) {
            for(int i = 0; i < this.spriteCount; ++i) {
                if(this.sprites[i] != null) {
                    // World positions are turned into screen positions by subtracting the camera
                    // view origin.
                    this.sprites[i].paint(this.sprites[i].posX - GameWorld.camera.getViewX(), this.sprites[i].posY - GameWorld.camera.getViewY());
                }
            }

        }
    }

    /**
     * params is set to null at the end of setup, so any call after setup returns the default.
     */
    private int getParam(String key, int defaultValue) {
        Object value;
        return this.params != null && (value = this.params.get(key)) != null?((Integer)value).intValue():defaultValue;
    }

    /**
     * A slot set to null here is counted as finished by update on every later tick.
     */
    private void releaseSprite(int slot) {
        if(this.sprites[slot] != null) {
            this.sprites[slot].animation = null;
            this.sprites[slot] = null;
        }
    }
}
