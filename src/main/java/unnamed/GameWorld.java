package unnamed;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import basic.BeginMidlet;
import javax.microedition.lcdui.Graphics;

public final class GameWorld extends Component implements ActionListener {
   public static int frameCounter;
   public static TileMap camera;
   private static byte cameraSpeed = 10;
   private static byte cameraMode;
   private static short viewTileX;
   private static short viewTileY;
   private static Actor focusSprite;
   private static DataStream cameraScript;
   private static Actor[] allSprites;// 所有
   public static Enemy player;
   public static Vector npcList = new Vector();
   private static Vector buildingList = new Vector();
   private static Vector enemies = new Vector();
   private static Vector effects = new Vector();
   private static Vector skillEffects = new Vector();
   private static Vector teleports = new Vector();
   private static Vector mapObjects = new Vector();
   private static Vector groundItems = new Vector();
   private static Vector pickupEffects;
   private static byte loadState;
   private static DataStream tileScript;
   private static DataStream pendingScript;
   public static DataStream activeScript;
   private static DataStream nextScript;
   private static String scriptEntry;
   private static short touchedBoxId;
   public static boolean locked;
   private static boolean canAttack = true;
   // Trigger areas, four entries each: script name, tile x, tile y, action name
   private static Vector triggerAreas = new Vector();
   private static byte mapTone;
   private static short[] blockedArea = null;
   private static String touchScriptName = "";
   private static short boundLeft;
   private static short boundTop;
   private static short boundRight;
   private static short boundBottom;
   public static boolean inputLocked;
   private static byte skillIndex = 0;
   private static short[] skillIds = {18};
   private static boolean keyNum1Enabled = true;
   private static boolean mapCanFly = true;
   private static boolean canFly = false;
   private static boolean tempCanFly;
   // Key masks (Integer) that end the current key hook
   static Vector hookKeys;
   private DataStream hookScript;
   public boolean savedLocked;
   private boolean needEveryKey;
   private String promptText;
   private static Vector cueTexts = new Vector();
   private static byte[] cueTimers = new byte[0];
   public static Skill activeSkill;// 下方技能
   private static Actor touchTarget;
   public static Npc pendingNpc;
   private static short touchedNpcId;
   private static boolean scriptPending;
   private static String lastScriptPath = "";
   private static boolean showEnemies = true;
   private static boolean loadMapEnemies = true;
   private static boolean lastLoadMapEnemies = true;
   private static boolean needRefresh;
   public static boolean eventSnapshot;
   private static DataStream introScript;
   private static boolean hurtAreasActive;
   private static Vector hurtAreas;
   private boolean keepEventSnapshot;
   private static DataTable objectDb;
   public static Vector missions = new Vector();
   public static Vector onlyMissionIds = new Vector();
   private static Vector resourceIds = new Vector();
   private static int tickCount = 0;
   private static byte tremorType = 0;
   private static byte tremorAmount;
   private static short tremorLength;
   private static short cycleLength;
   private static short cycleTimer;
   private static short cycleRepeatsLeft;
   private static byte cycleInterval;
   private static int tremorFrames = 0;
   public static boolean soundEnabled = true;
   private static boolean enemyAiRun = true;
   private static short bossHpPercent;
   private static short enemyCountTrigger = -1;
   private static short playerHpTrigger = -1;
   private static Enemy boss;
   private static short countdownTicks;
   private static short countdownSeconds;
   private static boolean countdownActive;
   public static boolean gameOver;
   public static boolean firstRun = true;
   public static byte difficulty = 3;
   public static boolean devMode;// 测试模式
   public static boolean cameraOffsetX;
   public static boolean rewardsDisabled;
   private static short boostPercent;
   private static byte[] repetitionIds;
   private short[] repetitionPicks = new short[2];
   private Vector enemyRemovals = new Vector();
   private short bossMoney;
   private byte[] physicDropIds;
   private byte[] weaponDropIds;
   private byte[] recoveryDropIds;
   private short[] physicDropChances;
   private short[] weaponDropChances;
   private short[] recoveryDropChances;
   private int npcCheckTick = 0;
   private static byte[] fireData;
   private static int fireDelay;
   private static byte fireIndex;
   private static DataStream deathScript;
   private static Vector hitSprites = null;
   public static short[][] slotPositions = new short[4][2];
   private static byte wanderRange = 80;
   private byte swarmHitCount;
   private static boolean bossAiRun = true;
   private byte minionAttackDelay = 30;
   private static byte[] bossSkillIds;
   private static boolean bossDeathPlayed;
   private static Skill bossSkill;
   private static byte hitCount;
   private static Vector areaEffects = new Vector();
   private short minionTimer;
   private boolean minionShown;
   private static short[] minionXRange;
   private byte loadMode;
   private static String[] loadingTips;
   private static byte tipIndex;
   private static Image ringSnapshot;
   private static boolean ringTransition;
   private static int ringRadius;
   private boolean flashing;
   private byte flashTimer;
   private boolean leavesFalling;
   public static byte[] slotKinds = new byte[4];
   public static byte[] slotIds = new byte[4];
   public static GameEvent[] quickItems = new GameEvent[4];
   private static Enemy bossBarEnemy;
   private static byte bossBarTimer;
   private static short[][] drawPoints = new short[][]{{0, (short) (MainCanvas.canvasHeight - 54)}, {32, (short) (MainCanvas.canvasHeight - 41)}, {(short) (MainCanvas.canvasWidth - 24 - 32), (short) (MainCanvas.canvasHeight - 41)}, {(short) (MainCanvas.canvasWidth - 24), (short) (MainCanvas.canvasHeight - 54)}};
   private Sprite focusArrow;
   private short focusArrowX;
   private short focusArrowY;
   private short focusArrowCountdown;
   private boolean focusArrowVisible;
   private Sprite eventHintSprite;// 事件提示
   private static Sprite cursorSprite;
   private Sprite rageSprite;
   private int shownHp;
   private int shownMp;
   private static boolean blackScreenEnabled;
   private static boolean blackScreenRequested;
   private static short blackScreenTimer;
   private static short blackScreenFade = 3;
   private static short blackScreenTarget = 50;
   private static boolean playerHudVisible = true;
   private static boolean flashActive;
   private static int flashEndTick;
   private static int flashColor = 0;
   private static RecordStoreStream recordStream = null;
   private static String saveSuffix = "a";
   private static String recordName = new StringBuffer().append("record").append(GameWorld.saveSuffix).toString();
   private static String rmsName = new StringBuffer().append("rmsN").append(GameWorld.saveSuffix).toString();
   private static String saveName;
   private static String mapLabel = "\u5730\u56fe";
   private static short titleBoxWidth;
   private static short titleBoxHeight;
   private static byte mapTitleTimer;
   private static boolean mapTitleVisible;
   public static String[] levelMessages = new String[]{"", "", "", ""};
   private static short[][] leafPositions;
   private static byte[] leafSpeeds;
   private static short[] leafDistances;
   private static Sprite leafSprite;
   private static byte[][] leafFrames;
   private static byte leafBaseSpeed = 5;
   private static byte windDirection = -1;
   private static Random random = new Random();


   public GameWorld(int x, int y) {
      super(x, y);
      blockedArea = new short[4];
   }

   /*为对话事件增加信息*/
   private static void addTrigger(String path, int x, int y, String key) {
      // Each record takes four consecutive slots: path, x (Integer), y (Integer), key. Every
      // reader steps by 4 and casts by position, so all four must always be added or removed
      // together.
      triggerAreas.addElement(path);
      triggerAreas.addElement(new Integer(x));
      triggerAreas.addElement(new Integer(y));
      triggerAreas.addElement(key);
   }

   // 移除指定路径的对话事件
   private static void removeTriggersByPath(String path) {
      // Walks backwards one record at a time, so removing a record never shifts a record that has
      // not been checked yet. Four removals at the same index delete the whole record. An empty
      // vector starts at -4 and returns at once.
      int i = triggerAreas.size();
      i -= 4;

      do {
         if (i < 0) return;

         String recordPath;
         if ((recordPath = (String) triggerAreas.elementAt(i)).equals(path)) {
            triggerAreas.removeElementAt(i);
            triggerAreas.removeElementAt(i);
            triggerAreas.removeElementAt(i);
            triggerAreas.removeElementAt(i);
         }

         i -= 4;
      } while (true);
   }

   // 移除指定 key 的对话事件
   private static void removeTriggersByKey(String key) {
      int i = triggerAreas.size();
      i -= 4;

      do {
         if (i < 0) return;

         String recordKey;
         // Offset 3 of a record is its key. This matches on the key, while removeTriggersByPath
         // matches on the path at offset 0.
         if ((recordKey = (String) triggerAreas.elementAt(i + 3)).equals(key)) {
            triggerAreas.removeElementAt(i);
            triggerAreas.removeElementAt(i);
            triggerAreas.removeElementAt(i);
            triggerAreas.removeElementAt(i);
         }

         i -= 4;
      } while (true);
   }

   // 参数：对话角，对话，是否远程 /* 设置对话 */
   private void focusCamera(Actor target, DataStream script, boolean wait) {
      focusSprite = target;
      cameraMode = 2;
      setCameraScript(script, wait);
   }

   // 初始化对话
   private static void setCameraScript(DataStream script, boolean wait) {
      // When wait is false, the script argument is ignored and cameraScript is cleared.
      if (wait) {
         GameWorld.cameraScript = script;
         script.running = false;
         return;
      }
      cameraScript = null;
   }

   public static void closeMapState() {
      // Sets loadState to 1, then releases the pending NPC's resource and clears the reference.
      loadState = 1;
      if (pendingNpc != null) {
         Util.pushScreen(pendingNpc.script, false);
         pendingNpc.script = null;
         pendingNpc = null;
      }
   }

   public static void addNpc(Npc npc) {
      // Every add also records the image id and sets needRefresh, so the draw list is rebuilt on
      // the next pass.
      registerResource(npc.animation.imageId);
      npcList.addElement(npc);
      needRefresh = true;
   }

   /**
    * Searches from the end, so when several actors share an id the most recently added one is
    * returned. Returns null when none match.
    */
   public static Actor findById(int id, Vector vector) {
      int size = vector.size();

      for (int i = size - 1; i >= 0; --i) {
         Actor sprite;
         if ((sprite = (Actor) vector.elementAt(i)).frameIndex == id) return sprite;
      }

      return null;
   }

   private static void addBuilding(BlinkingSprite building) {
      registerResource(building.animation.imageId);
      buildingList.addElement(building);
      needRefresh = true;
   }

   private static void addEnemy(Enemy enemy) {
      registerResource(enemy.animation.imageId);
      if (enemy.effectSprite != null) {
         registerResource(enemy.effectSprite.imageId);
      }

      if (enemy.auxSprite != null) {
         registerResource(enemy.auxSprite.imageId);
      }

      // Adding an actor in state 3 also clears the event state, the enemy database and the Util
      // cache.
      if (enemy.enemyKind == 3) {
         GameEvent.clearDbCaches();
         Enemy.enemyDb = null;
         Util.clearCache();
      }

      enemies.addElement(enemy);
      needRefresh = true;
   }

   /*按顺序合并 player、npcList、buildingList、enemies、effects、
    * 激活技能的精灵、mapObjects、groundItems 到 allSprites；
    * withEnemies 为 false 时不含 enemies 和 effects */
   private static void rebuildSpriteList(boolean withEnemies) {
      int npcCount = npcList.size();
      int buildingCount = buildingList.size();
      int enemyCount = enemies.size();
      int effectCount = effects.size();

      // Zeroing the counts, instead of skipping the loops, also leaves enemies and effects out of
      // the array size, so later offsets stay packed.
      if (!withEnemies) {
         enemyCount = 0;
         effectCount = 0;
      }
      int skillPartCount = 0;
      int skillCount = skillEffects.size();

      // This first pass only counts skill parts so the array can be sized. The second pass below
      // must use the same level test, or the offsets would not match.
      for (int h = 0; h < skillCount; ++h) {
         Skill skill;
         if ((skill = (Skill) skillEffects.elementAt(h)).active) {
            skillPartCount += skill.spriteCount;
         }
      }

      int actorCount = mapObjects.size();
      int itemCount = groundItems.size();
      allSprites = new Actor[npcCount + 1 + buildingCount + enemyCount + effectCount + skillPartCount + actorCount + itemCount];

      if (player != null) {
         allSprites[0] = player;
      }

      int index;
      for (index = 0; index < npcCount; ++index) {
         allSprites[index + 1] = (Actor) npcList.elementAt(index);
      }

      for (index = 0; index < buildingCount; ++index) {
         allSprites[index + 1 + npcCount] = (Actor) buildingList.elementAt(index);
      }

      for (index = 0; index < enemyCount; ++index) {
         allSprites[index + 1 + npcCount + buildingCount] = (Actor) enemies.elementAt(index);
      }

      for (index = 0; index < effectCount; ++index) {
         allSprites[index + 1 + npcCount + buildingCount + enemyCount] = (Actor) effects.elementAt(index);
      }

      int i = 0;

      int j;
      for (j = 0; j < skillCount; ++j) {
         Skill skill;
         if ((skill = (Skill) skillEffects.elementAt(j)).active) {
            byte partCount = skill.spriteCount;

            for (int part = 0; part < partCount; ++part) {
               allSprites[npcCount + 1 + buildingCount + enemyCount + effectCount + i] = skill.sprites[part];
               ++i;
            }
         }
      }

      for (j = 0; j < actorCount; ++j) {
         allSprites[j + 1 + npcCount + buildingCount + enemyCount + effectCount + skillPartCount] = (Actor) mapObjects.elementAt(j);
      }

      for (j = 0; j < itemCount; ++j) {
         allSprites[j + 1 + npcCount + buildingCount + enemyCount + effectCount + skillPartCount + actorCount] = (Actor) groundItems.elementAt(j);
      }

   }

   // 判断角色是否在屏幕外
   public static boolean isOffScreen(Actor sprite) {
      // Returns true when the sprite has no image or when its box, anchored at bottom centre (x -
      // w/2, y - h), does not meet the camera view.
      if (sprite != null && sprite.animation != null) {
         short x = sprite.posX;
         short y = sprite.posY;
         int w = sprite.animation.getBoxWidth();
         int h = sprite.animation.getBoxHeight();
         return isRectOffScreen(x - (w >> 1), y - h, w, h);
      } else return true;
   }

   private static boolean isRectOffScreen(int x, int y, int w, int h) {
      short cw = MainCanvas.canvasWidth;
      short ch = MainCanvas.canvasHeight;
      return !Util.intersects(x, y, w, h, camera.getViewX(), camera.getViewY(), cw, ch);
   }

   // 重置主角 /* 重置主角 */
   public static void resetPlayerAnim() {
      player.setIdle(false);
   }

   /* state 3: 主角交互（记录碰到的对象）；5: 也检测与主角的碰撞；1: 不检测 */
   private static boolean canMoveTo(int x, int y, int w, int h, int state) {
      boolean block = false;
      if (state == 3) {
         block = true;
         // collidesWithSprites returns true when nothing is hit, so a false result here means an
         // enemy is in the way.
         if (showEnemies && !collidesWithSprites(true, x, y, w, h, enemies, true)) return false;
      } else if (state == 5) {
         if (!player.flying && Util.intersects(x, y, w, h, player.posX - player.boxWidth / 2, player.posY - player.boxHeight, player.boxWidth, player.boxHeight)) {
            blockedArea[0] = (short) (player.posY - player.boxHeight - 1);
            blockedArea[1] = (short) (player.posY + 1);
            blockedArea[2] = (short) (player.posX - player.boxWidth / 2);
            blockedArea[3] = (short) (player.posX + player.boxWidth / 2);
            return false;
         }
      } else if (state == 1) return true;

      if (!collidesWithSprites(block, x, y, w, h, mapObjects, false)) return false;

      // States 3 and 5 are blocked by buildings as well. For any other state this test is skipped,
      // so buildings never block it.
      if (state != 3 && state != 5 || collidesWithSprites(block, x, y, w, h, buildingList, false)) {

         if (!collidesWithSprites(block, x, y, w, h, npcList, false)) return false;
         if (camera.getEvents() != null) {
            MenuResourceEntry[] objects = camera.getEvents();

            for (int n = 0; n < objects.length; ++n) {
               // Map objects and message cells are in 16-pixel tile units, so shifting by 4 gives
               // pixels. For example, tile 3 starts at x = 48.
               int objX = objects[n].tileX << 4;
               int objY = objects[n].tileY << 4;
               if (Util.intersects(x, y, w, h, objX, objY, 16, 16)) {
                  blockedArea[0] = (short) (objY - 2);
                  blockedArea[1] = (short) (objY + 16 + 1);
                  blockedArea[2] = (short) (objX - 1);
                  blockedArea[3] = (short) (objX + 16 + 2);
                  if (block) {
                     String path = objects[n].path;
                     // The tile script is reloaded only when the path changes or no script is held
                     // yet. Touching the same object again reuses the loaded script.
                     if (!lastScriptPath.equals(path) || tileScript == null) {
                        tileScript = SpriteRenderer.loadScript(path, MainCanvas.mapView);
                        lastScriptPath = path;
                     }

                     scriptEntry = "main";
                     scriptPending = true;
                  }

                  return false;
               }
            }
         }

         int size = triggerAreas.size();
         for (int n = 0; n < size; n += 4) {
            int msgX = ((Integer) triggerAreas.elementAt(n + 1)).intValue() << 4;
            int msgY = ((Integer) triggerAreas.elementAt(n + 2)).intValue() << 4;
            if (Util.intersects(x, y, w, h, msgX, msgY, 16, 16)) {
               blockedArea[0] = (short) (msgY - 2);
               blockedArea[1] = (short) (msgY + 16 + 1);
               blockedArea[2] = (short) (msgX - 1);
               blockedArea[3] = (short) (msgX + 16 + 2);
               return false;
            }
         }

         return true;
      }
      return false;
   }

   // 碰到其它东西
   private static boolean collidesWithSprites(boolean interact, int x, int y, int w, int h, Vector sprites, boolean enemyList) {
      // With enemyList set, the vector is cast to Enemy, so it must hold only Enemy instances. A flying
      // player, or one with attackType 2, passes through enemies when interact is set.
      if (interact && enemyList && (player.flying || player.attackType == 2)) {
         return true;
      }

      int size = sprites.size();

      for (int n = size - 1; n >= 0; --n) {
         Actor sprite;
         // When interact is set, the player's current focus target never blocks, so the player can stay
         // in contact with it.
         if ((sprite = (Actor) sprites.elementAt(n)).movable && (!interact || player.follower != sprite)) {
            short sx = sprite.posX;
            short sy = sprite.posY;
            Enemy enemy;
            if ((!enemyList || (enemy = (Enemy) sprites.elementAt(n)).battleState == 0 && enemy.actionId != 6 && enemy.enemyKind != 5 && enemy.enemyKind != 9)
                  && (!sprite.mirrored || sprite.pendingAction != 0)) {
               // Speed 6 sprites use their image hit boxes, and only while frameIndex is 0 or
               // less. Speed 2 sprites are cast to BlinkingSprite and block only while CLOSED or
               // LOCKED. All other sprites use a box anchored at bottom centre, boxWidth wide
               // and boxHeight tall.
               if (sprite.speed == 6) {
                  if (sprite.frameIndex <= 0) {
                     short[] box;
                     for (int b = 0; (box = sprite.animation.getBoxAt(b)) != null; ++b) {
                        if (Util.intersects(sprite.posX + box[0], sprite.posY + box[1], box[2], box[3], x, y, w, h)) {
                           blockedArea[0] = (short) (sprite.posY + box[1] - 1);
                           blockedArea[1] = (short) (sprite.posY + box[1] + box[3] + 1);
                           blockedArea[2] = (short) (sprite.posX + box[0] - 1);
                           blockedArea[3] = (short) (sprite.posX + box[0] + box[2] + 1);
                           return false;
                        }
                     }
                  }
               } else if (sprite.speed == 2 && (((BlinkingSprite) sprite).mode == BlinkingSprite.MODE_NONE || ((BlinkingSprite) sprite).mode == BlinkingSprite.MODE_DONE)) {
                  short[] box;
                  for (int b = 0; (box = sprite.animation.getBoxAt(b)) != null; ++b) {
                     if (Util.intersects(sprite.posX + box[0], sprite.posY + box[1], box[2], box[3], x, y, w, h)) {
                        if (interact) {
                           touchTarget = sprite;
                        }
                        blockedArea[0] = (short) (sprite.posY + box[1] - 1);
                        blockedArea[1] = (short) (sprite.posY + box[1] + box[3] + 1);
                        blockedArea[2] = (short) (sprite.posX + box[0] - 1);
                        blockedArea[3] = (short) (sprite.posX + box[0] + box[2] + 1);
                        return false;
                     }
                  }
               } else if (Util.intersects(x, y, w, h, sx - sprite.boxWidth / 2, sy - sprite.boxHeight, sprite.boxWidth, sprite.boxHeight)) {
                  if (interact) {
                     touchTarget = sprite;
                  }

                  blockedArea[0] = (short) (sprite.posY - sprite.boxHeight - 3);
                  blockedArea[1] = (short) (sprite.posY + 2);
                  blockedArea[2] = (short) (sprite.posX - sprite.boxWidth / 2 - 1);
                  blockedArea[3] = (short) (sprite.posX + sprite.boxWidth / 2 + 2);
                  return false;
               }
            }
         }
      }

      return true;
   }

   // 是否在地图区域外
   private static boolean isOutOfBounds(int x, int y) {
      // When the point leaves the map bounds, blockedArea is filled with bottom - 1, top, right,
      // left, which is not the top, bottom, left, right order used for real obstacles.
      if (x >= boundLeft && x < boundRight && y >= boundTop && y < boundBottom) {
         return false;
      }
      blockedArea[0] = (short) (boundBottom - 1);
      blockedArea[1] = boundTop;
      blockedArea[2] = boundRight;
      blockedArea[3] = boundLeft;
      return true;
   }

   public static boolean isWalkableTile(int x, int y) {
      if (x >= boundLeft && x < boundRight && y >= boundTop && y < boundBottom) {
         // Pixel to tile: x = 37 gives column 2. The column and row are checked against the map
         // size as well as the bounds, because the bounds may be larger than the map.
         int col = x / 16;
         int row = y / 16;
         if (col < 0 || col >= camera.getCols() || row < 0 || row >= camera.getRows()) {
            return false;
         }

         int layerCount = camera.getLayerCount();
         for (int layer = 0; layer < layerCount; ++layer) {
            TileFrame tile;
            // 任一层中 tileX 为 0 的图块不可通行
            if ((tile = camera.getTile(layer, col, row)) != null && tile.tileX == 0) {
               blockedArea[0] = (short) ((row << 4) - 1);
               blockedArea[1] = (short) (row + 1 << 4);
               blockedArea[2] = (short) (col << 4);
               blockedArea[3] = (short) (col + 1 << 4);
               return false;
            }
         }

         return true;
      } else {
         blockedArea[0] = (short) (boundBottom - 1);
         blockedArea[1] = boundTop;
         blockedArea[2] = boundRight;
         blockedArea[3] = boundLeft;
         return false;
      }
   }

   public static boolean spritesOverlap(Actor sprite1, Actor sprite2) {
      return Util.intersects(sprite1.posX - sprite1.boxWidth / 2, sprite1.posY - sprite1.boxHeight, sprite1.boxWidth, sprite1.boxHeight, sprite2.posX - sprite2.boxWidth / 2, sprite2.posY - sprite2.boxHeight, sprite2.boxWidth, sprite2.boxHeight);
   }

   private void playKillSkill() {
      // Starts only when no skill is running and the player is not already in action state 3.
      // skillIndex then moves on, wrapping at the table length, so with a single entry it always
      // stays 0.
      if (player.actionId != 3 && GameWorld.activeSkill == null) {
         (GameWorld.activeSkill = new Skill(this, player)).setup(skillIds[skillIndex], null);
         skillIndex = (byte) (++skillIndex % skillIds.length);
         player.actionId = 3;
         player.attackType = GameWorld.activeSkill.type;
         player.attackPhase = 0;
         player.invincibleTimer = 5;
         player.canBeHit = false;
         Enemy.rageLevel = 0;
      }
   }

   // 跑步：方向键快速按两次（MainCanvas.repeatKey）时，动作 9 按 jumpStep 加速移动，序列播完回到站立
   private static void startRun() {
      Enemy.resetJump();
      player.actionId = 9;
   }

   // 右软键：打开游戏内暂停菜单
   public static void openPauseMenu(String name) {
      MainCanvas.showDepotMenu();
   }

   // 飞行模式切换
   private static void setFlyMode(boolean flag, boolean refresh) {
      player.flying = flag;
      // Flying uses a step of 10 instead of 8 and swaps in the flying sprites. The current
      // auxSprite (initActor's effect layer) must be non-null, because its image path is reused.
      if (player.flying) {
         player.hitBoxWidth = 10;
         player.hitBoxHeight = 10;
         player.animation = SpriteRenderer.getKSprite("/flya.sprite", "/actor1.png");
         player.auxSprite = SpriteRenderer.getKSprite("/flyb.sprite", player.auxSprite.imageName);
         player.setFlying(false);
         player.setIdle(true);
         return;
      }

      player.animation = SpriteRenderer.getKSprite("/actor1.sprite", "/actor1.png");
      player.hitBoxWidth = 8;
      player.hitBoxHeight = 8;
      player.mirrored = false;
      player.drawOffset = 0;
      player.isShielded = false;
      player.flySprite = null;
      player.setIdle(true);
   }

   // 尝试收集物品 /* 自动窃取 */
   /*force 强制获取事件物品*/
   private boolean tryAutoPickup(boolean force) {
      int size = cueTexts.size();
      if (size > 0) {
         String last;
         // If the last logged message is either of the two refusal strings, pickup is skipped
         // entirely. This stops the same refusal from being logged again every frame.
         if ((last = (String) cueTexts.elementAt(size - 1)).equals("\u7269\u54c1\u680f\u5df2\u6ee1") || last.equals("\u91d1\u94b1\u5df2\u4e0a\u9650")) {
            return false;
         }
      }

      // Walks backwards because a collected item is removed from groundItems during the loop.
      for (int i = groundItems.size() - 1; i >= 0; --i) {
         GameEvent item;
         item = (GameEvent) groundItems.elementAt(i);

         // Kind 3 items are collected only when their frameIndex appears in some scene's event id
         // lists; the match holds for this item alone.
         boolean match = false;
         if (item.kind == 3 && !force) {
            int sceneCount = missions.size();

            for (int sceneIndex = 0; sceneIndex < sceneCount; ++sceneIndex) {
               Scene scene;
               if ((scene = (Scene) missions.elementAt(sceneIndex)).enemyGoalCount > 0) {
                  for (int goal = 0; goal < scene.enemyGoalCount; ++goal) {
                     for (int entry = 0; entry < scene.enemyTypes[goal].length; ++entry) {
                        if (scene.enemyTypes[goal][entry] == item.frameIndex) {
                           match = true;
                           break;
                        }
                     }

                     if (match) {
                        break;
                     }
                  }
               }
            }
         }

         // Kind 4 items are always collectable on overlap. Money is refused when adding the amount
         // would go past maxMoney; for example, 990 + 20 against a limit of 1000 is refused.
         if ((item.kind == 4 || force || match) && spritesOverlap(player, item)) {
            if (item.kind == 4 && GameEvent.totalGold + item.amount > GameEvent.maxGold) {
               showCue("\u91d1\u94b1\u5df2\u4e0a\u9650");
            } else if (GameEvent.addToBag(item)) {
               onItemChanged(item, true);
               Actor goods;
               goods = new Actor(this);
               goods.setPosition(item.posX, item.posY);
               goods.animation = SpriteRenderer.getKSprite("/goods.sprite", "/goods.png");
               goods.setAction(goods.animation.getSequenceCount() - 1);
               if (pickupEffects == null) {
                  pickupEffects = new Vector();
               }

               pickupEffects.addElement(goods);
               item.sparkle = null;
               groundItems.removeElement(item);
               needRefresh = true;
               showCue(new StringBuffer().append("\u83b7\u5f97:").append(item.name).toString());
               // A forced or matched pickup ends the scan after one item and returns true. Other
               // pickups continue through the rest of the list.
               if (force || match) {
                  return true;
               }
            } else {
               showCue("\u7269\u54c1\u680f\u5df2\u6ee1");
            }
         }
      }

      return false;
   }

    /**
     * Appends a string to cueTexts and mirrors the list length into cueTimers; the
     * buffer is reallocated on every call, so each call costs a copy of the whole buffer.
     */
    public static void showCue(String text) {
        cueTexts.addElement(text);
        // Keep the old array so its bytes can be carried into the one-longer replacement.
        byte[] oldTimers = cueTimers;
        cueTimers = new byte[cueTexts.size()];
        System.arraycopy(oldTimers, 0, cueTimers, 0, oldTimers.length);
        // Each append grows the buffer by exactly one byte and stores the new log size there, so
        // buffer[i] == i + 1 while the log stays under 128 entries; past 127 the byte cast wraps,
        // e.g. size 128 is stored as -128.
        cueTimers[cueTimers.length - 1] = (byte) cueTexts.size();
    }

    /**
     * Fires the pending target in touchTarget: speed 2 is treated as a BlinkingSprite whose text
     * names a script, speed 1 as an Npc whose own script is run with the "touch" entry.
     * touchTarget is cleared on every path once it is non-null, so a target fires at most once.
     */
    private void activateTarget() {
        int activated;
        if (touchTarget != null) {
            if (touchTarget.speed == 2) {
                BlinkingSprite sprite;
                if ((sprite = (BlinkingSprite) touchTarget).mode != BlinkingSprite.MODE_SHOW) {
                    // A sprite in mode 0 that is already triggered counts as activated
                    // without running any script.
                    if (sprite.mode == 0 && sprite.triggered) {
                        touchTarget = null;
                        activated = 1;
                    } else if (sprite.text != null && !sprite.text.equals("")
                            && (pendingScript = SpriteRenderer.loadScript(sprite.text, this)) != null) {
                        // Resetting loadState to 0 stops the phase-1 input handling in update()
                        // while the script runs.
                        loadState = 0;
                        touchedBoxId = sprite.frameIndex;
                        pendingScript.callMethodByName("main");
                        touchTarget = null;
                        activated = 1;
                    } else {
                        touchTarget = null;
                        activated = 0;
                    }
                } else {
                    touchTarget = null;
                    activated = 0;
                }
            } else {
                Npc npc;
                // A finished NPC is dropped without running its script.
                if (touchTarget.speed == 1 && !(npc = (Npc) touchTarget).dead) {
                    touchedNpcId = npc.frameIndex;
                    String entry = "touch";
                    // Load the NPC's script on first touch
                    if (npc.script == null && npc.scriptPath != null && !npc.scriptPath.equals("")) {
                        npc.script = SpriteRenderer.loadScript(npc.scriptPath, npc.owner);
                    }
                    int running;
                    if (npc.script != null) {
                        npc.script.callMethodByName(entry);
                        running = 1;
                    } else {
                        running = 0;
                    }
                    if (running != 0) {
                        loadState = 0;
                        pendingNpc = (Npc) touchTarget;
                        touchTarget = null;
                        activated = 1;
                    } else {
                        touchTarget = null;
                        activated = 0;
                    }
                } else {
                    touchTarget = null;
                    activated = 0;
                }
            }
        } else {
            activated = 0;
        }
        // The player flag is cleared only when something was activated; otherwise it is left as it
        // was.
        if (activated != 0) {
            player.setIdle(false);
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
        short width = npc.boxWidth;
        short height = npc.boxHeight;
        short halfWidth = (short) (width / 2);
        short top = (short) (posY - height);
        int moved = 0;
        npc.dead = true;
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
                // With stopsWhenBlocked (set for every actor) a fully blocked box stops the move;
                // otherwise the edge tests below still decide, using the possibly shrunk step.
                if (npc.stopsWhenBlocked && !free) {
                    npc.dead = false;
                    npc.blockedSide = -1;
                    break;
                }
                // Without active (cleared for enemy kind 5) only the map bounds stop the move.
                // With it walls stop it and the blocked side is recorded: 0 means only the bottom
                // corner is blocked, 1 only the top, -1 both.
                if (!npc.active) {
                    if (isOutOfBounds(edgeX, top)) {
                        npc.dead = false;
                    } else if (isOutOfBounds(edgeX, posY)) {
                        npc.dead = false;
                    }
                    if (!npc.dead) {
                        npc.blockedSide = -1;
                        break;
                    }
                } else {
                    int topFree = 1;
                    int bottomFree = 1;
                    if (!isWalkableTile(edgeX, top)) {
                        npc.dead = false;
                        topFree = 0;
                    }
                    if (!isWalkableTile(edgeX, posY)) {
                        npc.dead = false;
                        bottomFree = 0;
                    }
                    if (!npc.dead) {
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
                if (npc.dead) {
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
                if (npc.stopsWhenBlocked && !free) {
                    npc.dead = false;
                    npc.blockedSide = -1;
                    break;
                }
                if (!npc.active) {
                    if (isOutOfBounds(posX - halfWidth, posY + (up != 0 ? -step - height : step))) {
                        npc.dead = false;
                    } else if (isOutOfBounds(posX + halfWidth - 1, posY + (up != 0 ? -step - height : step))) {
                        npc.dead = false;
                    }
                    if (!npc.dead) {
                        npc.blockedSide = -1;
                        break;
                    }
                } else {
                    int leftFree = 1;
                    int middleFree = 1;
                    int rightFree = 1;
                    if (!isWalkableTile(posX - halfWidth, posY + (up != 0 ? -step - height : step))) {
                        npc.dead = false;
                        leftFree = 0;
                    }
                    if (!isWalkableTile(posX, posY + (up != 0 ? -step - height : step))) {
                        npc.dead = false;
                        middleFree = 0;
                    }
                    if (!isWalkableTile(posX + halfWidth - 1, posY + (up != 0 ? -step - height : step))) {
                        npc.dead = false;
                        rightFree = 0;
                    }
                    // For vertical moves blockedSide 2 means the left and middle points are clear
                    // and 3 means the right and middle are clear; -1 means neither pair is clear.
                    if (!npc.dead) {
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
                if (npc.dead) {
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
        if (npc.speed == 3 && npc.actionId != 2) {
            Enemy hero = player;
            // Point just in front of the player
            int[] front = new int[2];
            switch (hero.direction) {
                case 0:
                    front[0] = hero.posX;
                    front[1] = hero.posY - hero.hitBoxHeight;
                    break;
                case 1:
                    front[0] = hero.posX;
                    front[1] = hero.posY + hero.hitBoxHeight;
                    break;
                case 2:
                    front[0] = hero.posX - hero.hitBoxWidth;
                    front[1] = hero.posY;
                    break;
                case 3:
                    front[0] = hero.posX + hero.hitBoxWidth;
                    front[1] = hero.posY;
                    break;
                default:
                    break;
            }
            // For a direction outside 0..3 the front point stays at (0, 0).
            if (checkTriggers(posX, posY) || checkTriggers(front[0], front[1])) {
                player.setIdle(true);
            }
        }
    }

    /**
     * Runs a queued trigger first; otherwise, only while loadState is nonzero, scans the
     * trigger areas for one overlapping a player-sized box at (x, y). Tile coordinates are shifted
     * by 4, so tile (3, 2) covers pixels 48..63 by 32..47. Returns true if a script was run or an
     * area was hit.
     */
    private boolean checkTriggers(int x, int y) {
        if (scriptPending && tileScript != null) {
            scriptPending = false;
            loadState = 0;
            tileScript.callMethodByName(scriptEntry);
            return true;
        }
        if (loadState != 0) {
            int size = triggerAreas.size();
            for (int index = 0; index < size; index += 4) {
                int areaX = ((Integer) triggerAreas.elementAt(index + 1)).intValue() << 4;
                int areaY = ((Integer) triggerAreas.elementAt(index + 2)).intValue() << 4;
                if (Util.intersects(x - player.boxWidth / 2, y - player.boxHeight, player.boxWidth, player.boxHeight, areaX, areaY, 16, 16)) {
                    String scriptName = (String) triggerAreas.elementAt(index);
                    // The loaded script is cached by name and reloaded only when a different area
                    // is entered or the last load failed.
                    if (!lastScriptPath.equals(scriptName) || tileScript == null) {
                        tileScript = SpriteRenderer.loadScript(scriptName, this);
                        lastScriptPath = scriptName;
                    }
                    if (tileScript != null) {
                        loadState = 0;
                        tileScript.callMethodByName((String) triggerAreas.elementAt(index + 3));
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
     * alive and not in actions 3, 4, 7 or 9, not flying, and no NPC is active.
     */
    public final void onUpdate() {
        if (state == 1) {
            switch (loadState) {
                case 1:
                    if (locked) {
                        if (player.hp > 0 && player.actionId != 3 && player.actionId != 7 && player.actionId != 4 && player.actionId != 9
                                && !player.flying && pendingNpc == null) {
                            if (hookKeys != null) {
                                // The hooks are scanned from newest to oldest and only the first
                                // held mask is handled in a frame.
                                int index = hookKeys.size() - 1;
                                while (index >= 0) {
                                    int mask = (Integer) hookKeys.elementAt(index);
                                    if ((FlagSet.flags & mask) == 0) {
                                        index--;
                                        continue;
                                    }
                                    // In repeat mode each pressed key removes just its own hook
                                    // and the hook script ends once all are removed; otherwise any
                                    // match ends the hook and restores the saved input state.
                                    if (this.needEveryKey) {
                                        hookKeys.removeElementAt(index);
                                    } else {
                                        if (this.hookScript != null) {
                                            this.hookScript.running = true;
                                            this.hookScript = null;
                                        }
                                        hookKeys = null;
                                        cursorSprite = null;
                                        SpriteRenderer.resetFrames(145);
                                        locked = this.savedLocked;
                                    }
                                    break;
                                }
                                if (this.needEveryKey) {
                                    if (hookKeys.size() == 0) {
                                        if (this.hookScript != null) {
                                            this.hookScript.running = true;
                                            this.hookScript = null;
                                        }
                                        hookKeys = null;
                                    }
                                } else if (this.hookScript != null) {
                                    // While a single-key hook waits, any other key shows the
                                    // prompt again, and only when it is not already the newest
                                    // message, so repeated presses do not stack copies.
                                    if (FlagSet.hasAnyFlag()) {
                                        int messageCount;
                                        if ((messageCount = MainCanvas.popupPairs.size()) > 0) {
                                            String lastMessage;
                                            if (!(lastMessage = (String) MainCanvas.popupPairs.elementAt(messageCount - 1))
                                                    .equals("\u8bf7\u6309\u6570\u5b57" + this.promptText + "\u952e")) {
                                                MainCanvas.showSubtitle("\u8bf7\u6309\u6570\u5b57" + this.promptText + "\u952e", 1000, 500);
                                            }
                                            break;
                                        }
                                        MainCanvas.showSubtitle("\u8bf7\u6309\u6570\u5b57" + this.promptText + "\u952e", 1000, 500);
                                    }
                                    // A waiting single-key hook consumes the whole frame, so no
                                    // menus or movement run.
                                    break;
                                }
                            }
                            if (!inputLocked) {
                                if (FlagSet.testAndClear(2048)) {
                                    this.useSkillSlot(1);
                                    break;
                                }
                                if (FlagSet.testAndClear(4096)) {
                                    this.useSkillSlot(2);
                                    break;
                                }
                                if (FlagSet.testAndClear(256)) {
                                    this.useSkillSlot(0);
                                    break;
                                }
                                if (FlagSet.testAndClear(1024)) {
                                    this.useSkillSlot(3);
                                    break;
                                }
                                if (FlagSet.testAndClear(4)) {
                                    // This shortcut needs player level 5 or higher.
                                    if (keyNum1Enabled && player.level >= 5) {
                                        this.playKillSkill();
                                    }
                                } else if (FlagSet.testAndClear(262144)) {
                                    MainCanvas.showBuyMenu();
                                    player.setIdle(false);
                                } else if (FlagSet.testAndClear(2)) {
                                    MainCanvas.showBuyMenu();
                                    MainCanvas.buyView.show();
                                    player.setIdle(false);
                                } else if (FlagSet.testAndClear(524288)) {
                                    player.setIdle(false);
                                    GameWorld.openPauseMenu("init");
                                } else if (FlagSet.testAndClear(16)) {
                                    player.setIdle(false);
                                    MainCanvas.showBuyMenu();
                                    MainCanvas.buyView.setMap(mapLabel);
                                }
                            }
                            if (FlagSet.isSet(131136)) {
                                if (inputLocked) {
                                    this.playKillSkill();
                                    break;
                                }
                                // Attacks start only when nothing was interacted with; while
                                // attacking, the combo resumes from the current sprite frame
                                // instead of restarting.
                                if (!this.tryAutoPickup(true) && (canAttack && !player.aiPaused)) {
                                    if (player.actionId == 2) {
                                        // Continue the running combo
                                        player.comboIndex = (byte) player.animation.getFrame();
                                    } else {
                                        player.attackRecoilSteps = new short[6];
                                        player.comboIndex = 0;
                                        player.attackVariant = 0;
                                    }
                                    player.actionId = 2;
                                }
                                break;
                            }
                            // The direction branches are tested left, right, up, down, so when
                            // several are held the first one wins.
                            if (FlagSet.isSet(32800)) {
                                player.direction = 2;
                                if (MainCanvas.repeatKey && player.actionId != 9) {
                                    player.setAction(25);
                                    startRun();
                                } else {
                                    player.actionId = 1;
                                    player.setAction(5);
                                }
                                this.activateTarget();
                                this.tryAutoPickup(false);
                                break;
                            }
                            if (FlagSet.isSet(65664)) {
                                player.direction = 3;
                                if (MainCanvas.repeatKey && player.actionId != 9) {
                                    player.setAction(27);
                                    startRun();
                                } else {
                                    player.actionId = 1;
                                    player.setAction(7);
                                }
                                this.activateTarget();
                                this.tryAutoPickup(false);
                                break;
                            }
                            if (FlagSet.isSet(8200)) {
                                player.direction = 0;
                                if (MainCanvas.repeatKey && player.actionId != 9) {
                                    player.setAction(26);
                                    startRun();
                                } else {
                                    player.actionId = 1;
                                    player.setAction(6);
                                }
                                this.activateTarget();
                                this.tryAutoPickup(false);
                                break;
                            }
                            if (FlagSet.isSet(16896)) {
                                player.direction = 1;
                                if (MainCanvas.repeatKey && player.actionId != 9) {
                                    player.setAction(24);
                                    startRun();
                                } else {
                                    player.actionId = 1;
                                    player.setAction(4);
                                }
                                this.activateTarget();
                                this.tryAutoPickup(false);
                                break;
                            }
                            if (inputLocked) {
                                if (FlagSet.hasAnyFlag()) {
                                    this.playKillSkill();
                                } else {
                                    player.setIdle(false);
                                }
                                // Clearing keyState makes a held key register only once in talk
                                // mode.
                                FlagSet.flags = 0;
                                break;
                            }
                            FlagSet.flags = 0;
                            player.setIdle(false);
                        }
                    }
                    break;
                default:
                    break;
            }
            // The effect fires every interval * 12 + 1 frames, count times; with interval 2 that
            // is every 25 frames.
            if (cycleRepeatsLeft > 0 && ++cycleTimer > cycleInterval * 12) {
                cycleTimer = 0;
                cycleRepeatsLeft--;
                startTremor(1, 2, cycleLength);
            }
            if (countdownActive) {
                // Ticks are counted at 12 per second; the display shows whole seconds remaining,
                // e.g. 30 seconds at tick 25 shows 28.
                if (++countdownTicks > countdownSeconds * 12) {
                    // Time is up: the player dies
                    countdownActive = false;
                    player.changeHp(-player.maxHp);
                    player.actionId = 5;
                    firstRun = false;
                    player.controllable = false;
                    player.deathType = 3;
                    // Returning skips the countdown display on the frame the player dies.
                    return;
                }
                Util.drawNumber(5, "" + (countdownSeconds - countdownTicks / 12), MainCanvas.canvasWidth - 25, 5, 20, 25, 2000);
            }
        }
    }

    /**
     * The event queue is loaded before events are enabled so that early events find it ready.
     */
    public final void init() {
        (recordStream = new RecordStoreStream()).openInMemory("event");
        GameWorld.eventSnapshot = true;
        loadMode = 2;
        setState(0);
        MainCanvas.resetViewList();
        MainCanvas.showViewOnTop(this);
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
                    if (!loadMapEnemies) {
                        return true;
                    }
                    // The spawn is snapped to the tile's bottom-centre: x 37 gives tile 2 and
                    // homeX 40; tileY 2 gives homeY 48.
                    int tileX = x / 16;
                    int tileY = y / 16;
                    Enemy creature = new Enemy(this);
                    int index = Util.randomInt(ids.length);
                    creature.loadEnemy(Integer.parseInt(ids[index]));
                    creature.offsetX = (short) ((tileX << 4) + 8);
                    creature.offsetY = (short) (tileY + 1 << 4);
                    creature.setPosition(creature.offsetX, creature.offsetY);
                    creature.direction = (byte) Util.randomInt(4);
                    if (creature.enemyKind == 1) {
                        creature.direction = 1;
                        creature.setTargetSprite(SpriteRenderer.getKSprite("/cxdh.sprite", "/cxdh.png"));
                    } else {
                        creature.setWait(0, 0, 0);
                    }
                    creature.spawned = true;
                    addEnemy(creature);
                    // Type 5 creatures come in groups: 4 to 7 extra members of the same id, each
                    // placed within 20 pixels of the first and not snapped to tiles.
                    if (creature.enemyKind == 5) {
                        // Spawn a group around the first one
                        int count = Util.randomRange(4, 7);
                        for (int n = 0; n < count; n++) {
                            Enemy member;
                            (member = new Enemy(this)).loadEnemy(Integer.parseInt(ids[index]));
                            member.offsetX = (short) (creature.offsetX + Util.randomRange(-20, 20));
                            member.offsetY = (short) (creature.offsetY + Util.randomRange(-20, 20));
                            member.setPosition(member.offsetX, member.offsetY);
                            member.direction = 1;
                            member.spawned = true;
                            addEnemy(member);
                        }
                    }
                    break;
                }
            case 4:
                addTeleport(0, x, y);
                break;
            case 6:
                if (!data.equals("")) {
                    // Fields 1 and 2 of the row are the sprite and image paths.
                    String[] fields = Util.getStringField(getObjectDb(), data);
                    Actor obj;
                    (obj = new Actor(this)).setPosition(x, y);
                    obj.frameIndex = (short) mode;
                    obj.animation = SpriteRenderer.getKSprite(fields[1], fields[2]);
                    obj.animation.setFrame(frame);
                    // The mode value becomes boxId; 2 makes the object non-solid with a random
                    // animation delay, and any positive value makes it interactive.
                    if (obj.frameIndex == 2) {
                        obj.movable = false;
                        obj.lastAction = (byte) Util.randomInt(10);
                    }
                    if (obj.frameIndex > 0) {
                        obj.active = true;
                        obj.interactMode = 1;
                    }
                    obj.speed = 6;
                    registerResource(obj.animation.imageId);
                    mapObjects.addElement(obj);
                    // Marks the object list dirty so it is handled again.
                    needRefresh = true;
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
    private static DataTable getObjectDb() {
        if (objectDb == null) {
            objectDb = Util.loadDataFile("/gamedb/obj.db");
        }
        return objectDb;
    }

    /**
     * Runs one script command. Arguments are read from the script in order, and several commands
     * pass them to the target call in reverse order (setShortcut, setMachinery, searchWay).
     * Commands not handled here go to runOtherCommand.
     */
    public final void onAction(DataStream script, String command) {
        if (command.startsWith("api1")) {
            if (command.equals("api1_setShortcut")) {
                int id = script.popInt();
                int kind = script.popInt();
                int slot = script.popInt();
                setSkillSlot(slot, kind, id, true);
            } else if (command.equals("api1_playKillskill")) {
                playKillSkill();
            } else if (command.equals("api1_isRevive")) {
                GameWorld.player.autoRevive = script.popBoolean();
            } else if (command.equals("api1_getImage")) {
                SpriteRenderer.getImage(script.popString());
            } else if (command.equals("api1_getRecord")) {
                script.setResultInt(frameCounter);
            }
        } else if (command.equals("addArrow")) {
            // Shift binds looser than plus, so the middle value is (n + 1) << 4, the bottom edge
            // of tile row n; the last is the centre of tile column n. For example, 3 gives 64 and
            // 56.
            addTeleport(script.popInt(), script.popInt() + 1 << 4, (script.popInt() << 4) + 8);
        } else if (command.equals("addArrowXY")) {
            addTeleport(script.popInt(), script.popInt(), script.popInt());
        } else if (command.equals("setNowCamera")) {
            // Locks the camera bounds to the view now on screen.
            boundBottom = (short) (GameWorld.camera.getViewY() + MainCanvas.canvasHeight);
            boundRight = (short) (GameWorld.camera.getViewX() + MainCanvas.canvasWidth);
            boundTop = (short) GameWorld.camera.getViewY();
            boundLeft = (short) GameWorld.camera.getViewX();
        } else if (command.equals("setOldCamera")) {
            // Resets the camera bounds to the whole map.
            boundBottom = GameWorld.camera.heightPx;
            boundRight = GameWorld.camera.widthPx;
            boundTop = 0;
            boundLeft = 0;
        } else if (command.equals("addNpcSprite")) {
            // The animation file name comes before the image file name in the script, though
            // loadSprite takes them the other way round.
            String animFile = script.popString();
            String imageFile = script.popString();
            int id = script.popInt();
            Npc npc = (Npc) findById(id, npcList);
            npc.animation = SpriteRenderer.getKSprite(imageFile, animFile);
        } else if (command.equals("bossCartoon")) {
            int enemyState = script.popInt();
            int id = script.popInt();
            Enemy enemy = (Enemy) findById(id, enemies);
            if (enemy != null) {
                enemy.attackPhase = (byte) enemyState;
                enemy.actionId = 0;
                // Keeps the script so it can be resumed when the boss action ends; the script
                // stops waiting.
                GameWorld.nextScript = script;
                script.running = false;
                soundEnabled = true;
                bossAiRun = true;
            }
        } else if (command.equals("getPlayerLevel")) {
            script.setResultInt(GameWorld.player.level);
        } else if (command.equals("setPlayerLevel")) {
            GameWorld.player.levelUpTo(script.popInt());
            GameWorld.player.levelUpPending = true;
        } else if (command.equals("saveEvent")) {
            // the player is saved at the given tile, then put back where it stood
            short savedX = GameWorld.player.posX;
            short savedY = GameWorld.player.posY;
            // The script gives the row before the column, so y is read first. Each tile is 16
            // pixels: y is the bottom edge of the row and x is the centre of the column.
            GameWorld.player.posY = (short) (script.popInt() + 1 << 4);
            GameWorld.player.posX = (short) ((script.popInt() << 4) + 8);
            eventSnapshot = true;
            keepEventSnapshot = true;
            // Fields are written in a fixed order, and loadEvent must read them back in the same
            // order. Adding or moving a field breaks older event records.
            RecordStoreStream out = new RecordStoreStream();
            out.openInMemory("event");
            try {
                // A write failure is only printed. The stream is still closed, and the player's
                // position is still put back.
                out.writeBoolean(loadMapEnemies);
                out.writeUTF(saveName);
                out.writeUTF(mapLabel);
                out.writeShort(boundLeft);
                out.writeShort(boundTop);
                out.writeShort(boundRight);
                out.writeShort(boundBottom);
                out.writeShort(GameWorld.player.posX);
                out.writeShort(GameWorld.player.posY);
                out.writeByte(GameWorld.player.direction);
                out.writeBoolean(GameWorld.player.flying);
                writeEntities(out);
                out.writeBoolean(tempCanFly);
                out.writeBoolean(mapCanFly);
                out.writeBoolean(showEnemies);
                out.writeBoolean(canAttack);
                out.writeBoolean(PopupPanel.enabled);
                out.writeUTF(ScriptHandler.currentScript);
                // When MainCanvas overrides the boss flag, its value is stored in place of this
                // class's own.
                if (MainCanvas.gameMusicMuted) {
                    out.writeBoolean(MainCanvas.savedMusicFlag);
                } else {
                    out.writeBoolean(soundEnabled);
                }
                // The region list is written only when the flag is set: a count, then four shorts
                // for each region.
                out.writeBoolean(hurtAreasActive);
                if (hurtAreasActive) {
                    int size = hurtAreas.size();
                    out.writeByte(size);
                    for (int index = 0; index < size; index++) {
                        short[] region = (short[]) hurtAreas.elementAt(index);
                        out.writeShort(region[0]);
                        out.writeShort(region[1]);
                        out.writeShort(region[2]);
                        out.writeShort(region[3]);
                    }
                }
                out.writeByte(mapTone);
                out.writeUTF(MainCanvas.musicPath);
                out.writeBoolean(countdownActive);
                out.writeShort(cycleRepeatsLeft);
            } catch (IOException e) {
                e.printStackTrace();
            }
            out.close();
            GameWorld.player.posX = savedX;
            GameWorld.player.posY = savedY;
        } else if (command.equals("removeEvent")) {
            // Both the flag and the stored record are cleared, so no stale event can be loaded
            // later.
            eventSnapshot = false;
            RecordStoreStream.evictCached("event");
        } else if (command.equals("loadEvent")) {
            // The script is kept so that loadEvent can use it.
            introScript = script;
            init();
            script.running = false;
        } else if (command.equals("clearEnemy")) {
            // -1 clears every enemy, otherwise only the given group
            int groupId = script.popInt();
            if (groupId == -1) {
                enemies.removeAllElements();
            } else {
                // The loop runs backwards so that removing an element does not skip the one after
                // it.
                for (int index = enemies.size() - 1; index >= 0; index--) {
                    Enemy enemy = (Enemy) enemies.elementAt(index);
                    if (enemy.frameIndex == groupId) {
                        enemies.removeElementAt(index);
                    }
                }
                // Group 2 also owns the extra enemies.
                if (groupId == 2) {
                    effects.removeAllElements();
                }
            }
            // Set even when nothing matched.
            needRefresh = true;
        } else if (command.equals("setWantTime")) {
            setWaitTime(script.popInt());
        } else if (command.equals("setBossAiLevel")) {
            // The level value is consumed so the script stays in step, but it is not used.
            script.popInt();
            bossBarEnemy = null;
        } else if (command.equals("setEnemyState")) {
            int enemyState = script.popInt();
            int actionId = script.popInt();
            int id = script.popInt();
            // Looks the enemy up by its id. If none has this id, a message is printed and the
            // state is left as it was.
            Enemy enemy = (Enemy) findById(id, enemies);
            if (enemy == null) {
                System.out.println("\u6ca1\u6709\u6b64ID\u654c\u4eba");
                return;
            }
            enemy.actionId = (byte) actionId;
            enemy.attackPhase = (byte) enemyState;
        } else if (command.equals("setRunBoss")) {
            bossAiRun = script.popBoolean();
        } else if (command.equals("addMission")) {
            String description = script.popString();
            String title = script.popString();
            int id = script.popInt();
            // An existing task has only its id and texts replaced. Its goals, NPC and other fields
            // stay as they were.
            Scene task = findMission(id);
            if (task != null) {
                task.id = (byte) id;
                task.title = title;
                task.descriptionText = description;
                return;
            }
            Scene newTask = new Scene();
            newTask.id = (byte) id;
            newTask.title = title;
            newTask.descriptionText = description;
            missions.addElement(newTask);
        } else if (command.equals("setHintSite")) {
            // Both values become tile centres (tile << 4 plus 8). The hint shows for a countdown
            // of 20.
            focusArrowY = (short) ((script.popInt() << 4) + 8);
            focusArrowX = (short) ((script.popInt() << 4) + 8);
            focusArrowVisible = true;
            focusArrowCountdown = 20;
        } else if (command.equals("removeMission")) {
            int id = script.popInt();
            int size = missions.size();
            // Only the first task with this id is removed. Returning right after the removal keeps
            // the stale size from being used.
            for (int index = 0; index < size; index++) {
                Scene task = (Scene) missions.elementAt(index);
                if (task.id == id) {
                    Npc npc;
                    // Before the task goes away, the mission mark on its NPC is cleared, if that
                    // NPC is still present.
                    if (task.npcId != 0 && (npc = (Npc) findById(task.npcId, npcList)) != null) {
                        npc.setShadow(null);
                    }
                    missions.removeElementAt(index);
                    return;
                }
            }
        } else if (command.equals("missionIsOver")) {
            Scene task = findMission(script.popInt());
            boolean over;
            if (task != null) {
                // Enemy goals take precedence over item goals, so item goals are not checked when
                // enemy goals exist. The done flag counts only when a task has neither. An unknown
                // id reports false.
                if (task.enemyGoalCount != 0) {
                    int reached = 0;
                    for (int index = 0; index < task.enemyGoalCount; index++) {
                        if (task.kills[index] >= task.killsNeeded[index]) {
                            reached++;
                        }
                    }
                    over = reached == task.enemyGoalCount;
                } else if (task.itemGoalCount != 0) {
                    int reached = 0;
                    for (int index = 0; index < task.itemGoalCount; index++) {
                        if (task.itemsHeld[index] >= task.itemsNeeded[index]) {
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
            script.setResultBool(over);
        } else if (command.equals("setMissionFinish")) {
            boolean done = script.popBoolean();
            Scene task = findMission(script.popInt());
            if (task != null) {
                task.done = done;
            }
        } else if (command.equals("setMissionLabel")) {
            // The label holds 1 to 4 parts split on '|': description; description|hint;
            // title|subtitle|description; or title|subtitle|description|hint. A subtitle equal to
            // the marker string becomes empty. The task is reset to not done.
            String label = script.popString();
            Scene task = findMission(script.popInt());
            if (task != null) {
                task.done = false;
                String[] parts = Util.split(label, '|');
                if (parts.length == 1) {
                    task.descriptionText = label;
                } else if (parts.length == 2) {
                    task.descriptionText = parts[0];
                    task.noteText = parts[1];
                } else if (parts.length == 3) {
                    task.title = parts[0];
                    if (parts[1].equals("\u65e0")) {
                        task.subtitle = "";
                    } else {
                        task.subtitle = parts[1];
                    }
                    task.descriptionText = parts[2];
                } else {
                    task.title = parts[0];
                    if (parts[1].equals("\u65e0")) {
                        task.subtitle = "";
                    } else {
                        task.subtitle = parts[1];
                    }
                    task.descriptionText = parts[2];
                    task.noteText = parts[3];
                }
                // Goals are cleared before the description is parsed again, so setting the label
                // twice does not add the goals twice.
                task.itemGoalCount = 0;
                task.enemyGoalCount = 0;
                task.enemyTypes = null;
                task.kills = null;
                task.killsNeeded = null;
                task.itemIds = null;
                task.itemsHeld = null;
                task.itemsNeeded = null;
                String description = task.descriptionText;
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
                        addTargetRequirement(task, types,
                                Integer.parseInt(description.substring(pos + 3 + (typeCount << 1),
                                pos + 5 + (typeCount << 1))));
                        pos += 5 + (typeCount << 1);
                    } else if (description.charAt(pos) == '@') {
                        // '@', a two-digit item id, one separator and a two-digit count
                        addItemRequirement(task, Integer.parseInt(description.substring(pos + 1, pos + 3)),
                                Integer.parseInt(description.substring(pos + 4, pos + 6)));
                        pos += 6;
                    } else if (description.charAt(pos) == '*') {
                        // '*' and a two-digit count of any enemy
                        int count = Integer.parseInt(description.substring(pos + 1, pos + 3));
                        // A type of 0 is used when the goal may be any enemy.
                        addTargetRequirement(task, new byte[]{0}, count);
                        pos += 3;
                    }
                }
            }
        } else if (command.equals("setOnlyMission")) {
            // An id listed here stops setMissionNpc from creating a task for it when no task
            // exists.
            onlyMissionIds.addElement(new Integer(script.popInt()));
        } else if (command.equals("addMissionEnemy")) {
            int count = script.popInt();
            int enemyType = script.popInt();
            Scene task = findMission(script.popInt());
            if (task != null) {
                addTargetRequirement(task, new byte[]{(byte) enemyType}, count);
            }
        } else if (command.equals("addMissionProp")) {
            int count = script.popInt();
            int itemId = script.popInt();
            Scene task = findMission(script.popInt());
            if (task != null) {
                addItemRequirement(task, itemId, count);
            }
        } else if (command.equals("setMissionNpc")) {
            int npcId = script.popInt();
            int taskId = script.popInt();
            Scene task = findMission(taskId);
            // For an unknown task, a bare task with only an id and an NPC is created, unless the
            // id is in onlyMissionIds.
            if (task == null) {
                int size = onlyMissionIds.size();
                for (int index = 0; index < size; index++) {
                    if (((Integer) onlyMissionIds.elementAt(index)).intValue() == taskId) {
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
            Npc npc = (Npc) findById(task.npcId, npcList);
            if (npc != null) {
                npc.setShadow(null);
            }
            task.npcId = (byte) npcId;
        } else if (command.equals("setMissionPlayerLevel")) {
            int level = script.popInt();
            Scene task = findMission(script.popInt());
            if (task != null) {
                task.requiredLevel = (byte) level;
            }
        } else if (command.equals("setMissionScript")) {
            String scriptName = script.popString();
            Scene task = findMission(script.popInt());
            if (task != null) {
                task.finishScript = scriptName;
            }
        } else if (command.equals("addFire")) {
            String fire = script.popString();
            // Two numeric arguments are read and ignored so the script stays in step.
            script.popInt();
            script.popInt();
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
            PopupPanel.enabled = script.popBoolean();
        } else if (command.equals("getIsSave")) {
            script.setResultBool(PopupPanel.enabled);
        } else if (command.equals("saveTemp")) {
            // The player is moved to the given tile only for the save, then put back. The y value
            // is the bottom edge of the row and the x value is the centre of the column, as in
            // saveEvent.
            short savedX = GameWorld.player.posX;
            short savedY = GameWorld.player.posY;
            GameWorld.player.posY = (short) (script.popInt() + 1 << 4);
            GameWorld.player.posX = (short) ((script.popInt() << 4) + 8);
            saveGame(GameWorld.difficulty);
            GameWorld.player.posX = savedX;
            GameWorld.player.posY = savedY;
            gameOver = true;
        } else if (command.equals("delectTemp")) {
            byte slot = GameWorld.difficulty;
            recordStream = new RecordStoreStream();
            // The record key is the prefix followed by the slot number. The slot's name is cleared
            // and the name list is written again before the stream is closed.
            RecordStoreStream.deleteStore(new StringBuffer().append(recordName).append(slot).toString());
            levelMessages[slot] = "";
            saveGame();
            recordStream.close();
            gameOver = false;
        } else if (command.equals("setCamera")) {
            // Tiles are turned into pixels (times 16). The order read is max x, max y, min x, min
            // y.
            boundBottom = (short) (script.popInt() << 4);
            boundRight = (short) (script.popInt() << 4);
            boundTop = (short) (script.popInt() << 4);
            boundLeft = (short) (script.popInt() << 4);
        } else if (command.equals("setCanAttack")) {
            canAttack = script.popBoolean();
        } else if (command.equals("setMachinery")) {
            int animationId = script.popInt();
            int jobId = script.popInt();
            int weaponItemId = script.popInt();
            int eventId = script.popInt();
            Enemy enemy = null;
            // The search runs from the end of the list, so the last enemy added with this event id
            // is the one chosen.
            for (int index = enemies.size() - 1; index >= 0; index--) {
                Enemy candidate = (Enemy) enemies.elementAt(index);
                if (candidate.frameIndex == eventId) {
                    enemy = candidate;
                    break;
                }
            }
            if (enemy == null) {
                MainCanvas.showMessage(new StringBuffer().append("setEnemyCartoon wrong:").append(eventId).toString());
                return;
            }
            enemy.setCartoon(weaponItemId, jobId, animationId);
        } else if (command.equals("searchWay")) {
            int y = script.popInt();
            int x = script.popInt();
            // The player walks a path to the target, and the script is kept in activeScript so it can
            // go on when the walk ends.
            GameWorld.player.chasing = true;
            GameWorld.player.setTarget(x, y);
            GameWorld.player.actionId = 40;
            script.running = false;
            activeScript = script;
        } else if (command.equals("setNpcLayout")) {
            int layer = script.popInt();
            Npc npc = (Npc) findById(script.popInt(), npcList);
            if (npc != null) {
                // The layer is fixed, so this NPC keeps its layer.
                npc.mirrored = true;
                npc.pendingAction = (short) layer;
            }
        } else if (command.equals("setPlayerLayout")) {
            int layer = script.popInt();
            // A layer of -1 frees the player's layer. The value is stored either way.
            if (layer == -1) {
                GameWorld.player.mirrored = false;
            } else {
                GameWorld.player.mirrored = true;
            }
            GameWorld.player.pendingAction = (short) layer;
        } else if (command.equals("setNpcCollision")) {
            int height = script.popInt();
            int width = script.popInt();
            Npc npc = (Npc) findById(script.popInt(), npcList);
            if (npc != null) {
                // The first value becomes the height and the second the width.
                npc.boxWidth = (short) width;
                npc.boxHeight = (short) height;
            }
        } else if (command.equals("setMultiple")) {
            Enemy.globalScale = (byte) script.popInt();
        } else if (command.equals("isDemo")) {
            inputLocked = script.popBoolean();
        } else if (command.equals("runMissionScript")) {
            Scene task = findMission(script.popInt());
            if (task != null) {
                completeMission(task);
            }
        } else {
            runOtherCommand(script, command);
        }
    }

    /**
     * A time of 0 switches the wait off. In both cases the start count is set back to 0.
     */
    private static void setWaitTime(int time) {
        if (time == 0) {
            countdownSeconds = 0;
            countdownActive = false;
            countdownTicks = 0;
        } else {
            countdownSeconds = (short) time;
            countdownActive = true;
            countdownTicks = 0;
        }
    }

    /**
     * 解析地图逻辑脚本指令并执行对应操作，按指令名称进行条件分发处理
     *
     * @param script  脚本流，提供命令参数
     * @param command 命令名称字符串，决定执行哪条分支逻辑
     */
    private void runOtherCommand(DataStream script, String command) {
        int x;
        int y;
        int w;
        int h;
        String label;
        String key;
        String param;
        int id;
        int itemY;
        String str;
        int count;
        byte[] buf;
        int freq;
        int depth;
        int frame;
        int lastRow;
        int lastCol;
        int firstRow;
        int firstCol;
        int row;
        int col;
        int cellX;
        int cellY;

        if (command.equals("addBldg")) {
            x = script.popInt();
            y = script.popInt();
            w = script.popInt();
            h = script.popInt();
            label = script.popString();
            key = script.popString();
            param = script.popString();
            id = script.popInt();
            // The arguments are passed in reverse of the order they were read.
            placeBuilding(BlinkingSprite.MODE_DONE, id, param, key, label, h, w, y, x);
        } else if (command.equals("addGoods")) {
                // Tile to pixel, with 16-pixel tiles. y is the bottom edge of the row, (row+1)*16,
                // and x is the column centre, col*16+8. Row 2 and column 3 give y 48 and x 56.
                itemY = (script.popInt() + 1) << 4;
                x = (script.popInt() << 4) + 8;
                int itemIndex = script.popInt();
                id = script.popInt();
                GameEvent item = GameEvent.create(id, itemIndex, 0);
                item.setPosition(x, itemY);
                item.offsetX = (short) x;
                item.offsetY = (short) itemY;
                addGroundItem(item);
        } else if (command.equals("isMinusMp")) {
                Util.mpCostEnabled = script.popBoolean();
        } else if (command.equals("setBldgTarget")) {
                boolean proceed = script.popBoolean();
                x = script.popInt();
                y = script.popInt();
                w = script.popInt();
                id = script.popInt();
                BlinkingSprite building = (BlinkingSprite) GameWorld.findById(id, buildingList);
                if (building != null) {
                    building.mode = BlinkingSprite.MODE_HIDE;
                    building.offsetX = (short) w;
                    building.offsetY = (short) y;
                    building.hitBoxWidth = (byte) x;
                    building.hitBoxHeight = (byte) x;
                    // When the flag is false, the script is marked not done and kept in
                    // nextScript, so it waits until the building's target handling releases it.
                    if (!proceed) {
                        script.running = false;
                        nextScript = script;
                        return;
                    }
                    nextScript = null;
                }
        } else if (command.equals("menuIsBack")) {
                PopupPanel.menuIsBack = script.popBoolean();
        } else if (command.equals("setHaveStar")) {
                leavesFalling = script.popBoolean();
        } else if (command.equals("removeEnemy")) {
                id = script.popInt();
                Actor found = GameWorld.findById(id, enemies);
                if (found != null) {
                    Enemy enemy = (Enemy) found;
                    // Kind 3 enemies have their animation frames reset before removal.
                    if (enemy.enemyKind == 3) {
                        SpriteRenderer.resetFrames(found.animation.imageId);
                    }
                    enemies.removeElement(found);
                    // The flag asks for the sprite list to be rebuilt after this removal.
                    needRefresh = true;
                }
        } else if (command.equals("addFireArea")) {
                depth = script.popInt();
                frame = script.popInt();
                lastRow = script.popInt();
                lastCol = script.popInt();
                firstRow = script.popInt();
                firstCol = script.popInt();
                label = script.popString();
                key = script.popString();
                int extra = script.popInt();
                // The corner values are inclusive, so the count is end+1-start. Rows 2 to 5 give 4
                // cells.
                int colCount = lastCol + 1 - firstCol;
                int rowCount = lastRow + 1 - firstRow;
                for (row = 0; row < rowCount; ++row) {
                    for (col = 0; col < colCount; ++col) {
                        // Each cell is placed at its column centre and the bottom of its row, the
                        // same convention used for single placements.
                        cellX = ((firstCol + col) << 4) + 8;
                        cellY = (firstRow + row + 1) << 4;
                        int cellDepth = depth;
                        // A depth of -1 means the last building argument takes this cell's own
                        // pixel y.
                        if (depth == -1) {
                            cellDepth = cellY;
                        }
                        placeBuilding(BlinkingSprite.MODE_DONE, extra, key, label, "", cellX, cellY, frame, cellDepth);
                    }
                }
        } else if (command.equals("setRepetitionSite")) {
                devMode = true;
                int[] pos = new int[3];
                int siteCount = script.popInt();
                for (int i = 0; i < siteCount; ++i) {
                    pos[2] = script.popInt();
                    pos[1] = script.popInt();
                    pos[0] = script.popInt();
                    short enemyId;
                    // Until both slots hold an id, each pick comes from repetitionIds, so
                    // setRepetitionId must run first. Once both slots are filled, later picks
                    // choose only between those two ids.
                    if (repetitionPicks[1] != 0) {
                        enemyId = repetitionPicks[Util.randomInt(repetitionPicks.length)];
                    } else {
                        enemyId = repetitionIds[Util.randomInt(repetitionIds.length)];
                    }
                    // Only the first two distinct picks are stored. Later picks leave the slots as
                    // they are.
                    if (repetitionPicks[0] == 0) {
                        repetitionPicks[0] = enemyId;
                    } else if (repetitionPicks[1] == 0) {
                        repetitionPicks[1] = enemyId;
                    }
                    addMonster(enemyId, 0, pos[0], pos[1], pos[2], true);
                }
                // The id pool is dropped after use. A later setRepetitionSite only works if both
                // slots were filled by then, or if setRepetitionId runs again.
                repetitionIds = null;
        } else if (command.equals("setRepetitionId")) {
                // The first int gives the pool size.
                repetitionIds = new byte[id = script.popInt()];
                // Values are stored back to front, so the first value read ends up in the last
                // slot.
                for (int i = id - 1; i >= 0; --i) {
                    repetitionIds[i] = (byte) script.popInt();
                }
        } else if (command.equals("setRepetition")) {
                boostPercent = (short) script.popInt();
        } else if (command.equals("repetitionTask")) {
                Scene task = new Scene();
                task.descriptionText = script.popString();
                String text = task.descriptionText;
                int index;
                int length = text.length();
                // Scans the task string for three inline markers. '#' has a one-digit count n,
                // then n two-digit values, then a two-digit count at index+3+2n. '@' has two
                // two-digit values at index+1 and index+4. '*' has a three-digit count. The scan
                // stops four characters before the end, so a marker must start before that point.
                for (index = 0; index < length - 4; ++index) {
                    if (text.charAt(index) == '#') {
                        // For "#2" with the values "0305", typeCount is 2, buf is {3, 5}, and the count
                        // is read from index+7 to index+8. Non-digit text here throws
                        // NumberFormatException.
                        int typeCount = Integer.parseInt(text.substring(index + 1, index + 2));
                        buf = new byte[typeCount];
                        for (int i = 0; i < typeCount; ++i) {
                            buf[i] = (byte) Integer.parseInt(text.substring(index + 2 + (i << 1), index + 4 + (i << 1)));
                        }
                        count = Integer.parseInt(text.substring(index + 3 + (typeCount << 1), index + 5 + (typeCount << 1)));
                        addTargetRequirement(task, buf, count);
                        // Together with the loop's ++, the next scan starts at index+6+2n, just
                        // past the count and one following character.
                        index += 5 + (typeCount << 1);
                        continue;
                    }
                    if (text.charAt(index) == '@') {
                        addItemRequirement(task, Integer.parseInt(text.substring(index + 1, index + 3)),
                                Integer.parseInt(text.substring(index + 4, index + 6)));
                        // With the loop's ++, scanning resumes at index+7, past both two-digit
                        // values.
                        index += 6;
                        continue;
                    }
                    if (text.charAt(index) == '*') {
                        count = Integer.parseInt(text.substring(index + 1, index + 4));
                        // A '*' entry carries no data bytes, only a single zero byte together with
                        // its three-digit count.
                        addTargetRequirement(task, new byte[1], count);
                        // With the loop's ++, scanning resumes at index+5, past the three-digit
                        // count.
                        index += 4;
                    }
                }
                task.noteText = script.popString();
                task.id = -1;
                missions.addElement(task);
        } else if (command.equals("mapToning")) {
                mapTone = (byte) script.popInt();
        } else if (command.equals("setContinuance")) {
                x = script.popInt();
                y = script.popInt();
                w = script.popInt();
                h = script.popInt();
                // Inclusive tile spans, as in addFireArea.
                int colCount = y + 1 - h;
                int rowCount = x + 1 - w;
                hurtAreasActive = true;
                short[] region = new short[4];
                // The region is kept in pixels (tile*16). Start tile 3 becomes 48.
                region[0] = (short) (h << 4);
                region[1] = (short) (w << 4);
                region[2] = (short) (colCount << 4);
                region[3] = (short) (rowCount << 4);
                // The list is created lazily, so it stays null until the first setContinuance.
                if (hurtAreas == null) {
                    hurtAreas = new Vector();
                }
                hurtAreas.addElement(region);
        } else if (command.equals("addBossBox")) {
                x = script.popInt();
                y = script.popInt();
                String imageFile = script.popString();
                key = script.popString();
                id = script.popInt();
                BlinkingSprite box = new BlinkingSprite(this, id);
                box.setPosition(y, x);
                box.mode = BlinkingSprite.MODE_BLINK;
                box.animation = SpriteRenderer.getKSprite(key, imageFile);
                short[] bounds = box.animation.getBox();
                box.boxWidth = bounds[2];
                box.boxHeight = bounds[3];
                box.queuedAction = 1;
                addBuilding(box);
        } else if (command.equals("addBossMoney")) {
                bossMoney = (short) script.popInt();
        } else if (command.equals("addBossPhysic")) {
                physicDropChances = new short[count = script.popInt()];
                physicDropIds = new byte[count];
                for (int i = 0; i < count; ++i) {
                    physicDropChances[i] = (short) script.popInt();
                    physicDropIds[i] = (byte) script.popInt();
                }
        } else if (command.equals("addBossWeapon")) {
                weaponDropIds = new byte[count = script.popInt()];
                weaponDropChances = new short[count];
                for (int i = 0; i < count; ++i) {
                    weaponDropChances[i] = (short) script.popInt();
                    weaponDropIds[i] = (byte) script.popInt();
                }
        } else if (command.equals("addBossRecovery")) {
                recoveryDropIds = new byte[count = script.popInt()];
                recoveryDropChances = new short[count];
                for (int i = 0; i < count; ++i) {
                    recoveryDropChances[i] = (short) script.popInt();
                    recoveryDropIds[i] = (byte) script.popInt();
                }
        } else if (command.equals("setBldgAction")) {
                id = script.popInt();
                x = script.popInt();
                y = script.popInt();
                BlinkingSprite building = (BlinkingSprite) GameWorld.findById(y, buildingList);
                if (building != null) {
                    building.setAction(x);
                    building.queuedAction = (byte) id;
                }
        } else if (command.equals("setBldgAlive")) {
                boolean alive = script.popBoolean();
                id = script.popInt();
                BlinkingSprite building = (BlinkingSprite) GameWorld.findById(id, buildingList);
                if (building != null) {
                    building.movable = alive;
                }
        } else if (command.equals("setNpcNextAction")) {
                x = script.popInt();
                id = script.popInt();
                Npc npc = (Npc) GameWorld.findById(id, npcList);
                if (npc != null) {
                    npc.nextAction = (byte) x;
                }
        } else if (command.equals("setEliteEnemy")) {
                id = script.popInt();
                // Applies to every enemy with this elite id.
                for (int i = enemies.size() - 1; i >= 0; --i) {
                    Enemy enemy = (Enemy) enemies.elementAt(i);
                    if (enemy.frameIndex != id) {
                        continue;
                    }
                    enemy.loadEliteSprite();
                }
        } else if (command.equals("setMissionEnemy")) {
                id = script.popInt();
                x = script.popInt();
                for (int i = enemies.size() - 1; i >= 0; --i) {
                    Enemy enemy = (Enemy) enemies.elementAt(i);
                    if (enemy.frameIndex != x) {
                        continue;
                    }
                    enemy.setMissionItem(id);
                }
        } else if (command.equals("setRevivalEnemy")) {
                id = script.popInt();
                x = script.popInt();
                for (int i = enemies.size() - 1; i >= 0; --i) {
                    Enemy enemy = (Enemy) enemies.elementAt(i);
                    if (enemy.frameIndex != x) {
                        continue;
                    }
                    enemy.revivesLeft = (byte) id;
                }
        } else if (command.equals("setRevival")) {
                id = script.popInt();
                for (int i = enemies.size() - 1; i >= 0; --i) {
                    Enemy enemy = (Enemy) enemies.elementAt(i);
                    enemy.revivesLeft = (byte) id;
                }
        } else if (command.equals("setNpcCartoonTime")) {
                id = script.popInt();
                x = script.popInt();
                Npc npc = (Npc) GameWorld.findById(x, npcList);
                if (npc != null) {
                    npc.waitLoops = (byte) id;
                }
        } else if (command.equals("removeBldg")) {
                id = script.popInt();
                // The list is walked backwards so that removeBuilding can drop entries without
                // skipping the next one.
                for (int i = buildingList.size() - 1; i >= 0; --i) {
                    BlinkingSprite building = (BlinkingSprite) buildingList.elementAt(i);
                    if (building.frameIndex != id) {
                        continue;
                    }
                    removeBuilding(building);
                }
        } else if (command.equals("addNpcEffect")) {
                id = script.popInt();
                x = script.popInt();
                Npc npc = null;
                // Id 0 stands for the player, not an NPC.
                if (x == 0) {
                    npc = player;
                } else {
                    npc = (Npc) GameWorld.findById(x, npcList);
                }
                if (npc != null) {
                    spawnHitSprite(0, 4, npc, id);
                }
        } else if (command.equals("setNpcCue")) {
                boolean clearCue = script.popBoolean();
                id = script.popInt();
                x = script.popInt();
                Npc npc = (Npc) GameWorld.findById(x, npcList);
                if (npc != null) {
                    if (clearCue) {
                        npc.setLookSprite(null);
                    } else {
                        npc.setLookSprite(SpriteRenderer.getKSprite("/taohao.sprite", "/taohao.png"));
                        npc.setAction(id);
                    }
                }
        } else if (command.equals("toMapCue")) {
                showCue(script.popString());
        } else if (command.equals("toPropMenu")) {
                MainCanvas.showBuyMenu();
                MainCanvas.buyView.open();
                PopupPanel.propMenuOpen = true;
        } else if (command.equals("toGameMenu")) {
                MainCanvas.showBuyMenu();
        } else if (command.equals("removeMenu")) {
                MainCanvas.removeView(MainCanvas.buyView);
                MainCanvas.buyView.close();
        } else if (command.equals("setMenuKey")) {
                id = script.popInt();
                FlagSet.flags = 1;
                PopupPanel.menuIsBack = true;
                MainCanvas.keyEnabled = true;
                // Keys are briefly enabled so that this simulated press gets through, then
                // disabled again, so user input stays blocked.
                MainCanvas.getInstance().keyPressed(FlagSet.slots[id]);
                MainCanvas.keyEnabled = false;
                MainCanvas.buyView.selectedIndex = 0;
                MainCanvas.buyView.resetOptions();
        } else if (command.equals("toSmallMap")) {
                player.setIdle(false);
                MainCanvas.showBuyMenu();
                MainCanvas.buyView.setMap(mapLabel);
        } else if (command.equals("setUserIsKepress")) {
                MainCanvas.keyEnabled = script.popBoolean();
        } else if (command.equals("setSelectKey")) {
                id = script.popInt();
                DialogBox.setAutoSkip(x = script.popInt(), id);
        } else if (command.equals("setTeachKey")) {
                if (hookKeys == null) {
                    hookKeys = new Vector();
                }
                // The current lock state is kept in savedLocked before input is locked for the
                // tutorial.
                savedLocked = locked;
                locked = true;
                loadState = 1;
                focusCamera(player, null, false);
                needEveryKey = script.popBoolean();
                promptText = "";
                count = script.popInt();
                for (int i = 0; i < count; ++i) {
                    promptText = script.popString();
                    // Each recognised key label adds one entry to hookKeys. Labels not listed
                    // here are ignored.
                    if (promptText.equals("2")) {
                        hookKeys.addElement(new Integer(8200));
                        continue;
                    }
                    if (promptText.equals("4")) {
                        hookKeys.addElement(new Integer(32800));
                        continue;
                    }
                    if (promptText.equals("6")) {
                        hookKeys.addElement(new Integer(65664));
                        continue;
                    }
                    if (promptText.equals("8")) {
                        hookKeys.addElement(new Integer(16896));
                        continue;
                    }
                    if (promptText.equals("5")) {
                        hookKeys.addElement(new Integer(131136));
                        continue;
                    }
                    if (promptText.equals("*") || promptText.equals("B")) {
                        hookKeys.addElement(new Integer(2048));
                        continue;
                    }
                    if (promptText.equals("#") || promptText.equals("C")) {
                        hookKeys.addElement(new Integer(4096));
                        continue;
                    }
                    if (promptText.equals("7") || promptText.equals("A")) {
                        hookKeys.addElement(new Integer(256));
                        continue;
                    }
                    if (promptText.equals("9") || promptText.equals("D")) {
                        hookKeys.addElement(new Integer(1024));
                        continue;
                    }
                    if (!promptText.equals("0"))
                        continue;
                    hookKeys.addElement(new Integer(2));
                }
                // The script is held as hookScript and marked not done, so it stays paused during
                // the tutorial.
                hookScript = script;
                script.running = false;
        } else if (command.equals("setBlackScreen")) {
                blackScreenFade = (short) script.popInt();
                blackScreenTarget = (short) script.popInt();
                // The height is given for a 320-pixel-high reference screen and is scaled to the
                // real canvas. A value of 50 on a 640-high canvas gives 100.
                blackScreenTarget = (short) (MainCanvas.canvasHeight * blackScreenTarget / 320);
                if (blackScreenEnabled = script.popBoolean()) {
                    // The input lock state is saved before input is released for the black screen.
                    savedLocked = locked;
                    locked = false;
                    blackScreenTimer = 0;
                }
                blackScreenRequested = true;
                // When the second flag is true, the script pauses in activeScript until the effect
                // ends.
                if (script.popBoolean()) {
                    activeScript = script;
                    script.running = false;
                    return;
                }
        } else if (command.equals("playFlash")) {
                x = script.popInt();
                str = script.popString();
                // The second argument is parsed as hexadecimal text, so "1F" gives 31. Text that
                // is not hex throws NumberFormatException.
                startFlash(x, Integer.parseInt(str, 16));
        } else if (command.equals("playSkill")) {
                id = script.popInt();
                player.actionId = 3;
                activeSkill = new Skill(this, player);
                activeSkill.setup(id, null);
                player.attackType = activeSkill.type;
                // A skill with a nonzero lifetime gives the player 4 duration ticks, otherwise
                // none.
                if (activeSkill.lifetime != 0) {
                    player.durationTicks = 4;
                } else {
                    player.durationTicks = 0;
                }
        } else if (command.equals("enemyPlaySkill")) {
                id = script.popInt();
                x = script.popInt();
                Enemy enemy = (Enemy) GameWorld.findById(x, enemies);
                if (enemy != null) {
                    activeSkill = new Skill(this, enemy);
                    activeSkill.setup(id, null);
                    queueSkill(activeSkill);
                } else {
                    MainCanvas.showMessage(new StringBuffer().append("enemyVector id null:").append(x).toString());
                }
        } else if (command.equals("setEnemyAi")) {
                id = script.popInt();
                for (int i = enemies.size() - 1; i >= 0; --i) {
                    Enemy enemy = (Enemy) enemies.elementAt(i);
                    enemy.tier = (byte) id;
                }
        } else if (command.equals("npcPlaySkill")) {
                id = script.popInt();
                x = script.popInt();
                Npc npc = (Npc) GameWorld.findById(x, npcList);
                if (npc != null) {
                    activeSkill = new Skill(this, npc);
                    activeSkill.setup(id, null);
                    queueSkill(activeSkill);
                } else {
                    MainCanvas.showMessage(new StringBuffer().append("normalNpcVector id null:").append(x).toString());
                }
        } else if (command.equals("setSkillLayout")) {
                id = script.popInt();
                if (activeSkill != null) {
                    for (int i = 0; i < activeSkill.sprites.length; ++i) {
                        if (activeSkill.sprites[i] == null)
                            continue;
                        activeSkill.sprites[i].mirrored = true;
                        activeSkill.sprites[i].pendingAction = (short) id;
                    }
                }
        } else if (command.equals("drawPlaerState")) {
                playerHudVisible = script.popBoolean();
        } else if (command.equals("addBox")) {
                id = script.popInt();
                x = script.popInt();
                String scriptName = script.popString();
                script.popInt();
                int boxIndex = script.popInt();
                int state = LabelStore.getBoxLabel(boxIndex);
                // Label state 2 means the box is not placed at all. State 0 sets action 0 and
                // state 1 sets action 1.
                if (state == 2) {
                    return;
                }
                BlinkingSprite box = new BlinkingSprite(this, boxIndex);
                // The first int read is the row and the second is the column. The position is the
                // column centre and the bottom of the row.
                box.setPosition((x << 4) + 8, id + 1 << 4);
                box.animation = SpriteRenderer.getKSprite("box", "box");
                box.text = scriptName;
                short[] bounds = box.animation.getBox();
                box.boxWidth = bounds[2];
                box.boxHeight = bounds[3];
                if (state == 0) {
                    box.setAction(0);
                } else if (state == 1) {
                    box.setAction(1);
                }
                addBuilding(box);
        } else if (command.equals("openBox")) {
                id = script.popInt();
                int boxIndex = script.popInt();
                // The label is stored before the sprite lookup, so the box state is recorded even
                // if the sprite is missing.
                LabelStore.setBoxLabel(boxIndex, id);
                BlinkingSprite box = (BlinkingSprite) GameWorld.findById(boxIndex, buildingList);
                if (box == null) {
                    MainCanvas.showMessage(new StringBuffer().append("openBox :").append(boxIndex).append("没有找到").toString());
                    return;
                }
                box.triggered = true;
                if (id == 1) {
                    box.setAction(1);
                } else if (id == 2) {
                    box.setAction(1);
                }
                // The script stays paused after opening the box.
                script.running = false;
        } else if (command.equals("setMapView")) {
                x = script.popInt();
                id = script.popInt();
                viewTileX = (short) id;
                viewTileY = (short) x;
                cameraMode = 1;
                setCameraScript(script, true);
        } else if (command.equals("setToView")) {
                x = script.popInt();
                id = script.popInt();
                viewTileX = (short) id;
                viewTileY = (short) x;
                // Centres the view on the tile centre. Column 10 on a 240-wide screen gives
                // 168-120=48.
                int viewX = viewTileX * 16 + 8 - MainCanvas.canvasWidth / 2;
                int viewY = viewTileY * 16 + 8 - MainCanvas.canvasHeight / 2;
                // The view is clamped, first to the map origin and then to the far map edge.
                viewX = Math.max(viewX, 0);
                viewY = Math.max(viewY, 0);
                viewX = Math.min(viewX, (camera.getCols() << 4) - MainCanvas.canvasWidth);
                viewY = Math.min(viewY, (camera.getRows() << 4) - MainCanvas.canvasHeight);
                camera.setViewSize(viewX, viewY);
                cameraMode = 1;
                setCameraScript(script, false);
        } else if (command.equals("addNpc")) {
                x = script.popInt();
                int visible = script.popInt();
                id = script.popInt();
                key = script.popString();
                str = script.popString();
                String spritePath = script.popString();
                count = script.popInt();
                addNpc(count, spritePath, str, key, id, visible, x, true);
        } else if (command.equals("exAddNPC")) {
                x = script.popInt();
                int visible = script.popInt();
                id = script.popInt();
                key = script.popString();
                str = script.popString();
                String spritePath = script.popString();
                count = script.popInt();
                addNpc(count, spritePath, str, key, id, visible, x, false);
        } else if (command.equals("addEnemy")) {
                boolean customSprite = script.popBoolean();
                id = script.popInt();
                y = script.popInt();
                x = script.popInt();
                w = script.popInt();
                addMonster(script.popInt(), w, x, y, id, customSprite);
        } else if (command.equals("getBoxId")) {
                script.setResultInt(touchedBoxId);
        } else if (command.equals("getNpcId")) {
                script.setResultInt(touchedNpcId);
        } else if (command.equals("setViewToEnemy")) {
                boolean wait = script.popBoolean();
                id = script.popInt();
                Actor target = GameWorld.findById(id, enemies);
                if (target == null) {
                    MainCanvas.showMessage(new StringBuffer().append("setViewToNpc id 错误：").append(id).toString());
                    return;
                }
                focusCamera(target, script, wait);
        } else if (command.equals("setViewToNpc")) {
                boolean wait = script.popBoolean();
                id = script.popInt();
                Actor target = GameWorld.findById(id, npcList);
                if (target == null) {
                    MainCanvas.showMessage(new StringBuffer().append("setViewToNpc id 错误：").append(id).toString());
                    return;
                }
                focusCamera(target, script, wait);
        } else if (command.equals("setViewToPlayer")) {
                focusCamera(player, script, script.popBoolean());
        } else if (command.equals("setViewToGrid")) {
                x = script.popInt();
                id = script.popInt();
                viewTileX = (short) id;
                viewTileY = (short) x;
                cameraMode = 1;
                setCameraScript(script, true);
        } else if (command.equals("setCameraSpeed")) {
                cameraSpeed = (byte) (x = script.popInt());
        } else if (command.equals("setNpcAction")) {
                id = script.popInt();
                Npc npc = (Npc) GameWorld.findById(id, npcList);
                if (npc == null) {
                    MainCanvas.showMessage(new StringBuffer().append("setNpcAction wrong:").append(id).toString());
                    return;
                }
                npc.onAction(script, "setAction");
                npc.actionId = 0;
        } else if (command.equals("setNpcCartoon")) {
                id = script.popInt();
                Npc npc = (Npc) GameWorld.findById(id, npcList);
                if (npc == null) {
                    MainCanvas.showMessage(new StringBuffer().append("setNpcCartoon wrong:").append(id).toString());
                    return;
                }
                // Java evaluates the arguments left to right, so the three ints are passed in
                // script order.
                npc.setWait(script.popInt(), script.popInt(), script.popInt());
        } else if (command.equals("setEnemyCartoon")) {
                id = script.popInt();
                Enemy enemy = GameWorld.findMonsterById(id);
                if (enemy == null) {
                    MainCanvas.showMessage(new StringBuffer().append("setEnemyCartoon wrong:").append(id).toString());
                    return;
                }
                enemy.setWait(script.popInt(), script.popInt(), script.popInt());
        } else if (command.equals("setEnemyDir")) {
                id = script.popInt();
                x = script.popInt();
                Enemy enemy = GameWorld.findMonsterById(x);
                if (enemy == null) {
                    MainCanvas.showMessage(new StringBuffer().append("setNpcDir wrong:").append(x).toString());
                    return;
                }
                enemy.direction = (byte) id;
                enemy.setIdle(true);
        } else if (command.equals("setNpcFlash")) {
                id = script.popInt();
                Npc npc = (Npc) GameWorld.findById(id, npcList);
                if (npc == null) {
                    MainCanvas.showMessage(new StringBuffer().append("setNpcAction wrong:").append(id).toString());
                    return;
                }
                npc.flashing = script.popBoolean();
                npc.flashLimit = (byte) script.popInt();
                npc.flashCount = 0;
                npc.hideAfterFlash = script.popBoolean();
                npc.flashTarget = null;
        } else if (command.equals("setPlayerCartoon")) {
                player.setWait(script.popInt(), script.popInt(), script.popInt());
        } else if (command.equals("setNpcRoute")) {
                id = script.popInt();
                Npc npc = (Npc) GameWorld.findById(id, npcList);
                if (npc == null) {
                    MainCanvas.showMessage(new StringBuffer().append("setNpcRoute wrong:").append(id).toString());
                    return;
                }
                npc.onAction(script, "setRoute");
        } else if (command.equals("addNpcSaunter")) {
                buf = new byte[count = script.popInt()];
                for (int i = 0; i < count; ++i) {
                    buf[i] = (byte) script.popInt();
                }
                freq = script.popInt();
                str = script.popString();
                id = script.popInt();
                Npc npc = (Npc) GameWorld.findById(id, npcList);
                if (npc == null) {
                    MainCanvas.showMessage(new StringBuffer().append("setNpcSaunter wrong:").append(id).toString());
                    return;
                }
                npc.addPatrolPoint(str, freq, buf);
        } else if (command.equals("setEnemyAction")) {
                id = script.popInt();
                Enemy enemy = (Enemy) GameWorld.findById(id, enemies);
                if (enemy == null) {
                    MainCanvas.showMessage(new StringBuffer().append("setEnemyAction wrong:").append(id).toString());
                    return;
                }
                enemy.onAction(script, "setAction");
                enemy.actionId = 0;
        } else if (command.equals("setEnemyRoute")) {
                x = script.popInt();
                y = script.popInt();
                boolean keepDir = script.popBoolean();
                boolean useScreen = script.popBoolean();
                str = script.popString();
                for (int i = enemies.size() - 1; i >= 0; --i) {
                    Enemy enemy = (Enemy) enemies.elementAt(i);
                    if (enemy == null || enemy.frameIndex != x) continue;
                    enemy.setRoute(str, y, keepDir, useScreen, script);
                }
        } else if (command.equals("setEnemySpeed")) {
                x = script.popInt();
                y = script.popInt();
                id = script.popInt();
                for (int i = enemies.size() - 1; i >= 0; --i) {
                    Enemy enemy = (Enemy) enemies.elementAt(i);
                    if (enemy.frameIndex != id) continue;
                    enemy.setHitBox(y, x);
                }
        } else if (command.equals("addEnemyEffect")) {
                id = script.popInt();
                x = script.popInt();
                Enemy enemy = GameWorld.findMonsterById(x);
                if (enemy != null) {
                    spawnHitSprite(0, 4, enemy, id);
                }
        } else if (command.equals("setEnemyFlash")) {
                id = script.popInt();
                Enemy enemy = GameWorld.findMonsterById(id);
                if (enemy != null) {
                    enemy.flashing = script.popBoolean();
                    enemy.flashLimit = (byte) script.popInt();
                    enemy.flashCount = 0;
                    enemy.hideAfterFlash = script.popBoolean();
                }
        } else if (command.equals("setControl")) {
                // The assignment is also the test. Control mode locks input and focuses the view
                // on the player.
                if (Enemy.moveKeysEnabled = script.popBoolean()) {
                    locked = true;
                    loadState = 1;
                    focusCamera(player, script, false);
                } else {
                    locked = false;
                    Enemy.moveKeysEnabled = false;
                    player.setIdle(false);
                }
        } else if (command.equals("loadMap")) {
                String fname = script.popString();
                saveName = fname;
                setState(0);
                loadMode = 1;
                DotWipe.finished = true;
                // The buy view is closed before all views are cleared, and then this world is
                // added back as the only view.
                if (MainCanvas.containsView(MainCanvas.buyView)) {
                    MainCanvas.buyView.close();
                }
                MainCanvas.resetViewList();
                MainCanvas.showViewOnTop(this);
                activeScript = script;
                // A null script is accepted. In that case no script waits for the load.
                if (script != null) {
                    activeScript.running = false;
                }
        } else if (command.equals("setPlayerTo")) {
                boolean keepView = script.popBoolean();
                y = script.popInt();
                x = script.popInt();
                // Tile to pixel, with the column centre and the bottom of the row.
                player.setPosition((x << 4) + 8, y + 1 << 4);
                if (!keepView) {
                    centerViewOnActor();
                }
        } else if (command.equals("setPlayerSite")) {
                y = script.popInt();
                x = script.popInt();
                // Unlike setPlayerTo, these are raw pixel coordinates.
                player.setPosition(x, y);
                centerViewOnActor();
        } else if (command.equals("setNpcSite")) {
                y = script.popInt();
                x = script.popInt();
                id = script.popInt();
                Npc npc = (Npc) GameWorld.findById(id, npcList);
                if (npc != null) {
                    npc.setPosition((x << 4) + 8, y + 1 << 4);
                }
        } else if (command.equals("setEnemySite")) {
                y = script.popInt();
                x = script.popInt();
                id = script.popInt();
                Enemy enemy = null;
                for (int i = enemies.size() - 1; i >= 0; --i) {
                    enemy = (Enemy) enemies.elementAt(i);
                    if (enemy.frameIndex == id) break;
                }
                if (enemy == null) {
                    MainCanvas.showMessage(new StringBuffer().append("setEnemyCartoon wrong:").append(id).toString());
                    return;
                }
                enemy.setPosition((x << 4) + 8, y + 1 << 4);
        } else if (command.equals("setNpcAlive")) {
                boolean alive = script.popBoolean();
                id = script.popInt();
                Npc npc = (Npc) GameWorld.findById(id, npcList);
                if (npc != null) {
                    npc.movable = alive;
                }
        } else if (command.equals("getPlayerMapX")) {
                // Pixel to tile, using integer division: 40 becomes 2.
                script.setResultInt(player.posX / 16);
        } else if (command.equals("getPlayerMapY")) {
                script.setResultInt(player.posY / 16);
        } else if (command.equals("setPlayerAction")) {
                x = script.popInt();
                player.setAction(x);
                player.actionId = 0;
        } else if (command.equals("setPlayerAlive")) {
                player.movable = script.popBoolean();
        } else if (command.equals("setPlayerRoute")) {
                savedLocked = locked;
                locked = false;
                player.onAction(script, "setRoute");
        } else if (command.equals("setNpcLook")) {
                x = script.popInt();
                showEmote(id = script.popInt(), x);
        } else if (command.equals("closeNpcLook")) {
                id = script.popInt();
                Npc npc = (Npc) GameWorld.findById(id, npcList);
                if (npc == null) {
                    MainCanvas.showMessage(new StringBuffer().append("closeNpcLook id wrong:").append(id).toString());
                    return;
                }
                npc.setLookSprite(null);
        } else if (command.equals("setEnemyLook")) {
                x = script.popInt();
                showMonsterEmote(id = script.popInt(), x);
        } else if (command.equals("closeEnemyLook")) {
                id = script.popInt();
                Enemy enemy = null;
                for (int i = enemies.size() - 1; i >= 0; --i) {
                    enemy = (Enemy) enemies.elementAt(i);
                    if (enemy.frameIndex == id) break;
                }
                if (enemy != null) {
                    enemy.setLookSprite(null);
                }
        } else if (command.equals("isHaveEnemy")) {
                id = script.popInt();
                for (int i = enemies.size() - 1; i >= 0; --i) {
                    Enemy enemy = (Enemy) enemies.elementAt(i);
                    if (enemy.frameIndex != id) continue;
                    script.setResultBool(true);
                    return;
                }
                script.setResultBool(false);
        } else if (command.equals("setPlayerLook")) {
                showEmote(0, script.popInt());
        } else if (command.equals("closePlayerLook")) {
                if (player != null) {
                    player.setLookSprite(null);
                }
        } else if (command.equals("addScriptTile")) {
                x = script.popInt();
                id = script.popInt();
                str = script.popString();
                addTrigger(str, id, x, "main");
        } else if (command.equals("addMoreScript")) {
                x = script.popInt();
                y = script.popInt();
                w = script.popInt();
                h = script.popInt();
                str = script.popString();
                int colCount = y + 1 - h;
                int rowCount = x + 1 - w;
                for (int i = 0; i < rowCount; ++i) {
                    for (int j = 0; j < colCount; ++j) {
                        addTrigger(str, h + j, w + i, "main");
                    }
                }
        } else if (command.equals("delectScriptTile")) {
                removeTriggersByPath(script.popString());
        } else if (command.equals("addTouchScript")) {
                x = script.popInt();
                y = script.popInt();
                w = script.popInt();
                h = script.popInt();
                str = script.popString();
                int colCount = y + 1 - h;
                int rowCount = x + 1 - w;
                for (int i = 0; i < rowCount; ++i) {
                    for (int j = 0; j < colCount; ++j) {
                        addTrigger(touchScriptName, h + j, w + i, str);
                    }
                }
        } else if (command.equals("setTouchName")) {
                touchScriptName = script.popString();
        } else if (command.equals("delectTouchScript")) {
                removeTriggersByKey(script.popString());
        } else if (command.equals("hideEnemy")) {
                showEnemies = false;
                needRefresh = true;
        } else if (command.equals("showEnemy")) {
                showEnemies = true;
                needRefresh = true;
        } else if (command.equals("setLoadEnemy")) {
                loadMapEnemies = script.popBoolean();
        } else if (command.equals("moveNpcTo")) {
                id = script.popInt();
                Npc npc = (Npc) GameWorld.findById(id, npcList);
                if (npc == null) {
                    MainCanvas.showMessage(new StringBuffer().append("moveNpcTo id wrong:").append(id).toString());
                    return;
                }
                npc.onAction(script, "moveTo");
        } else if (command.equals("movePlayerTo")) {
                player.onAction(script, "moveTo");
        } else if (command.equals("setNpcSpeed")) {
                id = script.popInt();
                Npc npc = (Npc) GameWorld.findById(id, npcList);
                if (npc == null) {
                    MainCanvas.showMessage(new StringBuffer().append("setNpcSpeed id wrong:").append(id).toString());
                    return;
                }
                npc.onAction(script, "setSpeed");
        } else if (command.equals("setPlayerSpeed")) {
                x = script.popInt();
                y = script.popInt();
                player.setHitBox(y, x);
        } else if (command.equals("clearMemory")) {
                // The calling script is registered before the reset, so it can resume after memory
                // is cleared.
                Util.setScreen(script);
                Enemy.clearAll();
                setState(2);
                loadMode = 1;
                loadState = 0;
                allSprites = null;
                unload();
                focusSprite = null;
        } else if (command.equals("saveRMS")) {
                saveGame(id = script.popInt());
        } else if (command.equals("loadRMS")) {
                id = script.popInt();
                Util.setScreen(script);
                loadGame(id);
        } else if (command.equals("isHaveRMS")) {
                id = script.popInt();
                RecordStoreStream store = new RecordStoreStream();
                // Checks whether a save slot exists by opening the record store named by the
                // prefix plus the slot id.
                boolean exists = store.open(new StringBuffer().append(recordName).append(id).toString(), 1);
                script.setResultBool(exists);
        } else if (command.equals("removeNpc")) {
                id = script.popInt();
                Actor npc = GameWorld.findById(id, npcList);
                if (npc != null) {
                    npcList.removeElement(npc);
                    needRefresh = true;
                }
        } else if (command.equals("wearEquip")) {
                x = script.popInt();
                y = script.popInt();
                id = script.popInt();
                GameEvent item = GameEvent.create(id, y, x);
                // Event id to equip slot: 0 goes to 3, 1 to 1, 7 to 0 and 8 to 2. Any other id
                // falls back to slot 0.
                int slot = 0;
                if (id == 0) {
                    slot = 3;
                } else if (id == 1) {
                    slot = 1;
                } else if (id == 7) {
                    slot = 0;
                } else if (id == 8) {
                    slot = 2;
                }
                GameEvent.addToBag(GameEvent.equipped[slot]);
                GameEvent.equip(player, slot, item);
        } else if (command.equals("doffEquip")) {
                x = script.popInt();
                // Uses the same id to slot mapping as wearEquip.
                int slot = 0;
                if (x == 0) {
                    slot = 3;
                } else if (x == 1) {
                    slot = 1;
                } else if (x == 7) {
                    slot = 0;
                } else if (x == 8) {
                    slot = 2;
                }
                GameEvent.addToBag(GameEvent.equipped[slot]);
                GameEvent.equip(player, slot, null);
        } else if (command.equals("showMapName")) {
                setMapLabel(script.popString());
        } else if (command.equals("getEnemyHp")) {
                // 不执行任何操作
        } else if (command.equals("getNowEnemyHp")) {
                id = (short) script.popInt();
                Enemy enemy = (Enemy) GameWorld.findById(id, enemies);
                if (enemy == null) {
                    MainCanvas.showMessage(new StringBuffer().append("enemyVector id null:").append(id).toString());
                    return;
                }
                // Reports HP as a percentage: 30 of 120 gives 25. A maxHp of 0 would throw
                // ArithmeticException.
                script.setResultInt(enemy.hp * 100 / enemy.maxHp);
        } else if (command.equals("getNowEnemyNum")) {
                script.setResultInt(enemies.size());
        } else if (command.equals("getEnemyNum")) {
                // 不执行任何操作
        } else if (command.equals("addExp")) {
                player.gainExp(script.popInt());
        } else if (command.equals("upgrade")) {
                x = script.popInt();
                for (int i = 0; i < x; ++i) {
                    player.levelUp();
                }
                player.levelUpPending = true;
        } else if (command.equals("revertHp")) {
                x = script.popInt();
                // Heals by a percentage of max HP. 25 of 200 gives 50.
                player.changeHp(player.maxHp * x / 100);
        } else if (command.equals("revertMp")) {
                x = script.popInt();
                player.changeMp(player.maxMp * x / 100);
        } else if (command.equals("hpIsFull")) {
                script.setResultBool(player.hp == player.maxHp);
        } else if (command.equals("mpIsFull")) {
                script.setResultBool(player.mp == player.maxMp);
        } else if (command.equals("minusEnemyHp")) {
                // A value of exactly 100 removes every enemy at once instead of damaging them.
                if ((x = script.popInt()) == 100) {
                    enemies.removeAllElements();
                    // The sprite list is rebuilt after the clear.
                    rebuildSpriteList(showEnemies);
                    return;
                }
                int size = enemies.size();
                for (int i = 0; i < size; ++i) {
                    Enemy enemy = (Enemy) enemies.elementAt(i);
                    // Blocking sprites are skipped.
                    if (enemy == null || GameWorld.isOffScreen(enemy))
                        continue;
                    // Damage is a percentage of each enemy's max HP, truncated: 10% of 55 gives 5.
                    enemy.changeHp(-enemy.maxHp * x / 100);
                }
        } else if (command.equals("setInvincibility")) {
                player.invincibleTimer = (short) script.popInt();
        } else if (command.equals("addAttribute")) {
                x = script.popInt();
                player.addMaxHp(x);
                player.addForce(x);
                player.addCelerity(x);
                player.addMaxMp(x);
        } else if (command.equals("addForce")) {
                x = script.popInt();
                player.addForce(x);
        } else if (command.equals("addCelerity")) {
                x = script.popInt();
                player.addCelerity(x);
        } else if (command.equals("addStamina")) {
                x = script.popInt();
                player.addMaxHp(x);
        } else if (command.equals("addPlayerAttribute")) {
                GameWorld.player.bonusAttribute += (short) script.popInt();
        } else if (command.equals("addSkillNum")) {
                GameWorld.player.bonusSkillNum += (short) script.popInt();
        } else if (command.equals("tremorScreen")) {
                startTremor(1, 2, script.popInt());
        } else if (command.equals("cycleTremor")) {
                // The arguments are read left to right in script order.
                startCycleTremor(script.popInt(), script.popInt(), script.popInt());
        } else if (command.equals("getPlayerHp")) {
                // 不执行任何操作
        } else if (command.equals("addEnemyHp")) {
                x = script.popInt();
                id = script.popInt();
                Enemy enemy = (Enemy) GameWorld.findById(id, enemies);
                if (enemy != null) {
                    // Changes HP by a percentage of max HP, like revertHp.
                    enemy.changeHp(enemy.maxHp * x / 100);
                } else {
                    MainCanvas.showMessage(new StringBuffer().append("enemyVector id null:").append(id).toString());
                }
        } else if (command.equals("addEnemyAttack")) {
                x = script.popInt();
                id = script.popInt();
                Enemy enemy = (Enemy) GameWorld.findById(id, enemies);
                if (enemy != null) {
                    // Raises attack by a percentage: 25 on an attack of 40 adds 10.
                    enemy.attack += enemy.attack * x / 100;
                } else {
                    MainCanvas.showMessage(new StringBuffer().append("enemyVector id null:").append(id).toString());
                }
        } else if (command.equals("initPlayer")) {
                initActor();
        } else if (command.equals("isEnemyRun")) {
                soundEnabled = script.popBoolean();
        } else if (command.equals("enemyAIRun")) {
                enemyAiRun = script.popBoolean();
        } else if (command.equals("setNpcDir")) {
                x = script.popInt();
                id = script.popInt();
                Npc npc = (Npc) GameWorld.findById(id, npcList);
                if (npc == null) {
                    MainCanvas.showMessage(new StringBuffer().append("setNpcDir wrong:").append(id).toString());
                    return;
                }
                npc.direction = (byte) x;
                npc.setIdle(true);
        } else if (command.equals("setPlayerDir")) {
                player.direction = (byte) script.popInt();
                player.setIdle(true);
        } else if (command.equals("setPlayerInv")) {
                player.invincible = script.popBoolean();
        } else if (command.equals("setEnemyInv")) {
                id = script.popInt();
                Enemy enemy = (Enemy) GameWorld.findById(id, enemies);
                if (enemy != null) {
                    enemy.invincible = script.popBoolean();
                } else {
                    MainCanvas.showMessage(new StringBuffer().append("enemyVector id null:").append(id).toString());
                }
        } else if (command.equals("toFly")) {
                setFlyMode(true, false);
        } else if (command.equals("toLand")) {
                setFlyMode(false, false);
        } else if (command.equals("isCanFly")) {
                canFly = script.popBoolean();
                saveGame();
        } else if (command.equals("getIsCanFly")) {
                script.setResultBool(canFly);
        } else if (command.equals("tempCanFly")) {
                tempCanFly = script.popBoolean();
        } else if (command.equals("mapCanFly")) {
                mapCanFly = script.popBoolean();
        } else if (command.equals("canKeyNum1")) {
                keyNum1Enabled = script.popBoolean();
        } else if (command.equals("revivalTime")) {
                Enemy.waitLimit = (short) script.popInt();
        } else if (command.equals("addDbNpc")) {
                x = script.popInt();
                y = script.popInt();
                w = script.popInt();
                str = script.popString();
                id = script.popInt();
                // Looks up the object table row whose key is the id text. Columns 1 and 2 supply
                // the sprite names.
                String[] fields = Util.getStringField(getObjectDb(), new StringBuffer().append("").append(id).toString());
                addNpc(script.popInt(), fields[1], fields[2], str, w, y, x, true);
        } else if (command.equals("judgeEnemyHp")) {
                str = script.popString();
                bossHpPercent = (short) script.popInt();
                id = (short) script.popInt();
                boss = (Enemy) GameWorld.findById(id, enemies);
                if (boss != null) {
                    // The HP threshold is a percentage of max HP. 30 of 200 gives 60.
                    boss.minHp = (short) (boss.maxHp * bossHpPercent / 100);
                    deathScript = SpriteRenderer.loadScript(str, this);
                }
        } else if (command.equals("judgeEnemyNum")) {
                str = script.popString();
                enemyCountTrigger = (short) script.popInt();
                deathScript = SpriteRenderer.loadScript(str, this);
        } else if (command.equals("judgePlayerHp")) {
                str = script.popString();
                playerHpTrigger = (short) script.popInt();
                deathScript = SpriteRenderer.loadScript(str, this);
        } else if (command.equals("setPlayerFollow")) {
                id = script.popInt();
                Npc npc = (Npc) GameWorld.findById(id, npcList);
                if (npc != null) {
                    player.follower = npc;
                }
        } else if (command.equals("clearPlayerFollow")) {
                player.follower = null;
        } else if (command.equals("addBreachObj")) {
                x = script.popInt();
                y = script.popInt();
                w = script.popInt();
                key = script.popString();
                str = script.popString();
                label = script.popString();
                id = script.popInt();
                placeBuilding(BlinkingSprite.MODE_SHOW, id, label, str, key, w, y, x, y);
        } else if (command.equals("npcVanish")) {
                boolean skipWait = script.popBoolean();
                x = script.popInt();
                boolean hide = script.popBoolean();
                id = script.popInt();
                // When the flag is false, the script is held in activeScript and marked not done, so
                // it waits for the vanish to finish.
                if (!skipWait) {
                    script.running = skipWait;
                    activeScript = script;
                }
                // Id 0 targets the player. Any other id is looked up in npcList and used without a
                // null check.
                if (id != 0) {
                    Npc npc = (Npc) GameWorld.findById(id, npcList);
                    npc.startEffect(hide, x, !skipWait);
                } else {
                    player.startEffect(hide, x, !skipWait);
                }
        } else if (command.equals("mapEmsImage")) {
                ringTransition = script.popBoolean();
        } else if (command.equals("dropProp")) {
                x = script.popInt();
                y = script.popInt();
                byte propType = (byte) script.popInt();
                id = script.popInt();
                BlinkingSprite building = (BlinkingSprite) GameWorld.findById(id, buildingList);
                if (building == null) {
                    MainCanvas.showMessage(new StringBuffer().append("openBox :").append(y).append("没有找到").toString());
                    return;
                }
                for (int i = 0; i < x; ++i) {
                    spawnParticle(propType, y, building);
                }
        } else if (command.equals("addCloud")) {
                x = script.popInt();
                y = script.popInt();
                int i = script.popInt();
                count = script.popInt();
                BlinkingSprite cloud = new BlinkingSprite(this, 0);
                cloud.mode = BlinkingSprite.MODE_LAST;
                // The last int read is the first coordinate and the third int is the second.
                cloud.setPosition(count, i);
                cloud.direction = (byte) y;
                cloud.hitBoxWidth = (byte) x;
                cloud.animation = SpriteRenderer.getKSprite("/map/yun.sprite", "map/yun");
                cloud.setAction(y);
                cloud.mirrored = true;
                // The cloud is mirrored with a pending action of 2000.
                cloud.pendingAction = 2000;
                addBuilding(cloud);
        }
    }


    /**
     * Runs one step of a multi-frame load for each call and draws the loading screen every time.
     * loadMode 1 enters a new map and loadMode 2 restores a save. Either path raises loadProgress
     * by one per call, so the work is spread across frames. Progress values with no case (6, 8,
     * 11) only advance the counter.
     */
    public final void onStop() {
        // While the MIDlet is paused no load step runs, but the tip and progress bar below are
        // still drawn.
        if (!BeginMidlet.paused) {
            switch (loadMode) {
                case 1: {
                    // 进入新地图
                    switch (frame) {
                        case 1:
                            SpriteRenderer.enablePreload();
                            flashing = false;
                            leavesFalling = false;
                            focusArrowVisible = false;
                            // The "event" record store is deleted only when keepEventSnapshot was not set
                            // beforehand. keepEventSnapshot is always cleared on the next line, so it holds for
                            // one map entry only.
                            if (!keepEventSnapshot) {
                                eventSnapshot = false;
                                RecordStoreStream.evictCached("event");
                            }
                            keepEventSnapshot = false;
                            leafPositions = null;
                            leafSpeeds = null;
                            leafDistances = null;
                            // The player position is reset before the old map is released. Later
                            // steps then place the player on the new map.
                            startTremor(0, 2, 0);
                            cycleRepeatsLeft = 0;
                            countdownActive = false;
                            showEnemies = true;
                            canAttack = true;
                            PopupPanel.enabled = true;
                            firstRun = true;
                            // Entities are cleared before the old TileMap is released. Later steps
                            // rebuild both from scratch.
                            resetScene();
                            if (camera != null) {
                                camera.release();
                                camera = null;
                            }
                            player.targetSprite = null;
                            player.patrolRoute = null;
                            MainCanvas.stopMusic(true);
                            // Collecting garbage here, after the old map and entities are dropped,
                            // frees heap before the new map loads at step 3.
                            System.gc();
                            break;
                        case 2:
                            setFlyMode(false, false);
                            mapTone = 0;
                            break;
                        case 3: {
                            (camera = new TileMap()).setObjectSink(this);
                            camera.load(saveName);
                            camera.loadStage(0);
                            break;
                        }
                        case 4: {
                            camera.loadStage(1);
                            camera.loadStage(2);
                            break;
                        }
                        case 5: {
                            camera.loadStage(3);
                            camera.loadStage(4);
                            camera.setViewSize(MainCanvas.canvasWidth, MainCanvas.canvasHeight);
                            soundEnabled = true;
                            boundLeft = 0;
                            boundTop = 0;
                            // The scroll bounds start as the whole world size of the newly loaded
                            // map.
                            boundRight = camera.widthPx;
                            boundBottom = camera.heightPx;
                            cameraMode = 0;
                            if (activeScript != null) {
                                activeScript.running = true;
                                activeScript = null;
                            }
                            // The previous loadMapEnemies value is kept before loadMapEnemies is set back
                            // to true for this entry.
                            lastLoadMapEnemies = loadMapEnemies;
                            loadMapEnemies = true;
                            break;
                        }
                        case 10: {
                            // Step 10 is reached only after the wait at step 9 is passed. The null
                            // check guards camera.applyOffset in case no map was created.
                            if (camera != null) {
                                camera.shiftTilesets(mapTone);
                            }
                            int size = mapObjects.size();
                            for (int i = 0; i < size; i++) {
                                Actor actor;
                                // Each actor's sprite is released, its id is moved by mapTone,
                                // and the new id is loaded. For example, with mapTone = 2 an
                                // actor on sprite 40 moves to sprite 42. Running this loop twice
                                // would shift the ids again.
                                SpriteRenderer.unmarkPreloaded((actor = (Actor) mapObjects.elementAt(i)).animation.imageId);
                                actor.animation.imageId += mapTone;
                                SpriteRenderer.markPreloaded(actor.animation.imageId);
                            }
                            // Loads the fixed sprite range 39 to 83, leaving out 51.
                            for (int i = 39; i <= 83; i++) {
                                if (i != 51) {
                                    SpriteRenderer.markPreloaded(i);
                                }
                            }
                            for (int i = 0; i < Util.digitImages.length; i++) {
                                SpriteRenderer.markPreloaded(Util.digitImages[i]);
                            }
                            SpriteRenderer.markPreloaded(124);
                            SpriteRenderer.markPreloaded(125);
                            SpriteRenderer.getKSprite("/lj.sprite", "/lj.png");
                            SpriteRenderer.markPreloaded(35);
                            SpriteRenderer.getKSprite("/xgg.sprite", "xgg");
                            SpriteRenderer.markPreloaded(152);
                            SpriteRenderer.markPreloaded(16);
                            SpriteRenderer.markPreloaded(84);
                            SpriteRenderer.markPreloaded(136);
                            SpriteRenderer.markPreloaded(181);
                            for (int i = 0; i < slotKinds.length; i++) {
                                // Only slots of kind 2 (skill) have a skill icon to preload. The
                                // templates check keeps this from indexing a template table that
                                // has not been built yet.
                                if (slotKinds[i] == 2 && PopupPanel.templates != null) {
                                    SpriteRenderer.preloadSprite(Skill.skillSpriteNames[PopupPanel.templates[slotIds[i]].frameOffset]);
                                }
                            }
                            SpriteRenderer.getKSprite("/goods.sprite", "/goods.png");
                            SpriteRenderer.getKSprite("/xinxin.sprite", "/goods.png");
                            SpriteRenderer.flushQueue(SpriteRenderer.getPreloadedIds());
                            // The follower is placed on the player's position before it is added,
                            // so it appears next to the player on the new map.
                            if (player.follower != null) {
                                player.follower.setPosition(player.posX, player.posY);
                                addNpc(player.follower);
                            }
                            rebuildSpriteList(showEnemies);
                            break;
                        }
                        default:
                            break;
                    }
                    // 第9步等待地图加载完成
                    if (frame >= 9 && frame < 10) {
                        break;
                    }
                    frame++;
                    break;
                }
                case 2: {
                    // 读取存档
                    try {
                        switch (frame) {
                            case 1:
                                SpriteRenderer.enablePreload();
                                if (introScript == null) {
                                    Util.clearScreens();
                                } else {
                                    Util.setScreen(introScript);
                                }
                                // Unless eventSnapshot is set, the global store is read again, so the bag
                                // size read back later grows from its stored base; a snapshot restore
                                // keeps the current in-memory state.
                                if (!eventSnapshot) {
                                    loadGame();
                                }
                                flashing = false;
                                leavesFalling = false;
                                focusArrowVisible = false;
                                leafPositions = null;
                                leafSpeeds = null;
                                leafDistances = null;
                                resetScene();
                                MainCanvas.stopMusic(true);
                                if (camera != null) {
                                    camera.release();
                                    camera = null;
                                }
                                startTremor(0, 2, 0);
                                cycleRepeatsLeft = 0;
                                // The first three reads of the save are the fresh-entry flag, the
                                // map name, and a string passed to loadMapData.
                                loadMapEnemies = recordStream.readBoolean();
                                saveName = recordStream.readUTF();
                                setMapLabel(recordStream.readUTF());
                                break;
                            // There is no case 2 on this path. Step 1 already did the equivalent
                            // setup, so step 2 only advances the counter.
                            case 3: {
                                (camera = new TileMap()).setObjectSink(this);
                                camera.load(saveName);
                                camera.loadStage(0);
                                camera.loadStage(1);
                                break;
                            }
                            case 4: {
                                camera.loadStage(2);
                                break;
                            }
                            case 5: {
                                camera.loadStage(3);
                                camera.loadStage(4);
                                camera.setViewSize(MainCanvas.canvasWidth, MainCanvas.canvasHeight);
                                // The saved scroll bounds replace the full-world bounds that are
                                // used on the new-map path.
                                boundLeft = recordStream.readShort();
                                boundTop = recordStream.readShort();
                                boundRight = recordStream.readShort();
                                boundBottom = recordStream.readShort();
                                break;
                            }
                            case 7:
                                if (player == null) {
                                    initActor();
                                }
                                player.follower = null;
                                // The two readShort calls are evaluated from left to right, so x
                                // is read first and then y.
                                player.setPosition(recordStream.readShort(), recordStream.readShort());
                                player.direction = recordStream.readByte();
                                player.flying = recordStream.readBoolean();
                                player.setAction(4);
                                if (!eventSnapshot) {
                                    readGameState(recordStream);
                                    readLevelData(recordStream);
                                }
                                // initPlayer is given the flagged value just read from the save
                                // instead of false.
                                setFlyMode(player.flying, false);
                                player.setIdle(true);
                                break;
                            case 9: {
                                RecordStoreStream stream = recordStream;
                                readNpcs(stream);
                                readUnits(stream);
                                readBuildings(stream);
                                readEvents(stream);
                                // Scripts, actors, items and events are read in this order to
                                // match the save layout. finishRestore runs only after all four
                                // have been read.
                                readTeleports();
                                break;
                            }
                            case 10: {
                                locked = true;
                                loadState = 1;
                                centerViewOnActor();
                                tempCanFly = recordStream.readBoolean();
                                mapCanFly = recordStream.readBoolean();
                                showEnemies = recordStream.readBoolean();
                                canAttack = recordStream.readBoolean();
                                PopupPanel.enabled = recordStream.readBoolean();
                                rebuildSpriteList(showEnemies);
                                if (!eventSnapshot) {
                                    for (int i = 0; i < slotKinds.length; i++) {
                                        slotKinds[i] = recordStream.readByte();
                                        slotIds[i] = recordStream.readByte();
                                        // A saved item slot gets its event back only if that event
                                        // still exists and has type 2. Otherwise pickups[i] keeps
                                        // its previous value.
                                        if (slotKinds[i] == 1 && GameEvent.bag[slotIds[i]] != null && GameEvent.bag[slotIds[i]].kind == 2) {
                                            quickItems[i] = GameEvent.bag[slotIds[i]];
                                        }
                                    }
                                    bossHpPercent = recordStream.readShort();
                                    enemyCountTrigger = recordStream.readShort();
                                    playerHpTrigger = recordStream.readShort();
                                    // The enemy id is read only when the flag before it is true.
                                    // The enemy's HP is restored as a percentage of maxHp. For
                                    // example, maxHp 250 with atk 40 gives hp = 250 * 40 / 100 =
                                    // 100.
                                    if (recordStream.readBoolean() && (boss = (Enemy) findById(recordStream.readShort(), enemies)) != null) {
                                        boss.hp = (short) (boss.maxHp * bossHpPercent / 100);
                                    }
                                    if (recordStream.readBoolean()) {
                                        deathScript = SpriteRenderer.loadScript(recordStream.readUTF(), this);
                                    }
                                    readWorldData(recordStream);
                                }
                                lastLoadMapEnemies = loadMapEnemies;
                                loadMapEnemies = true;
                                ScriptHandler.currentScript = recordStream.readUTF();
                                soundEnabled = recordStream.readBoolean();
                                // Each continuance entry is four shorts. The count is a signed
                                // byte, so at most 127 entries can be read.
                                if (hurtAreasActive = recordStream.readBoolean()) {
                                    hurtAreas = new Vector();
                                    byte count = recordStream.readByte();
                                    for (int i = 0; i < count; i++) {
                                        short[] rect = {recordStream.readShort(), recordStream.readShort(), recordStream.readShort(), recordStream.readShort()};
                                        hurtAreas.addElement(rect);
                                    }
                                }
                                mapTone = recordStream.readByte();
                                // The same sprite-id shift by mapTone as on the new-map path.
                                // It must run once per load.
                                camera.shiftTilesets(mapTone);
                                int size = mapObjects.size();
                                for (int i = 0; i < size; i++) {
                                    Actor actor;
                                    SpriteRenderer.unmarkPreloaded((actor = (Actor) mapObjects.elementAt(i)).animation.imageId);
                                    actor.animation.imageId += mapTone;
                                    SpriteRenderer.markPreloaded(actor.animation.imageId);
                                }
                                MainCanvas.playMusic(recordStream.readUTF(), -1);
                                if (recordStream.readBoolean()) {
                                    setWaitTime(countdownTicks);
                                } else {
                                    setWaitTime(0);
                                }
                                if (recordStream.readShort() > 0) {
                                    startCycleTremor(tremorLength, cycleLength, cycleInterval);
                                }
                                // A snapshot restore stops reading here and calls abort, so the
                                // templates, frameCounter and keyNum1Enabled that follow in the save are
                                // skipped. Otherwise eventSnapshot is read back from the save itself.
                                if (eventSnapshot) {
                                    eventSnapshot = false;
                                    recordStream.close();
                                } else {
                                    eventSnapshot = recordStream.readBoolean();
                                    keyNum1Enabled = recordStream.readBoolean();
                                    // The template table is rebuilt with the saved length. A false
                                    // presence flag leaves that slot null.
                                    PopupPanel.templates = new TextTemplate[recordStream.readShort()];
                                    for (int i = 0; i < PopupPanel.templates.length; i++) {
                                        if (recordStream.readBoolean()) {
                                            PopupPanel.templates[i] = new TextTemplate();
                                            PopupPanel.templates[i].rowIndex = recordStream.readByte();
                                            PopupPanel.templates[i].repeatCount = recordStream.readByte();
                                            PopupPanel.templates[i].templateText = recordStream.readUTF();
                                            PopupPanel.templates[i].resultText = recordStream.readUTF();
                                            PopupPanel.templates[i].subIndex = recordStream.readByte();
                                            PopupPanel.templates[i].mode = recordStream.readByte();
                                            PopupPanel.templates[i].direction = recordStream.readByte();
                                            PopupPanel.templates[i].count = recordStream.readByte();
                                            PopupPanel.templates[i].offsetY = recordStream.readShort();
                                            PopupPanel.templates[i].computedValue = recordStream.readShort();
                                            short lineCount = recordStream.readShort();
                                            PopupPanel.templates[i].lastTableRow = new String[lineCount];
                                            for (int k = 0; k < lineCount; k++) {
                                                PopupPanel.templates[i].lastTableRow[k] = recordStream.readUTF();
                                            }
                                            PopupPanel.templates[i].type = recordStream.readByte();
                                            PopupPanel.templates[i].frameOffset = recordStream.readByte();
                                        }
                                    }
                                    frameCounter = recordStream.readInt();
                                    PopupPanel.refresh();
                                    // canFly overrides the keyNum1Enabled value that was just read
                                    // from the save.
                                    if (canFly) {
                                        keyNum1Enabled = true;
                                    }
                                    recordStream.close();
                                }
                                for (int i = 39; i <= 83; i++) {
                                    if (i != 51) {
                                        SpriteRenderer.markPreloaded(i);
                                    }
                                }
                                for (int i = 0; i < Util.digitImages.length; i++) {
                                    SpriteRenderer.markPreloaded(Util.digitImages[i]);
                                }
                                SpriteRenderer.markPreloaded(124);
                                SpriteRenderer.markPreloaded(125);
                                SpriteRenderer.getKSprite("/lj.sprite", "/lj.png");
                                SpriteRenderer.markPreloaded(35);
                                SpriteRenderer.getKSprite("/xgg.sprite", "xgg");
                                SpriteRenderer.markPreloaded(152);
                                SpriteRenderer.markPreloaded(16);
                                SpriteRenderer.markPreloaded(84);
                                SpriteRenderer.getKSprite("/goods.sprite", "/goods.png");
                                SpriteRenderer.getKSprite("/xinxin.sprite", "/goods.png");
                                for (int i = 0; i < slotKinds.length; i++) {
                                    if (slotKinds[i] == 2 && PopupPanel.templates != null) {
                                        SpriteRenderer.preloadSprite(Skill.skillSpriteNames[PopupPanel.templates[slotIds[i]].frameOffset]);
                                    }
                                }
                                SpriteRenderer.flushQueue(SpriteRenderer.getPreloadedIds());
                                break;
                            }
                            default:
                                break;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    frame++;
                    break;
                }
                default:
                    break;
            }
        }
        // The tip list is built once and a random starting tip is chosen. After that it is only
        // advanced at the end of each load.
        if (loadingTips == null) {
            tipIndex = (byte) Util.randomInt((loadingTips = new String[]{"\u66f4\u6362\u6b66\u5668\u6253\u602a\u624d\u80fd\u66f4\u8f7b\u677e",
                    "\u9002\u5f53\u7684\u8fdb\u884c\u6280\u80fd\u5347\u7ea7\u80fd\u4f7f\u4f60\u6240\u5411\u7765\u7768",
                    "\u5168\u65b0\u7684\u6362\u88c5\u7cfb\u7edf\u7ed9\u4f60\u66f4\u70ab\u7684\u4e0d\u540c\u6b66\u5668\u4f53\u9a8c",
                    "\u5408\u7406\u7684\u5c5e\u6027\u5206\u914d\u624d\u80fd\u4f7f\u4f60\u653b\u9632\u4ff1\u4f73",
                    "\u9009\u62e9\u4e00\u5957\u597d\u7684\u9632\u5177\u53ef\u4ee5\u4f7f\u4f60\u514d\u53bb\u5f88\u591a\u706d\u9876\u4e4b\u707e",
                    "\u4e0d\u540c\u7c7b\u578b\u7684\u602a\u7269\u9700\u8981\u91c7\u53d6\u4e0d\u540c\u7684\u5bf9\u7b56\u624d\u80fd\u6218\u80dc",
                    "\u6740\u6b7b\u4f4e\u4e8e\u81ea\u5df1\u7ea7\u522b\u7684\u602a\u83b7\u5f97\u7ecf\u9a8c\u5c06\u51cf\u5c11",
                    "\u52e4\u594b\u63d0\u9ad8\u81ea\u5df1\u7684\u7ea7\u522b\u624d\u662f\u6311\u6218\u602a\u7269\u5934\u76ee\u7684\u5fc5\u8981\u6761\u4ef6"}).length);
        }
        Util.drawText(loadingTips[tipIndex], 20, MainCanvas.canvasHeight / 2 - 30, MainCanvas.canvasWidth - 40, 20, 16777215);
        // Completion is detected at 12 or more. loadProgress is then set to 11 so this block does
        // not run again on the next frame, and status 1 hands control out of loading.
        if (frame >= 12) {
            // 加载完成，切换到下一条提示
            if (loadingTips != null) {
                tipIndex = (byte) ((tipIndex + 1) % loadingTips.length);
            }
            Enemy.enemyDb = null;
            Util.clearCache();
            frame = 11;
            state = 1;
            if (introScript != null) {
                introScript.running = true;
                introScript = null;
            }
        }
        SpriteRenderer.queueImage(49, MainCanvas.canvasWidth / 2, MainCanvas.canvasHeight - 10, 33);
        // The bar grows 10 pixels per step. For example, at step 11 it is 110 pixels wide,
        // starting 55 left of the screen centre.
        SpriteRenderer.queueRect((byte) 1, MainCanvas.canvasWidth / 2 - 55, MainCanvas.canvasHeight - 18, frame * 10, 2, true, 20, 5497087, 2000);
        SpriteRenderer.queueShape(MainCanvas.canvasWidth / 2 - 55, MainCanvas.canvasHeight - 18, MainCanvas.canvasWidth / 2 - 55 + frame * 10, MainCanvas.canvasHeight - 18, 20, 1934065, 2000);
        // The percentage shown is loadProgress * 9 + 1. For example, step 11 shows 100%.
        Util.drawNumberDefault(0, "" + (frame * 9 + 1) + "%", MainCanvas.canvasWidth / 2 + 10, MainCanvas.canvasHeight - 30,
                2000);
    }

    /**
     * Every added event gets a fixed 16x8 size, and needRefresh marks the animation list as
     * changed.
     */
    public static void addGroundItem(GameEvent event) {
        event.boxWidth = 16;
        event.boxHeight = 8;
        groundItems.addElement(event);
        needRefresh = true;
    }

    /**
     * kind 1 puts an item event in the slot and kind 2 puts a skill template in it. When rawId is
     * true, id is a template rowIndex and is turned into a template index.
     */
    public static void setSkillSlot(int slot, int kind, int id, boolean rawId) {
        // Before the slot is overwritten, the animation frames of the skill it held are reset.
        if (slotKinds[slot] == 2) {
            SpriteRenderer.resetFrames(SpriteRenderer.indexOfResource(Skill.skillSpriteNames[PopupPanel.templates[slotIds[slot]].frameOffset]));
        }
        // 同一内容只能放在一个技能槽中
        for (int i = 0; i < 4; i++) {
            // The first slot that already holds this kind and id is emptied. The loop stops after
            // one match, so the same content is never in two slots.
            if (slotKinds[i] == kind && slotIds[i] == id) {
                slotKinds[i] = 0;
                quickItems[i] = null;
                break;
            }
        }
        slotKinds[slot] = (byte) kind;
        slotIds[slot] = (byte) id;
        switch (slotKinds[slot]) {
            case 1: {
                quickItems[slot] = GameEvent.bag[id];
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
                        slotIds[slot] = (byte) i;
                        break;
                    }
                }
                SpriteRenderer.getImage(Skill.skillSpriteNames[PopupPanel.templates[slotIds[slot]].frameOffset]);
                break;
            }
        }
    }

    /**
     * In actionMode the skill panel opens instead of using the slot.
     */
    private void useSkillSlot(int slot) {
        if (inputLocked) {
            playKillSkill();
            return;
        }
        switch (slotKinds[slot]) {
            case 1: {
                // An item is used only when it matches the player. Its event is then removed from
                // GameEvent.events.
                if (quickItems[slot] == null || !GameEvent.useItem(player, quickItems[slot])) {
                    break;
                }
                for (int i = 0; i < GameEvent.bag.length; i++) {
                    if (GameEvent.bag[i] == null || GameEvent.bag[i] != quickItems[slot]) {
                        continue;
                    }
                    GameEvent.removeAt(i);
                    break;
                }
                // 查找同类物品继续放在槽中
                int count = 0;
                GameEvent item = null;
                for (int i = 0; i < GameEvent.bag.length; i++) {
                    if (GameEvent.bag[i] == null || GameEvent.bag[i].kind != quickItems[slot].kind || GameEvent.bag[i].frameIndex != quickItems[slot].frameIndex) {
                        continue;
                    }
                    count++;
                    item = GameEvent.bag[i];
                    break;
                }
                // The slot refills with the first remaining event that has the same type and
                // keyId. Otherwise the slot is emptied.
                if (count > 0) {
                    quickItems[slot] = item;
                } else {
                    quickItems[slot] = null;
                    slotKinds[slot] = 0;
                }

                return;
            }
            case 2: {
                if (!canAttack || player.flying) {
                    return;
                }
                TextTemplate template;
                // A skill is refused while the player is already in action 3, while another skill
                // is active, or while template.offsetX is positive. offsetX is set below to
                // activeSkill.cooldown, so it acts as the per-skill hold-off.
                if ((template = PopupPanel.templates[slotIds[slot]]) == null || player.actionId == 3 || activeSkill != null || template.offsetX > 0) {
                    break;
                }
                // When mpCostEnabled is false, the MP check is bypassed and no MP is spent.
                if (player.mp >= template.computedValue || !Util.mpCostEnabled) {
                    activeSkill = new Skill(this, player);
                    activeSkill.setup(template.rowIndex, template);
                    template.offsetX = activeSkill.cooldown;
                    player.actionId = 3;
                    player.attackType = activeSkill.type;
                    player.attackPhase = 0;
                    player.durationTicks = activeSkill.lifetime == 0 ? 0 : (byte) 4;
                    player.invincibleTimer = 5;
                    player.canBeHit = false;
                    if (Util.mpCostEnabled) {
                        player.changeMp(-activeSkill.mpCost);
                    }

                } else {
                    // The MP-shortage subtitle appears only when no dialog text is showing, so it
                    // does not stack.
                    if (MainCanvas.popupPairs.size() == 0) {
                        MainCanvas.showSubtitle("\u9b54\u6cd5\u503c\u4e0d\u591f", 2000, 500);
                    }

                }
            }
        }
    }



	public final void render(Graphics g) {
		if (ringTransition) {
			if (ringSnapshot == null) {
				ringSnapshot = Image.createImage(MainCanvas.canvasWidth, MainCanvas.canvasHeight);
				Graphics offG = ringSnapshot.getGraphics();
				offG.setColor(0xff0000);
				offG.fillRect(0, 0, MainCanvas.canvasWidth, MainCanvas.canvasHeight);
				ringTransition = false;
				// ringTransition is cleared during this nested call so it paints the normal scene
				// into the snapshot instead of re-entering this branch, and it is restored right
				// after.
				render(offG);			//take a snapshot of the current screen
				SpriteRenderer.renderQueue(offG);
				ringTransition = true;
			}
			// The radius is capped at 2000. The counter grows by 75 per frame, so the ring takes
			// 27 frames (2000 / 75 = 26.7, rounded up) before the transition ends.
			int r = Math.min(2000, ringRadius);	//Ring radius
			SpriteRenderer.drawRotatingRing(g, ringSnapshot, 0, 0, screenWidth, screenHeight, r);
			ringRadius += 75;
			if (ringRadius >= 2000) {
				ringTransition = false;
				ringRadius = 0;
				// The cosine table and snapshot are released so the next transition builds them
				// again from the screen as it is then.
				SpriteRenderer.cosTable = null;
				ringSnapshot = null;
			}
			return;
		}
		if (camera != null) {
			camera.paint(g);							//Draw map
			int cx = MainCanvas.canvasWidth / 2;
			// map title box, grows open before the text is shown
			if (mapTitleVisible && DotWipe.finished) {
				boolean opened = true;
				if (titleBoxWidth < 172) {
					titleBoxWidth += 28;
					opened = false;
				}
				titleBoxWidth = (short) (MainCanvas.canvasWidth + 8);
				if (titleBoxHeight < MainCanvas.fontHeight + 2) {
					titleBoxHeight += (MainCanvas.fontHeight + 2) / 4;
					opened = false;
				}
				SpriteRenderer.queueRect((byte) 1, cx - titleBoxWidth / 2, 80 - titleBoxHeight / 2, titleBoxWidth,
						titleBoxHeight, true, 20, 0, 2000);
				if (opened) {
					mapTitleTimer++;
					if (mapTitleTimer > 20) {
						mapTitleVisible = false;
					}
					SpriteRenderer.queueText(mapLabel, cx, 80 - MainCanvas.fontHeight / 2,
							17, 16777215, 2000);
				}
			}
		}
		if (allSprites != null) {
			int nums = allSprites.length;
			for (int i = 0; i < nums; i++) {
				if (allSprites[i] != null && allSprites[i].movable) {
					allSprites[i].paint(allSprites[i].posX - camera.getViewX(), allSprites[i].posY - camera.getViewY());
				}
			}
		}
		int teleportCount = teleports.size();
		for (int k = teleportCount - 1; k >= 0; k--) {
			Actor sprite = (Actor) teleports.elementAt(k);
			sprite.update();
			sprite.paint(sprite.posX - camera.getViewX(), sprite.posY - camera.getViewY());
		}
		if (pickupEffects != null) {
			int count = pickupEffects.size();
			// Iterating backwards lets removeElementAt(i) drop a finished effect without skipping
			// the next entry.
			for (int i = count - 1; i >= 0; i--) {
				Actor effect = (Actor) pickupEffects.elementAt(i);
				effect.paint(effect.posX - camera.getViewX(), effect.posY - camera.getViewY());
				if (effect.animation.isLastFrame()) {
					pickupEffects.removeElementAt(i);
				} else {
					effect.update();
				}
			}
		}
		if (areaEffects != null) {
			// entries of four: sprite, x, y, type
			int count = areaEffects.size();
			// Groups are walked from the last one down. Four removeElementAt(i) calls remove one
			// whole group, because each removal shifts the next field down into index i.
			for (int i = count - 4; i >= 0; i -= 4) {
				Sprite sprite = (Sprite) areaEffects.elementAt(i);
				int x = Integer.parseInt((String) areaEffects.elementAt(i + 1));
				int y = Integer.parseInt((String) areaEffects.elementAt(i + 2));
				int type = Integer.parseInt((String) areaEffects.elementAt(i + 3));
				sprite.tick();
				boolean visible = true;
				// Only types 1 and 3 deal contact damage: 50 and 10 HP per frame of overlap while
				// the player can be hit.
				if ((type == 1 || type == 3)
						&& sprite.collidesWith(player.animation)
						&& player.canBeHit) {
					if (type == 1) {
						player.changeHp(-50);
						player.showFloatText(-50, false);
					} else if (type == 3) {
						player.changeHp(-10);
						player.showFloatText(-10, false);
					}
					player.invincibleTimer = 15;
					if (player.hp <= 0) {
						player.actionId = 5;
					}
				}
				if (sprite.isLoopFinished()) {
					// Types 1 and 3 step through every sequence before they are removed. Any other
					// type is removed after its first finished loop.
					if (type != 1 && type != 3 || sprite.getSequence() >= sprite.getSequenceCount() - 1) {
						visible = false;
						areaEffects.removeElementAt(i);
						areaEffects.removeElementAt(i);
						areaEffects.removeElementAt(i);
						areaEffects.removeElementAt(i);
					} else {
						sprite.setSequence(sprite.getSequence() + 1);
						if (type == 1) {
							// For type 1, only sequence 1 repeats six times. For type 3, every
							// later sequence repeats ten times.
							if (sprite.getSequence() == 1) {
								sprite.remainingLoops = 6;
							}
						} else if (type == 3) {
							sprite.remainingLoops = 10;
						}
					}
				}
				if (visible) {
					if (type == 2) {
						sprite.draw(x - camera.getViewX(), y - camera.getViewY(), 0, null);
					} else {
						sprite.drawAt(x - camera.getViewX(), y - camera.getViewY());
					}
				}
			}
		}
		for (int i = groundItems.size() - 1; i >= 0; i--) {
			GameEvent item = (GameEvent) groundItems.elementAt(i);
			if (item.selected) {
				if (focusArrow == null) {
					focusArrow = SpriteRenderer.getKSprite("/djts.sprite", "/djts.png");
				}
				focusArrow.tick();
				focusArrow.draw(item.posX - camera.getViewX(), item.posY - 20 - camera.getViewY(), item.posY - camera.getViewY(), null);
			}
			SpriteRenderer.queueRoundRect(0, item.posX - item.boxWidth / 2 - camera.getViewX(), item.posY - item.boxHeight / 2 - camera.getViewY(), item.boxWidth, item.boxHeight / 2, 6, 6, true, 20, 5263440, 1);
			// Each marker waits 50 frames between plays of its icon animation, then restarts the
			// wait on the last frame.
			if (item.moveStep < 50) {
				item.moveStep++;
			} else {
				if (item.sparkle == null) {
					item.sparkle = SpriteRenderer.getKSprite("/xinxin.sprite", "/goods.png");
				}
				item.sparkle.tick();
				item.sparkle.draw(item.posX - camera.getViewX(), item.posY - camera.getViewY(), item.posY - camera.getViewY(), null);
				if (item.sparkle.isLastFrame()) {
					item.moveStep = 0;
				}
			}
		}
		int skillCount = skillEffects.size();
		for (int i = 0; i < skillCount; i++) {
			Skill skill = (Skill) skillEffects.elementAt(i);
			skill.draw();
		}
		if (hitSprites != null) {
			int count = hitSprites.size();
			for (int i = count - 1; i >= 0; i--) {
				Sprite sprite = (Sprite) hitSprites.elementAt(i);
				int x = sprite.getX();
				int y = sprite.getY();
				sprite.tick();
				if (sprite.isLoopFinished()) {
					hitSprites.removeElementAt(i);
				} else {
					sprite.draw(x - camera.getViewX(), y - camera.getViewY(), 2001, null);
					sprite.setPosition(x, y);
				}
			}
		}
		if (leavesFalling) {
			// falling leaves
			if (leafPositions == null) {
				leafPositions = new short[20][2];
				leafSpeeds = new byte[20];
				leafDistances = new short[20];
				leafFrames = new byte[20][2];
				leafSprite = SpriteRenderer.getKSprite("/leaf.sprite", "/leaf.png");
				for (int i = 0; i < 20; i++) {
					resetLeaf(i);
				}
			}
			for (int i = 0; i < 20; i++) {
				// A fresh clone is used each frame, so the advanced frame is written back to leafFrames
				// to keep each leaf's animation going.
				Sprite leaf = SpriteRenderer.cloneKSprite(leafSprite);
				leaf.setSequence(leafFrames[i][0]);
				leaf.setFrame(leafFrames[i][1]);
				// A leaf is drawn only while active (offset >= 0) and while its 10x10 area at its
				// map position is on screen.
				if (leafDistances[i] >= 0 && !isRectOffScreen(leafPositions[i][0] + camera.getViewX(), leafPositions[i][1] + camera.getViewY(), 10, 10)) {
					leaf.draw(leafPositions[i][0], leafPositions[i][1], 1990, null);
					leaf.tick();
				}
				leafFrames[i][1] = (byte) leaf.getFrame();
			}
			for (int i = 0; i < 20; i++) {
				if (leafDistances[i] >= 0) {
					leafPositions[i][1] += leafSpeeds[i];
					// Horizontal drift is half the fall speed, in the direction given by
					// windDirection.
					leafPositions[i][0] += windDirection * leafSpeeds[i] / 2;
					leafDistances[i] += leafSpeeds[i];
					if (leafPositions[i][1] > screenHeight * 3 / 2) {
						// Past 1.5 screen heights a leaf goes inactive. Its offset then counts
						// down from -1 and respawns once it drops below -5, a pause of about five
						// frames.
						leafDistances[i] = -1;
					}
				} else if (--leafDistances[i] < -5) {
					resetLeaf(i);
				}
			}
		}
		if (playerHudVisible) {
			int center = MainCanvas.canvasWidth >> 1;
			short bottom = MainCanvas.canvasHeight;
			if (rageSprite == null) {
				rageSprite = SpriteRenderer.getKSprite("/ui/map_role.sprite", "/ui/map_role.png");
			}
			// Rage sequences up to 5 play once and hold on their last frame. The end of sequence 5
			// switches to 6, which loops on every tick.
			if (Enemy.rageLevel <= 5) {
				rageSprite.setSequence(Enemy.rageLevel);
				if (!rageSprite.isLastFrame()) {
					rageSprite.tick();
				} else if (Enemy.rageLevel == 5) {
					Enemy.rageLevel = 6;
				}
			} else {
				rageSprite.setSequence(Enemy.rageLevel);
				rageSprite.tick();
			}
			rageSprite.draw(center, bottom - 3, 2000, null);

			// displayed bars drain towards the real values
			if (shownHp > player.hp) {
				shownHp -= 2;
			} else {
				shownHp = player.hp;
			}
			if (shownMp > player.mp) {
				shownMp -= 2;
			} else {
				shownMp = player.mp;
			}

			// Bar widths are percentages, so maxHp, maxMp and expNeeded() must be nonzero here.
			SpriteRenderer.queueSpriteFrame(87, center - 17, bottom - 7, 0, 0, shownHp * 100 / player.maxHp, 6, 40, 0, 2000);
			SpriteRenderer.queueSpriteFrame(86, center - 17, bottom - 7, 0, 0, player.hp * 100 / player.maxHp, 6, 40, 0, 2000);
			SpriteRenderer.queueSpriteFrame(85, center + 17, bottom - 7, 0, 0, shownMp * 100 / player.maxMp, 6, 36, 0, 2000);
			SpriteRenderer.queueSpriteFrame(88, center + 17, bottom - 7, 0, 0, player.mp * 100 / player.maxMp, 6, 36, 0, 2000);
			Util.drawNumberAligned(0, "" + player.level, center, bottom - 7, SpriteRenderer.getImageWidth(58) / 12, SpriteRenderer.getImageHeight(58), 33, 2000);
			SpriteRenderer.queueRect((byte) 1, 0, bottom - 3, MainCanvas.canvasWidth, 3, true, 20, 472326, 2000);
			SpriteRenderer.queueRect((byte) 1, 0, bottom - 3, player.expPoints * MainCanvas.canvasWidth / player.expNeeded(), 3, true, 20, 65304, 2000);
			if (!DialogBox.showing) {
				drawSlots();
			}
		}
		if (bossBarEnemy != null) {
			drawHud((MainCanvas.canvasWidth - 75) / 2, 5, bossBarEnemy.enemyName, bossBarEnemy.hp, bossBarEnemy.maxHp, MainCanvas.charWidth * 5 + 10, 16776960);
			bossBarTimer++;
			// The boss bar stays for 21 frames after bossAi is set, or until the boss's HP reaches
			// 0.
			if (bossBarTimer > 20 || bossBarEnemy.hp <= 0) {
				bossBarTimer = 0;
				bossBarEnemy = null;
			}
		}
		drawMissionProgress();
		if (focusArrowVisible) {
			if (Util.intersects(focusArrowX - camera.getViewX(), focusArrowY - camera.getViewY(), 1, 1, 0, 0, MainCanvas.canvasWidth, MainCanvas.canvasHeight)) {
				System.out.println("目标在屏幕内...");
				focusArrowVisible = false;
			} else {
				if (eventHintSprite == null) {
					eventHintSprite = SpriteRenderer.getKSprite("/arrow.sprite", "arrow");
				}
				// Blink cycle: the arrow shows while at > 0. It stays hidden from 0 down to -51,
				// then at resets to 20, giving 20 frames shown and about 51 hidden.
				focusArrowCountdown--;
				if (focusArrowCountdown <= 0) {
					if (focusArrowCountdown < -50) {
						focusArrowCountdown = 20;
					}
				} else {
					int dir;
					int dx = player.posX - focusArrowX;
					int dy = player.posY - focusArrowY;
					// The larger axis of the distance picks the arrow. A positive dx means the
					// target lies to the player's left.
					if (Math.abs(dx) >= Math.abs(dy)) {
						if (dx > 0) {
							dir = 2;
						} else {
							dir = 3;
						}
					} else if (dy > 0) {
						dir = 0;
					} else {
						dir = 1;
					}
					eventHintSprite.setSequence(dir);
					eventHintSprite.tick();
					switch (dir) {
						case 0:
							eventHintSprite.draw(MainCanvas.canvasWidth / 2, 70, 2000, null);
							break;
						case 1:
							eventHintSprite.draw(MainCanvas.canvasWidth / 2, MainCanvas.canvasHeight - 70, 2000, null);
							break;
						case 3:
							eventHintSprite.draw(MainCanvas.canvasWidth - 70, MainCanvas.canvasHeight / 2, 2000, null);
							break;
						default:
							eventHintSprite.draw(70, MainCanvas.canvasHeight / 2, 2000, null);
							break;
					}
				}
			}
		}
		drawFloatingTexts(MainCanvas.canvasWidth - 1, MainCanvas.canvasHeight * 3 / 4);
		drawHookKeys(player.posX - camera.getViewX(), player.posY - camera.getViewY());
		if (flashing) {
			SpriteRenderer.queueImage(1, 0, 0, 20, 0, 2000);
			SpriteRenderer.queueImage(1, MainCanvas.canvasWidth, 0, 24, 2, 2000);
			SpriteRenderer.queueImage(1, 0, MainCanvas.canvasHeight, 36, 1, 2000);
			SpriteRenderer.queueImage(1, MainCanvas.canvasWidth, MainCanvas.canvasHeight, 40, 3, 2000);
			flashTimer++;
			if (flashTimer > 1) {
				flashing = false;
			}
		}
		if (MainCanvas.containsView(MainCanvas.buyView)) {
			for (int i = 0; i < 4; i++) {
				SpriteRenderer.queueImage(135, i % 2 * 120, i / 2 * 160, 20, 0, 1999);
			}
		}
		if (blackScreenRequested) {
			if (blackScreenEnabled) {
				// The bars close by blackScreenFade per frame up to blackScreenHeight. Only then
				// is input locking taken from countingDown and the waiting script stream marked
				// finished.
				if (blackScreenTimer < blackScreenTarget) {
					blackScreenTimer += blackScreenFade;
				} else {
					locked = savedLocked;
					if (activeScript != null) {
						activeScript.running = true;
						activeScript = null;
					}
				}
			} else if (blackScreenTarget > 1) {
				blackScreenTarget -= blackScreenFade;
				blackScreenTimer -= blackScreenFade;
			} else if (activeScript != null) {
				activeScript.running = true;
				activeScript = null;
			}
			SpriteRenderer.queueRect((byte) 1, 0, 0, MainCanvas.canvasWidth, blackScreenTimer, true, 20, 0, 2000);
			SpriteRenderer.queueRect((byte) 1, 0, MainCanvas.canvasHeight - blackScreenTimer, MainCanvas.canvasWidth, blackScreenTimer, true, 20, 0, 2000);
		}
		if (flashActive) {
			// The flash is drawn every other tick. A flashEndTick of 0 means it is never turned off
			// here.
			if (tickCount % 2 == 0) {
				SpriteRenderer.queueRect((byte) 1, 0, 0, MainCanvas.canvasWidth, MainCanvas.canvasHeight, true, 20, flashColor, 2000);
			}
			if (flashEndTick != 0 && tickCount > flashEndTick) {
				flashActive = false;
				flashEndTick = 0;
			}
		}
		drawStatusIcons();
		flushEvents();
	}

	/*
	 * Draws the progress counter of each untagged key item.
	 */
	private static void drawMissionProgress() {
		int nums = missions.size();
		for (int i = 0; i < nums; i++) {
			Scene scene = (Scene) missions.elementAt(i);
			// Only untagged items with progress are shown. The text is drawn twice, 1 pixel apart,
			// to give it a shadow.
			if (scene.noteText.equals("") && (scene.kills != null)) {
				SpriteRenderer.queueText("" + (scene.kills)[0] +
					"/" + (scene.killsNeeded[0]), MainCanvas.canvasWidth - 6, 51,
					24, 3551178, 2000);
				SpriteRenderer.queueText("" + (scene.kills)[0] +
					"/" + (scene.killsNeeded)[0], MainCanvas.canvasWidth - 7, 50,
					24, 16777215, 2000);
			}
		}
	}

	private synchronized void flushEvents() {
		int size = enemyRemovals.size();
		if (needRefresh || size > 0) {
			if (0 < size) {
				// At most one queued removal is applied per frame, each followed by a refresh.
				enemies.removeElement(enemyRemovals.elementAt(0));
				enemyRemovals.removeElementAt(0);
			}
			rebuildSpriteList(showEnemies);
			needRefresh = false;
		}
	}

	private static void drawHud(int x, int y, String name, int health, int maxHealth, int fullWidth, int color) {
		int height = 16 + MainCanvas.fontHeight;
		int i = 0;
		// The background is four horizontal bands, each one a fixed step lighter in colour value
		// than the one above it.
		for (; i < 4; i++) {
			SpriteRenderer.queueRect((byte) 1, x - 4 + 1, 5 + i * (height / 4), fullWidth + 8 - 2, height / 4,
					true, 20, 1260898 + i * 135202, 2000);
		}
		SpriteRenderer.queueRoundRect(0, x - 4, 5, fullWidth + 8, height, 6, 6,
				false, 20, 795706, 2000);
		SpriteRenderer.queueRoundRect(0, x - 3, 6, fullWidth + 6, height - 2, 6, 6,
				false, 20, 13037303, 2000);
		SpriteRenderer.queueText(name, x + fullWidth / 2, 7, 17, 12903646, 2000);
		int rgb = 9252 << 8;
		// Health is clamped so the fill never exceeds the bar width. maxHealth must be nonzero.
		health = Math.min(health, maxHealth);
		SpriteRenderer.queueRect((byte) 1, x + 1, height + 5 - 5 - 5, fullWidth - 1, 5,
				true, 20, 4407841, 2000);
		byte[] shades = {2, 3, 2, 1, 0};
		i = 0;
		// Five 1-pixel rows form the health fill. Each row is darkened by a multiple from shades[],
		// which shades the bar vertically.
		for (; i < 5; i++) {
			SpriteRenderer.queueRect((byte) 1, x + 1, (height + 5 - 6) - i, ((fullWidth - 1) * health) /
					maxHealth, 1,
				true, 20, color - (rgb * shades[i]), 2000);
		}
		SpriteRenderer.queueRoundRect(0, x, 5 + height - 11, fullWidth, 6, 6, 6,
				false, 20, 929853, 2000);
	}

	private static void drawHookKeys(int cx, int cy) {
		if (hookKeys == null) {
			return;
		}
		int nums = hookKeys.size();
		for (int i = nums - 1; i >= 0; i--) {
			int mask = ((Integer) hookKeys.elementAt(i)).intValue();
			switch (mask) {
				case 2:
					if (cursorSprite == null) {
						cursorSprite = SpriteRenderer.getKSprite("/ann.sprite", "/ann.png");
					}
					cursorSprite.setSequence(1);
					cursorSprite.tick();
					cursorSprite.draw(cx, cy + 20, 2000, null);
					break;
				case 8200:
					SpriteRenderer.queueSpriteFrame(145, cx, cy - 40, 0, 0, 2 * 11, 2 * 11, 33, 0, 2000);
					break;
				case 16896:
					SpriteRenderer.queueSpriteFrame(145, cx, cy + 10, 22 * 2, 0, 2 * 11, 2 * 11, 17, 0, 2000);
					break;
				case 32800:
					SpriteRenderer.queueSpriteFrame(145, cx - 35, cy - 22, 11 * 2, 0, 2 * 11, 2 * 11, 17, 0, 2000);
					break;
				case 65664:
					SpriteRenderer.queueSpriteFrame(145, cx + 35, cy - 22, 3 * 22, 0, 2 * 11, 2 * 11, 17, 0, 2000);
					break;
				case 131136:
					if (cursorSprite == null) {
						cursorSprite = SpriteRenderer.getKSprite("/ann.sprite", "/ann.png");
					}
					cursorSprite.setSequence(0);
					cursorSprite.tick();
					cursorSprite.draw(cx, cy + 20, 2000, null);
					break;
				default:
					break;
			}
		}
	}

	/*
	 * Draws the four quick slots with their item icon or ability cooldown.
	 */
	private void drawSlots() {
		for (int i = 0; i < 4; i++) {
			SpriteRenderer.queueImage(54, drawPoints[i][0], drawPoints[i][1], 20);
			int x = 3 + drawPoints[i][0];
			int y = drawPoints[i][1] + 3;
			switch (slotKinds[i]) {
				case 1:
					if (quickItems[i] != null) {
						quickItems[i].draw(x + 9, y + 18, 2000);
					}
					break;
				case 2:
					if (PopupPanel.templates[slotIds[i]] != null) {
						TextTemplate ability = PopupPanel.templates[slotIds[i]];
						short icon = (short) ability.type;
						// Cooldown is scaled to the 18-pixel icon height, with a factor of 1000 to
						// keep precision in integer math. For example, cooldown 3 of 10 gives 3000
						// / 10 = 300, then 300 * 18 / 1000 = 5 pixels. cooldownMax must be
						// nonzero.
						short cooldownHeight = (short) (ability.offsetX * 1000 / ability.offsetY * 18 / 1000);
						// Icons sit in a grid six per row, 18 pixels each. Index 7 is at column 1,
						// row 1.
						SpriteRenderer.queueSpriteFrame(32, x, y, icon % 6 * 18, icon / 6 * 18, 18, 18, 20, 0, 2000);
						if (cooldownHeight != 0) {
							// The overlay comes from the icon 18 positions later and covers only
							// the bottom cooldownHeight pixels of the slot.
							SpriteRenderer.queueSpriteFrame(32, x, y + 18 - cooldownHeight, (icon + 18) % 6 * 18, (icon + 18) / 6 * 18 + (18 - cooldownHeight), 18, cooldownHeight, 20, 0,
									2000);
						}
					}
					break;
				default:
					break;
			}
			// Key labels sit to the right of the two left slots and to the left of the two right
			// slots.
			if (i < 2) {
				SpriteRenderer.queueDraw(55, drawPoints[i][0] + 24 - 5, drawPoints[i][1] + 13, i * 11, 0, 11, 11, 20);
			} else {
				SpriteRenderer.queueDraw(55, drawPoints[i][0] - 6, drawPoints[i][1] + 13, i * 11, 0, 11, 11, 20);
			}
		}
	}



	// Each text in cueTexts has a countdown in cueTimers: it is drawn once the countdown reaches 0
	// and removed once it drops below -20.
	private static void drawFloatingTexts(final int x, final int y) {
		// cueTexts and cueTimers are parallel: cueTimers[i] is the countdown for the text at cueTexts
		// index i, so the two must always be added to and removed from together.
		int size = cueTexts.size();
		// Walks from the last entry down so that removing index i never shifts an entry this loop
		// has yet to visit.
		for (int i = size - 1; i >= 0; --i) {
			// Every call ticks the countdown down by one, whether or not the text is drawn yet.
			--GameWorld.cueTimers[i];
			if (GameWorld.cueTimers[i] <= 0) {
				final String text;
				// Each line sits fontHeight + 2 pixels above the one before it. The first call
				// draws the shadow colour one pixel lower and one pixel to the right of the white
				// text drawn next.
				SpriteRenderer.queueText(text = (String) cueTexts.elementAt(i), x, y + 1
						- (MainCanvas.fontHeight + 2) * i, 24, 3551178, 2000);
				SpriteRenderer.queueText(text, x - 1, y - (MainCanvas.fontHeight + 2) * i, 24,
						16777215, 2000);
				// A text stays on screen for about 20 calls after its countdown first reaches 0.
				// It is removed once the countdown passes -20.
				if (GameWorld.cueTimers[i] < -20) {
					cueTexts.removeElementAt(i);
					final byte[] oldBuffer = GameWorld.cueTimers;
					// Shrinks the countdown array by one to match the removal from cueTexts. For
					// example, with length 3 and i = 1 the new length is 2: old[0] is copied to
					// new[0], then old[2] is copied to new[1] (count 2 - 1 = 1).
					GameWorld.cueTimers = new byte[GameWorld.cueTimers.length - 1];
					System.arraycopy(oldBuffer, 0, GameWorld.cueTimers, 0, i);
					System.arraycopy(oldBuffer, i + 1, GameWorld.cueTimers, i,
							GameWorld.cueTimers.length - i);
				}
			}
		}
	}

	public static void unload() {
		if (GameWorld.camera != null) {
			GameWorld.camera.release();
			GameWorld.camera = null;
		}
		// The camera is released and cleared before the shared state is reset, so anything run
		// during the reset sees no camera.
		resetScene();
		SpriteRenderer.clearQueue();
	}

	private static void centerViewOnActor() {
		if (GameWorld.player == null) {
			return;
		}
		// Puts the player in the middle of the screen, then clamps the scroll to the map bounds.
		// For example, with posX 50, a canvas width of 240 and boundLeft 0, the left edge becomes
		// max(50 - 120, 0) = 0.
		final int viewX = GameWorld.player.posX - MainCanvas.canvasWidth / 2;
		final int viewY = GameWorld.player.posY - MainCanvas.canvasHeight / 2;
		final int clampedX = Math.max(viewX, GameWorld.boundLeft);
		final int clampedY = Math.max(viewY, GameWorld.boundTop);
		// The right and bottom clamps are applied after the left and top ones, so they win
		// whenever the bounded area is smaller than the canvas.
		final int scrollX = Math.min(clampedX, GameWorld.boundRight - MainCanvas.canvasWidth);
		final int scrollY = Math.min(clampedY, GameWorld.boundBottom - MainCanvas.canvasHeight);
		GameWorld.camera.setScroll(scrollX, scrollY);
		GameWorld.cameraMode = 2;
		GameWorld.focusSprite = GameWorld.player;
	}

	private static void setMapLabel(final String name) {
		GameWorld.mapLabel = name;
		GameWorld.titleBoxWidth = 0;
		GameWorld.titleBoxHeight = 0;
		GameWorld.mapTitleTimer = 0;
		GameWorld.mapTitleVisible = true;
		name.equals("王城");
	}

	/**
	 * Writes the given save slot. The slot is also used as an index into levelMessages, so it must be 0 to 3.
	 */
	public static void saveGame(final int slot) {
		GameWorld.recordStream = new RecordStoreStream();
		// The old store is deleted first so that records from an earlier save cannot remain after
		// the new data.
		RecordStoreStream.deleteStore(String.valueOf(GameWorld.recordName) + slot);
		GameWorld.recordStream.open(String.valueOf(GameWorld.recordName) + slot, 6);
		// The write order here is the save format. Any reader must consume the game state, then
		// the world data, then the trailing fields below, in exactly this sequence.
		writeGameState(GameWorld.recordStream);
		writeWorldData(GameWorld.recordStream);
		try {
			GameWorld.recordStream.writeUTF(ScriptHandler.currentScript);
			// A single flag slot is used. It holds the saved music flag when music is enabled and
			// the sound flag otherwise, so a reader cannot tell which of the two it got.
			if (MainCanvas.gameMusicMuted) {
				GameWorld.recordStream.writeBoolean(MainCanvas.savedMusicFlag);
			} else {
				GameWorld.recordStream.writeBoolean(GameWorld.soundEnabled);
			}
			GameWorld.recordStream.writeBoolean(hurtAreasActive);
			// The list entries are written only when the preceding flag is true. Each entry is
			// four shorts, and the count is written as one byte, so more than 255 entries would
			// not survive.
			if (hurtAreasActive) {
				final int size = GameWorld.hurtAreas.size();
				GameWorld.recordStream.writeByte(size);
				for (int i = 0; i < size; ++i) {
					final short[] region = (short[]) GameWorld.hurtAreas.elementAt(i);
					GameWorld.recordStream.writeShort(region[0]);
					GameWorld.recordStream.writeShort(region[1]);
					GameWorld.recordStream.writeShort(region[2]);
					GameWorld.recordStream.writeShort(region[3]);
				}
			}
			GameWorld.recordStream.writeByte(mapTone);
			GameWorld.recordStream.writeUTF(MainCanvas.musicPath);
			GameWorld.recordStream.writeBoolean(GameWorld.countdownActive);
			GameWorld.recordStream.writeShort(GameWorld.cycleRepeatsLeft);
			GameWorld.recordStream.writeBoolean(eventSnapshot);
			GameWorld.recordStream.writeBoolean(keyNum1Enabled);
			GameWorld.recordStream.writeShort(PopupPanel.templates.length);
			for (int j = 0; j < PopupPanel.templates.length; ++j) {
				// A presence byte comes before each slot, so empty slots take one byte and the
				// slot count stays fixed.
				if (PopupPanel.templates[j] == null) {
					GameWorld.recordStream.writeBoolean(false);
				} else {
					GameWorld.recordStream.writeBoolean(true);
					GameWorld.recordStream.writeByte(PopupPanel.templates[j].rowIndex);
					GameWorld.recordStream.writeByte(PopupPanel.templates[j].repeatCount);
					GameWorld.recordStream.writeUTF(PopupPanel.templates[j].templateText);
					GameWorld.recordStream.writeUTF(PopupPanel.templates[j].resultText);
					GameWorld.recordStream.writeByte(PopupPanel.templates[j].subIndex);
					GameWorld.recordStream.writeByte(PopupPanel.templates[j].mode);
					GameWorld.recordStream.writeByte(PopupPanel.templates[j].direction);
					GameWorld.recordStream.writeByte(PopupPanel.templates[j].count);
					GameWorld.recordStream.writeShort(PopupPanel.templates[j].offsetY);
					GameWorld.recordStream.writeShort(PopupPanel.templates[j].computedValue);
					GameWorld.recordStream.writeShort(PopupPanel.templates[j].lastTableRow.length);
					for (int k = 0; k < PopupPanel.templates[j].lastTableRow.length; ++k) {
						GameWorld.recordStream.writeUTF(PopupPanel.templates[j].lastTableRow[k]);
					}
					GameWorld.recordStream.writeByte(PopupPanel.templates[j].type);
					GameWorld.recordStream.writeByte(PopupPanel.templates[j].frameOffset);
				}
			}
			GameWorld.recordStream.writeInt(GameWorld.frameCounter);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		// The slot label is built from the player level and the map label.
		GameWorld.levelMessages[slot] = "等级 " + GameWorld.player.level + "/n" + GameWorld.mapLabel;
		GameWorld.recordStream.close();
		saveGame();
	}

	/**
	 * Only opens the store here and switches to phase 0 with this view on top. It returns false,
	 * and shows a message, when the slot has no store.
	 */
	public final boolean loadGame(final int slot) {
		boolean opened;
		if (opened = (GameWorld.recordStream = new RecordStoreStream()).open(GameWorld.recordName
				+ slot, 1)) {
			// eventSnapshot is cleared before the view is shown, so the newly opened game starts
			// unmodified.
			GameWorld.eventSnapshot = false;
			RecordStoreStream.evictCached("event");
			MainCanvas.resetViewList();
			PopupPanel.enabled = true;
			this.loadMode = 2;
			setState(0);
			MainCanvas.showViewOnTop(this);
		} else {
			MainCanvas.showMessage("没有存档");
		}
		return opened;
	}

	private static void writeWorldData(
			final RecordStoreStream recordStoreStream) {
		try {
			// No count is written for playerEvents. The reader relies on GameEvent.maxPlayerEvents
			// being equal to the array length used when saving.
			for (int i = 0; i < GameEvent.equipped.length; ++i) {
				if (GameEvent.equipped[i] == null) {
					recordStoreStream.writeByte(0);
				} else {
					recordStoreStream.writeByte(1);
					recordStoreStream.writeByte(GameEvent.equipped[i].kind);
					recordStoreStream.writeShort(GameEvent.equipped[i].frameIndex);
					// This filler byte is read back as the third argument of GameEvent.create, so
					// it must stay in place.
					recordStoreStream.writeByte(0);
					if (GameEvent.equipped[i].kind == 0) {
						for (int j = 0; j < GameEvent.equipped[i].bonuses.length; ++j) {
							recordStoreStream
									.writeShort(GameEvent.equipped[i].bonuses[j]);
						}
						recordStoreStream.writeShort(GameEvent.equipped[i].attackType);
						recordStoreStream.writeShort(GameEvent.equipped[i].range);
					} else if (GameEvent.equipped[i].kind == 1) {
						recordStoreStream.writeShort(GameEvent.equipped[i].defenseBonus);
					}
				}
			}
			recordStoreStream.writeByte(GameEvent.expandStep);
			final int bagSize = GameEvent.bag.length;
			recordStoreStream.writeShort(bagSize);
			for (int k = 0; k < bagSize; ++k) {
				if (GameEvent.bag[k] == null) {
					recordStoreStream.writeByte(0);
				} else {
					recordStoreStream.writeByte(1);
					recordStoreStream.writeByte(GameEvent.bag[k].kind);
					recordStoreStream.writeShort(GameEvent.bag[k].frameIndex);
					if (GameEvent.bag[k].kind == 4) {
						recordStoreStream.writeInt(GameEvent.bag[k].amount);
					} else {
						recordStoreStream.writeInt(0);
					}
					if (GameEvent.bag[k].kind == 0) {
						for (int l = 0; l < GameEvent.bag[k].bonuses.length; ++l) {
							recordStoreStream.writeShort(GameEvent.bag[k].bonuses[l]);
						}
					} else if (GameEvent.bag[k].kind == 1) {
						recordStoreStream.writeShort(GameEvent.bag[k].defenseBonus);
					}
					recordStoreStream.writeByte(GameEvent.bag[k].count);
				}
			}
			recordStoreStream.writeInt(GameEvent.totalGold);
			recordStoreStream.writeInt(GameEvent.partialFill);
			final int secondarySize = GameEvent.secondaryBag.length;
			recordStoreStream.writeShort(secondarySize);
			for (int n = 0; n < secondarySize; ++n) {
				if (GameEvent.secondaryBag[n] == null) {
					recordStoreStream.writeByte(0);
				} else {
					recordStoreStream.writeByte(1);
					recordStoreStream.writeByte(GameEvent.secondaryBag[n].kind);
					recordStoreStream.writeShort(GameEvent.secondaryBag[n].frameIndex);
					if (GameEvent.secondaryBag[n].kind == 4) {
						recordStoreStream.writeInt(GameEvent.secondaryBag[n].amount);
					} else {
						recordStoreStream.writeInt(0);
					}
					if (GameEvent.secondaryBag[n].kind == 0) {
						for (int j = 0; j < GameEvent.secondaryBag[n].bonuses.length; ++j) {
							recordStoreStream.writeShort(GameEvent.secondaryBag[n].bonuses[j]);
						}
					} else if (GameEvent.secondaryBag[n].kind == 1) {
						recordStoreStream.writeShort(GameEvent.secondaryBag[n].defenseBonus);
					}
					recordStoreStream.writeByte(GameEvent.secondaryBag[n].count);
				}
			}
			recordStoreStream.writeInt(GameEvent.secondaryGold);
			recordStoreStream.writeInt(GameEvent.secondaryPartial);
		} catch (Exception ex) {
		}
	}

	private static void readWorldData(
			final RecordStoreStream recordStoreStream) {
		try {
			GameEvent.equipped = new GameEvent[GameEvent.equipSlots];
			for (int i = 0; i < GameEvent.equipped.length; ++i) {
				if (recordStoreStream.readByte() == 1) {
					GameEvent.equipped[i] = GameEvent.create(recordStoreStream.readByte(),
							recordStoreStream.readShort(), recordStoreStream.readByte());
					if (GameEvent.equipped[i].kind == 0) {
						for (int j = 0; j < GameEvent.equipped[i].bonuses.length; ++j) {
							GameEvent.equipped[i].bonuses[j] = recordStoreStream.readShort();
						}
						GameEvent.equipped[i].attackType = recordStoreStream.readShort();
						GameEvent.equipped[i].range = recordStoreStream.readShort();
					} else if (GameEvent.equipped[i].kind == 1) {
						GameEvent.equipped[i].defenseBonus = recordStoreStream.readShort();
					}
				}
			}
			GameEvent.expandStep = recordStoreStream.readByte();
			// totalSlots holds the base read from the global store; this game's expandStep is
			// added to it, and the sum sizes the new bag.
			GameEvent.bag = new GameEvent[GameEvent.totalSlots += GameEvent.expandStep];
			// The saved count is used as the loop bound. If it exceeds the array size, the loop
			// throws, and the catch ends the rest of this read.
			final short savedBagSize = recordStoreStream.readShort();
			for (int k = 0; k < savedBagSize; ++k) {
				if (recordStoreStream.readByte() == 1) {
					GameEvent.bag[k] = GameEvent.create(recordStoreStream.readByte(),
							recordStoreStream.readShort(), recordStoreStream.readInt());
					if (GameEvent.bag[k].kind == 0) {
						for (int l = 0; l < GameEvent.bag[k].bonuses.length; ++l) {
							GameEvent.bag[k].bonuses[l] = recordStoreStream.readShort();
						}
					} else if (GameEvent.bag[k].kind == 1) {
						GameEvent.bag[k].defenseBonus = recordStoreStream.readShort();
					}
					GameEvent.bag[k].count = recordStoreStream.readByte();
				}
			}
			GameEvent.totalGold = recordStoreStream.readInt();
			GameEvent.partialFill = recordStoreStream.readInt();
			// worldEvents is always sized by maxWorldEvents, not by the saved count. Slots past
			// the saved count are left null.
			GameEvent.secondaryBag = new GameEvent[GameEvent.secondaryCapacity];
			final short savedSecondarySize = recordStoreStream.readShort();
			for (int n = 0; n < savedSecondarySize; ++n) {
				if (recordStoreStream.readByte() == 1) {
					GameEvent.secondaryBag[n] = GameEvent.create(recordStoreStream.readByte(),
							recordStoreStream.readShort(), recordStoreStream.readInt());
					if (GameEvent.secondaryBag[n].kind == 0) {
						for (int j = 0; j < GameEvent.secondaryBag[n].bonuses.length; ++j) {
							GameEvent.secondaryBag[n].bonuses[j] = recordStoreStream.readShort();
						}
					} else if (GameEvent.secondaryBag[n].kind == 1) {
						GameEvent.secondaryBag[n].defenseBonus = recordStoreStream.readShort();
					}
					GameEvent.secondaryBag[n].count = recordStoreStream.readByte();
				}
			}
			GameEvent.secondaryGold = recordStoreStream.readInt();
			GameEvent.secondaryPartial = recordStoreStream.readInt();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static void writeGameState(
			final RecordStoreStream recordStoreStream) {
		try {
			recordStoreStream.writeBoolean(loadMapEnemies);
			recordStoreStream.writeUTF(saveName);
			recordStoreStream.writeUTF(mapLabel);
			recordStoreStream.writeShort(boundLeft);
			recordStoreStream.writeShort(boundTop);
			recordStoreStream.writeShort(boundRight);
			recordStoreStream.writeShort(boundBottom);
			recordStoreStream.writeShort(player.posX);
			recordStoreStream.writeShort(player.posY);
			recordStoreStream.writeByte(player.direction);
			recordStoreStream.writeBoolean(player.flying);
			// Each inner block catches its own exception, so a failure here is logged and writing
			// continues with the next block at whatever point the stream had reached.
			try {
				recordStoreStream.writeUTF(player.enemyName);
				recordStoreStream.writeShort(player.level);
				recordStoreStream.writeInt(player.expPoints);
				recordStoreStream.writeShort(player.maxHp);
				recordStoreStream.writeShort(player.hp);
				recordStoreStream.writeShort(player.maxMp);
				recordStoreStream.writeShort(player.mp);
				recordStoreStream.writeShort(player.attack);
				recordStoreStream.writeShort(player.attackSpread);
				recordStoreStream.writeShort(player.defense);
				recordStoreStream.writeShort(player.attackRange);
				recordStoreStream.writeShort(player.hitWidth);
				recordStoreStream.writeShort(player.hitHeight);
				recordStoreStream.writeShort(player.strength);
				recordStoreStream.writeShort(player.fleeChance);
				recordStoreStream.writeShort(player.intellect);
				recordStoreStream.writeShort(player.hpGrowth);
				recordStoreStream.writeShort(player.mpGrowth);
				recordStoreStream.writeShort(player.attackGrowth);
				recordStoreStream.writeBoolean(player.autoRevive);
				recordStoreStream.writeBoolean(PopupPanel.panelFlag);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			try {
				final int labelCount = LabelStore.labels.length;
				recordStoreStream.writeShort(labelCount);
				for (int i = 0; i < labelCount; ++i) {
					recordStoreStream.writeShort(LabelStore.labels[i]);
				}
				final int boxLabelCount = LabelStore.boxLabels.length;
				recordStoreStream.writeShort(boxLabelCount);
				for (int j = 0; j < boxLabelCount; ++j) {
					recordStoreStream.writeByte(LabelStore.boxLabels[j]);
				}
				final int missionCount = missions.size();
				// The mission and flag counts are written as single bytes, and each flag value is
				// cut to one byte.
				recordStoreStream.writeByte(missionCount);
				for (int k = 0; k < missionCount; ++k) {
					final Scene mission = (Scene) missions.elementAt(k);
					recordStoreStream.writeByte(mission.id);
					recordStoreStream.writeUTF(mission.title);
					recordStoreStream.writeUTF(mission.subtitle);
					recordStoreStream.writeUTF(mission.finishScript);
					recordStoreStream.writeByte(mission.enemyGoalCount);
					recordStoreStream.writeByte(mission.itemGoalCount);
					recordStoreStream.writeByte(mission.npcId);
					recordStoreStream.writeUTF(mission.descriptionText);
					recordStoreStream.writeBoolean(mission.done);
					recordStoreStream.writeUTF(mission.noteText);
					// Each condition writes its parameter length as a byte, then that many bytes,
					// then one condition value and one action value. All of these arrays are
					// indexed by conditionCount.
					if (mission.enemyGoalCount > 0) {
						for (int l = 0; l < mission.enemyGoalCount; ++l) {
							recordStoreStream.writeByte(mission.enemyTypes[l].length);
							for (int n = 0; n < mission.enemyTypes[l].length; ++n) {
								recordStoreStream.writeByte(mission.enemyTypes[l][n]);
							}
							recordStoreStream.writeByte(mission.kills[l]);
							recordStoreStream.writeByte(mission.killsNeeded[l]);
						}
					}
					if (mission.itemGoalCount > 0) {
						for (int j = 0; j < mission.itemGoalCount; ++j) {
							recordStoreStream.writeByte(mission.itemIds[j]);
							recordStoreStream.writeByte(mission.itemsHeld[j]);
							recordStoreStream.writeByte(mission.itemsNeeded[j]);
						}
					}
					recordStoreStream.writeByte(mission.requiredLevel);
				}
				final int flagCount = onlyMissionIds.size();
				recordStoreStream.writeByte(flagCount);
				for (int i = 0; i < flagCount; ++i) {
					recordStoreStream.writeByte(((Integer) onlyMissionIds.elementAt(i)).intValue());
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// The entities are written in the middle of the game state, not after the world data,
			// so a reader must read them at this same point.
			writeEntities(recordStoreStream);
			recordStoreStream.writeBoolean(tempCanFly);
			recordStoreStream.writeBoolean(mapCanFly);
			recordStoreStream.writeBoolean(showEnemies);
			recordStoreStream.writeBoolean(canAttack);
			recordStoreStream.writeBoolean(PopupPanel.enabled);
			for (int slot = 0; slot < GameWorld.slotKinds.length; ++slot) {
				recordStoreStream.writeByte(GameWorld.slotKinds[slot]);
				recordStoreStream.writeByte(GameWorld.slotIds[slot]);
			}
			recordStoreStream.writeShort(bossHpPercent);
			recordStoreStream.writeShort(GameWorld.enemyCountTrigger);
			recordStoreStream.writeShort(playerHpTrigger);
			// A presence flag comes first. The short after it appears only when the flag is true.
			if (GameWorld.boss == null) {
				recordStoreStream.writeBoolean(false);
			} else {
				recordStoreStream.writeBoolean(true);
				recordStoreStream.writeShort(GameWorld.boss.frameIndex);
			}
			if (GameWorld.deathScript == null) {
				recordStoreStream.writeBoolean(false);
			} else {
				recordStoreStream.writeBoolean(true);
				recordStoreStream.writeUTF(GameWorld.deathScript.scriptName);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Builds the player sprite and records its starting hp and mp in shownHp and shownMp.
	 */
	public final void initActor() {
		final Enemy enemy = new Enemy(this);
		enemy.boxHeight = 10;
		enemy.boxWidth = 20;
		enemy.animation = SpriteRenderer.getKSprite("/actor1.sprite", "/actor1.png");
		enemy.setAuxSprite(SpriteRenderer.getKSprite("/effect.sprite", "effect"));
		enemy.loadActor();
		player = enemy;
		this.shownHp = enemy.hp;
		this.shownMp = enemy.mp;
	}

	/**
	 * Reads start at the player name. Everything that writeGameState puts before the name must
	 * already have been read from the stream.
	 */
	private static void readGameState(
			final RecordStoreStream recordStoreStream) {
		try {
			GameWorld.player.enemyName = recordStoreStream.readUTF();
			GameWorld.player.level = recordStoreStream.readShort();
			GameWorld.player.expPoints = recordStoreStream.readInt();
			GameWorld.player.maxHp = recordStoreStream.readShort();
			GameWorld.player.hp = recordStoreStream.readShort();
			GameWorld.player.maxMp = recordStoreStream.readShort();
			GameWorld.player.mp = recordStoreStream.readShort();
			GameWorld.player.attack = recordStoreStream.readShort();
			GameWorld.player.attackSpread = recordStoreStream.readShort();
			GameWorld.player.defense = recordStoreStream.readShort();
			GameWorld.player.attackRange = recordStoreStream.readShort();
			GameWorld.player.hitWidth = recordStoreStream.readShort();
			GameWorld.player.hitHeight = recordStoreStream.readShort();
			GameWorld.player.strength = recordStoreStream.readShort();
			GameWorld.player.fleeChance = recordStoreStream.readShort();
			GameWorld.player.intellect = recordStoreStream.readShort();
			GameWorld.player.hpGrowth = recordStoreStream.readShort();
			GameWorld.player.mpGrowth = recordStoreStream.readShort();
			GameWorld.player.attackGrowth = recordStoreStream.readShort();
			GameWorld.player.autoRevive = recordStoreStream.readBoolean();
			SpriteRenderer.getImage(GameWorld.player.auxSprite.imageName);
			GameWorld.player.setAuxSprite(SpriteRenderer.getKSprite(GameWorld.player.auxSprite.path, GameWorld.player.auxSprite.imageName));
			// Sets action 4 first and then re-applies the animation's current action.
			GameWorld.player.setAction(4);
			GameWorld.player.setAction(GameWorld.player.animation.getSequence());
			PopupPanel.panelFlag = recordStoreStream.readBoolean();
		} catch (Exception ex) {
		}
	}

	private static void writeEntities(final RecordStoreStream recordStoreStream) {
		try {
			final int npcCount = GameWorld.npcList.size();
			recordStoreStream.writeShort(npcCount);
			for (int i = 0; i < npcCount; ++i) {
				final Npc npc = (Npc) GameWorld.npcList.elementAt(i);
				recordStoreStream.writeShort(npc.frameIndex);
				recordStoreStream.writeUTF(npc.scriptPath);
				recordStoreStream.writeUTF(npc.animation.path);
				recordStoreStream.writeUTF(npc.animation.imageName);
				recordStoreStream.writeByte(npc.animation.getSequence());
				recordStoreStream.writeByte(npc.direction);
				recordStoreStream.writeShort(npc.boxWidth);
				recordStoreStream.writeShort(npc.boxHeight);
				// A patrolling NPC saves the point it walks to (offsetX, offsetY; addNpc starts
				// it at the NPC's tile) instead of posX and posY.
				if (npc.patrolling) {
					recordStoreStream.writeShort(npc.offsetX);
					recordStoreStream.writeShort(npc.offsetY);
				} else {
					recordStoreStream.writeShort(npc.posX);
					recordStoreStream.writeShort(npc.posY);
				}
				recordStoreStream.writeByte(npc.hitBoxWidth);
				recordStoreStream.writeByte(npc.hitBoxHeight);
				recordStoreStream.writeBoolean(npc.patrolling);
				if (npc.patrolling) {
					final int pointCount = npc.patrolDelays.length;
					recordStoreStream.writeByte(pointCount);
					for (int j = 0; j < pointCount; ++j) {
						// patrolRoute holds pairs of entries: the string at 2j and a byte array at 2j +
						// 1. The number of pairs comes from patrolDelays.length.
						recordStoreStream.writeUTF((String) npc.patrolRoute.elementAt(j << 1));
						recordStoreStream.writeByte(npc.patrolDelays[j]);
						final byte[] steps = (byte[]) npc.patrolRoute.elementAt((j << 1) + 1);
						recordStoreStream.writeByte(steps.length);
						for (int k = 0; k < steps.length; ++k) {
							recordStoreStream.writeByte(steps[k]);
						}
					}
				}
				recordStoreStream.writeBoolean(npc.active);
				recordStoreStream.writeShort(npc.pendingAction);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			final int enemyCount = enemies.size();
			recordStoreStream.writeShort(enemyCount);
			for (int i = 0; i < enemyCount; ++i) {
				final Enemy enemy = (Enemy) enemies.elementAt(i);
				// Full details are written only for enemies that are not hidden. A hidden enemy
				// is saved as its flag alone.
				recordStoreStream.writeBoolean(enemy.hidden);
				if (!enemy.hidden) {
					recordStoreStream.writeShort(enemy.frameIndex);
					recordStoreStream.writeByte(enemy.direction);
					recordStoreStream.writeShort(enemy.offsetX);
					recordStoreStream.writeShort(enemy.offsetY);
					recordStoreStream.writeByte(enemy.animation.getSequence());
					recordStoreStream.writeByte(enemy.idleSequence);
					recordStoreStream.writeByte(enemy.attackSequence);
					recordStoreStream.writeByte(enemy.cartoonParam);
					recordStoreStream.writeByte(enemy.missionItemId);
					recordStoreStream.writeByte(enemy.summonLevel);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			final int buildingCount = buildingList.size();
			recordStoreStream.writeShort(buildingCount);
			for (int i = 0; i < buildingCount; ++i) {
				final BlinkingSprite building = (BlinkingSprite) buildingList.elementAt(i);
				// A removed tile is saved as its flag alone. The fields after it exist only when
				// the tile is not removed.
				recordStoreStream.writeBoolean(building.hidden);
				if (!building.hidden) {
					recordStoreStream.writeShort(building.frameIndex);
					recordStoreStream.writeByte(building.mode);
					recordStoreStream.writeUTF(building.text);
					recordStoreStream.writeShort(building.posX);
					recordStoreStream.writeShort(building.posY);
					recordStoreStream.writeUTF(building.animation.path);
					recordStoreStream.writeUTF(building.animation.imageName);
					recordStoreStream.writeShort(building.animation.getSequence());
					recordStoreStream.writeShort(building.pendingAction);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			recordStoreStream.writeUTF(touchScriptName);
			final int triggerSlots = triggerAreas.size();
			// triggerAreas is stored in groups of four: a string, two ints and a string. The count
			// written is the number of groups, so any partial group left at the end is dropped.
			recordStoreStream.writeShort(triggerSlots / 4);
			for (int i = 0; i < triggerSlots; i += 4) {
				recordStoreStream.writeUTF((String) triggerAreas.elementAt(i));
				recordStoreStream.writeShort((int) triggerAreas.elementAt(i + 1));
				recordStoreStream.writeShort((int) triggerAreas.elementAt(i + 2));
				recordStoreStream.writeUTF((String) triggerAreas.elementAt(i + 3));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			final int teleportCount = teleports.size();
			recordStoreStream.writeShort(teleportCount);
			for (int i = 0; i < teleportCount; ++i) {
				final Actor teleport = (Actor) teleports.elementAt(i);
				// Each teleport is written as x, y, then a kind byte. readTeleports reads the
				// entries back in that order.
				recordStoreStream.writeShort(teleport.posX);
				recordStoreStream.writeShort(teleport.posY);
				recordStoreStream.writeByte(teleport.frameIndex);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Reads the teleport list written at the end of writeEntities. It passes the kind byte first,
	 * then y, then x, to addTeleport.
	 */
	private void readTeleports() {
		try {
			final short count = GameWorld.recordStream.readShort();
			for (int i = 0; i < count; ++i) {
				final short x = GameWorld.recordStream.readShort();
				final short y = GameWorld.recordStream.readShort();
				this.addTeleport(GameWorld.recordStream.readByte(), y, x);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}



    /**
     * Reads all unit (enemy) data from the record stream.
     * Entries flagged as removed are skipped.
     *
     * @param rs the record store stream to read from
     */
    private void readUnits(RecordStoreStream rs) {
        try {
            short count = rs.readShort();
            for (int i = 0; i < count; i++) {
                // Removed entries carry only this flag; nothing else follows for them in the
                // stream.
                boolean removed = rs.readBoolean();
                if (!removed) {
                    Enemy enemy = new Enemy(this);
                    enemy.hidden = false;
                    short enemyId = rs.readShort();
                    enemy.loadEnemy(enemyId);
                    enemy.direction = rs.readByte();
                    enemy.offsetX = rs.readShort();
                    enemy.offsetY = rs.readShort();
                    enemy.setPosition(enemy.offsetX, enemy.offsetY);
                    byte actionType = rs.readByte();
                    // Kinds 1 and 2 are activated directly and ignore the stored action byte, but
                    // the byte is still read so the stream stays aligned.
                    if (enemy.enemyKind == 1 || enemy.enemyKind == 2) {
                        enemy.setIdle(true);
                    } else {
                        enemy.setAction(actionType);
                    }
                    enemy.setCartoon(rs.readByte(), rs.readByte(), rs.readByte());
                    enemy.setMissionItem(rs.readByte());
                    enemy.summonLevel = rs.readByte();
                    addEnemy(enemy);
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
            touchScriptName = rs.readUTF();
            short count = rs.readShort();
            for (int i = 0; i < count; i++) {
                addTrigger(rs.readUTF(), rs.readShort(), rs.readShort(), rs.readUTF());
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
            for (int i = 0; i < count; i++) {
                Npc npc = new Npc(this);
                short npcId = rs.readShort();
                npc.frameIndex = npcId;
                npc.scriptPath = rs.readUTF();
                String spriteName = rs.readUTF();
                String spriteResource = rs.readUTF();
                npc.animation = SpriteRenderer.getKSprite(spriteName, spriteResource);
                npc.animation.setSequence(rs.readByte());
                npc.direction = rs.readByte();
                npc.boxWidth = rs.readShort();
                npc.boxHeight = rs.readShort();
                short tx = rs.readShort();
                short ty = rs.readShort();
                npc.offsetX = tx;
                npc.offsetY = ty;
                npc.setPosition(tx, ty);
                npc.hitBoxWidth = rs.readByte();
                npc.hitBoxHeight = rs.readByte();
                boolean hasBehavior = rs.readBoolean();
                if (hasBehavior) {
                    npc.setIdle(true);
                    byte entryCount = rs.readByte();
                    for (int j = 0; j < entryCount; j++) {
                        String key = rs.readUTF();
                        byte type = rs.readByte();
                        // Each effect array is prefixed by its own length byte, so a negative
                        // length here would throw and abandon the remaining NPCs.
                        byte[] steps = new byte[rs.readByte()];
                        for (int k = 0; k < steps.length; k++) {
                            steps[k] = rs.readByte();
                        }
                        npc.addPatrolPoint(key, type, steps);
                    }
                }
                npc.active = rs.readBoolean();
                npc.pendingAction = rs.readShort();
                // A pending action of -1 means none; any other value marks the NPC as mirrored.
                if (npc.pendingAction != -1) {
                    npc.mirrored = true;
                }
                addNpc(npc);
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
            for (int i = 0; i < count; i++) {
                // As with units, a removed building stores only its flag, so the loop moves
                // straight to the next entry.
                boolean removed = rs.readBoolean();
                if (!removed) {
                    short buildingId = rs.readShort();
                    BlinkingSprite building = new BlinkingSprite(this, buildingId);
                    building.hidden = false;
                    byte layer = rs.readByte();
                    building.mode = layer;
                    String name = rs.readUTF();
                    building.text = name;
                    short tx = rs.readShort();
                    short ty = rs.readShort();
                    building.setPosition(tx, ty);
                    String spriteName = rs.readUTF();
                    String spriteResource = rs.readUTF();
                    building.animation = SpriteRenderer.getKSprite(spriteName, spriteResource);
                    // The building size is taken from the sprite box, entries 2 and 3 being width
                    // and height.
                    short[] bounds = building.animation.getBox();
                    building.boxWidth = bounds[2];
                    building.boxHeight = bounds[3];
                    short action = rs.readShort();
                    building.setAction(action);
                    building.pendingAction = rs.readShort();
                    // -1 means no pending action; any other value sets mirrored.
                    if (building.pendingAction != -1) {
                        building.mirrored = true;
                    }
                    addBuilding(building);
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
            missions.removeAllElements();
            byte listCount = rs.readByte();
            for (int i = 0; i < listCount; i++) {
                Scene scene = new Scene();
                scene.id = rs.readByte();
                scene.title = rs.readUTF();
                scene.subtitle = rs.readUTF();
                scene.finishScript = rs.readUTF();
                scene.enemyGoalCount = rs.readByte();
                scene.itemGoalCount = rs.readByte();
                scene.npcId = rs.readByte();
                scene.descriptionText = rs.readUTF();
                scene.done = rs.readBoolean();
                scene.noteText = rs.readUTF();
                // Frame and slot arrays are only allocated when their count is positive and are
                // otherwise left unset.
                if (scene.enemyGoalCount > 0) {
                    scene.enemyTypes = new byte[scene.enemyGoalCount][];
                    scene.kills = new byte[scene.enemyGoalCount];
                    scene.killsNeeded = new byte[scene.enemyGoalCount];
                    for (int j = 0; j < scene.enemyGoalCount; j++) {
                        scene.enemyTypes[j] = new byte[rs.readByte()];
                        for (int k = 0; k < scene.enemyTypes[j].length; k++) {
                            scene.enemyTypes[j][k] = rs.readByte();
                        }
                        scene.kills[j] = rs.readByte();
                        scene.killsNeeded[j] = rs.readByte();
                    }
                }
                if (scene.itemGoalCount > 0) {
                    scene.itemIds = new byte[scene.itemGoalCount];
                    scene.itemsHeld = new byte[scene.itemGoalCount];
                    scene.itemsNeeded = new byte[scene.itemGoalCount];
                    for (int j = 0; j < scene.itemGoalCount; j++) {
                        scene.itemIds[j] = rs.readByte();
                        scene.itemsHeld[j] = rs.readByte();
                        scene.itemsNeeded[j] = rs.readByte();
                    }
                }
                scene.requiredLevel = rs.readByte();
                missions.addElement(scene);
            }
            onlyMissionIds.removeAllElements();
            listCount = rs.readByte();
            for (int i = 0; i < listCount; i++) {
                onlyMissionIds.addElement(new Integer(rs.readByte()));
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
        RecordStoreStream.deleteStore(rmsName);
        rs.open(rmsName, 6);
        try {
            int labelCount = LabelStore.saveLabels.length;
            for (int i = 0; i < labelCount; i++) {
                rs.writeShort(LabelStore.saveLabels[i]);
            }
            for (int i = 0; i < levelMessages.length; i++) {
                rs.writeUTF(levelMessages[i]);
            }
            // The save stores the bag size less this game's expandStep, which loadGame reads back
            // into totalSlots alone (a slot load adds expandStep again); the read order in loadGame
            // must match this write order field for field.
            rs.writeShort(GameEvent.totalSlots - GameEvent.expandStep);
            rs.writeShort(GameEvent.gameNum);
            rs.writeInt(GameEvent.stackLimit);
            // These three fields are written as single bytes, so only their low 8 bits survive;
            // loadGame reads them back with readByte.
            rs.write(GameEvent.moneyMultiple);
            rs.write(GameEvent.expMultiple);
            rs.write(GameEvent.dropMultiple);
            rs.writeBoolean(GameEvent.initialized);
            rs.writeBoolean(GameEvent.locked);
            rs.writeBoolean(canFly);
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
        boolean opened = rs.open(rmsName, 1);
        if (!opened) {
            System.out.println("读取失败");
            // Without a global store no bag base was saved: it is 0, not the last game's bag size
            // (a new game's resetInventory adds 12 to it).
            GameEvent.totalSlots = 0;
            return;
        }
        try {
            // Only the length of the current saveLabels array is kept; the stored record carries
            // no count, so the array must already have the same length it had when saveGame wrote
            // it, or every later field is read from the wrong offset.
            int labelCount = LabelStore.saveLabels.length;
            LabelStore.saveLabels = new short[labelCount];
            for (int i = 0; i < labelCount; i++) {
                LabelStore.saveLabels[i] = rs.readShort();
            }
            for (int i = 0; i < levelMessages.length; i++) {
                levelMessages[i] = rs.readUTF();
            }
            GameEvent.totalSlots = rs.readShort();
            GameEvent.gameNum = rs.readShort();
            GameEvent.stackLimit = rs.readInt();
            GameEvent.moneyMultiple = rs.readByte();
            GameEvent.expMultiple = rs.readByte();
            GameEvent.dropMultiple = rs.readByte();
            GameEvent.initialized = rs.readBoolean();
            GameEvent.locked = rs.readBoolean();
            canFly = rs.readBoolean();
            rs.close();
        } catch (Exception ex) {
        }
    }

    /**
     * 随机重新初始化指定索引的位置、速度和动画帧
     *
     * @param i 索引
     */
    private static void resetLeaf(int i) {
        // x is spread over [-spawnRange, 2*spawnRange); Math.abs keeps the modulo non-negative
        // except for Integer.MIN_VALUE, which stays negative.
        leafPositions[i][0] = (short) (Math.abs(random.nextInt())
                                  % (screenWidth * 3) - screenWidth);
        // y starts at or above zero, in (-spawnHeight, 0], so the entity enters from above.
        leafPositions[i][1] = (short) (-Math.abs(random.nextInt()) % screenHeight);
        // Speed is baseSpeed plus 0..4, i.e. 5..9 with the default baseSpeed.
        leafSpeeds[i] = (byte) (Math.abs(random.nextInt()) % 5
                                               + leafBaseSpeed);
        leafDistances[i] = 0;
        leafFrames[i][0] = (byte) random.nextInt(leafSprite.getSequenceCount());
        leafFrames[i][1] = 0;
    }

    /**
     * 重置玩家动作与按键重复状态
     */
    private static void clearSelection() {
        player.actionId = 9;
        MainCanvas.repeatKey = false;
        Enemy.resetJump();
    }

    /**
     * 对状态为2的各按键，递减其对应模板的计数
     */
    private static void tickCounters() {
        for (int i = 0; i < slotKinds.length; i++) {
            // Only keys in state 2 count down their template's offsetX, which stops at zero.
            if (slotKinds[i] == 2) {
                TextTemplate template = PopupPanel.templates[slotIds[i]];
                if (template.offsetX > 0) {
                    template.offsetX--;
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
            short iconCount = 0;
            for (int i = 0; i < player.moveTable.length; ++i) {
                int icon = 0;
                short[] effect;
                switch ((effect = player.moveTable[i])[0]) {
                    case 6 :
                        icon = 4;
                        break;
                    case 7 :
                        icon = 5;
                        break;
                    case 8 :
                        icon = 11;
                        break;
                    default :
                        icon = -1;
                        break;
                }
                if (icon != -1) {
                    // Icons are laid out left to right 18 pixels apart; the frame index icon selects
                    // a cell in a 6-column grid of 18x18 tiles, e.g. icon=11 is column 5, row 1.
                    SpriteRenderer.queueSpriteFrame(32, 5,
                                                    5 + (iconCount * 18 + 2), icon
                                                            % 6 * 18, icon / 6 * 18,
                                                            18, 18,
                                                            20,
                                                            0, 2000);
                    short overlayHeight;
                    // The remaining fraction of the effect is scaled to an 18-pixel icon height,
                    // e.g. effect[2]=250, effect[3]=1000 gives 250*1000/1000*18/1000 = 4 pixels.
                    // Multiplying by 1000 first keeps precision in integer division; effect[3] must
                    // not be zero.
                    if ((overlayHeight = (short) (effect[2] * 1000 / effect[3] * 18 / 1000))
                            != 0) {
                        // The overlay frame sits 18 cells after the icon frame and is clipped to
                        // its bottom overlayHeight pixels, so it shrinks from the top as the effect runs out.
                        SpriteRenderer.queueSpriteFrame(32, 5,
                                5 + (iconCount * 18 + 2) + 18
                                    - overlayHeight, (icon + 18) % 6 * 18,
                                (icon + 18) / 6 * 18 + (18 - overlayHeight), 18, overlayHeight,
                                20, 0,
                                2000);
                    }
                    ++iconCount;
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


    // The duration is counted from the current tick.
    public static void startFlash(int duration, int color) {
        flashActive = true;
        // flashEndTick is an absolute tick, so the flash ends duration ticks after this call.
        flashEndTick = tickCount + duration;
        GameWorld.flashColor = color;
    }

    // Tile coordinates are converted to pixels (16 pixels per tile).
    private void addNpc(int id, String path, String hint, String name, int x, int y, int direction, boolean label) {
        Npc npc;
        (npc = new Npc(this)).frameIndex = (short) id;
        // x is a tile column: x << 4 gives its left pixel and +8 centres it, so tile 3 gives 56. y
        // + 1 << 4 is the bottom edge of row y, so row 3 gives 64.
        npc.offsetX = (short) ((x << 4) + 8);
        npc.offsetY = (short) (y + 1 << 4);
        npc.setPosition(npc.offsetX, npc.offsetY);
        npc.scriptPath = name;
        npc.animation = SpriteRenderer.getKSprite(path, hint);
        npc.direction = (byte) direction;
        if (label) {
            npc.boxWidth = 20;
            npc.boxHeight = 10;
        } else {
            npc.boxWidth = 0;
            npc.boxHeight = 0;
        }
        npc.setIdle(true);
        addNpc(npc);
    }

    private static void startCycleTremor(int duration, int length, int interval) {
        cycleTimer = 0;
        startTremor(1, 2, duration);
        // cycleLength and cycleRepeatsLeft start equal, and cycleTimer starts at 0. These must be set
        // together with startTremor's type 1 and amount 2.
        cycleLength = cycleRepeatsLeft = (short) length;
        cycleInterval = (byte) interval;
    }

    private void placeBuilding(byte mode, int id, String path, String imageFile, String text, int x, int y, int frame, int depth) {
        BlinkingSprite building;
        (building = new BlinkingSprite(this, id)).mode = mode;
        building.setPosition(x, y);
        building.text = text;

        building.animation = SpriteRenderer.getKSprite(path, imageFile);

        building.setAction(frame);
        // A depth is stored only when it differs from y. Otherwise the building sorts by its own y.
        if (depth != y) {
            building.mirrored = true;
            building.pendingAction = (short) depth;
        }

        addBuilding(building);
    }

    private void addMonster(int type, int id, int x, int y, int direction, boolean customSprite) {
        Enemy monster;
        (monster = new Enemy(this)).loadEnemy(type);
        monster.frameIndex = (short) id;
        monster.offsetX = (short) ((x << 4) + 8);
        monster.offsetY = (short) (y + 1 << 4);
        monster.setPosition(monster.offsetX, monster.offsetY);
        monster.direction = (byte) direction;
        // A monster with the custom sprite is never set active here, so it stays inactive until
        // something else activates it.
        if (customSprite) {
            monster.setTargetSprite(SpriteRenderer.getKSprite("/cxdh.sprite", "/cxdh.png"));
        } else {
            monster.setIdle(true);
        }
        if (devMode) {
            // Each stat grows by boostPercent percent, integer division first: with maxHp 150 and
            // boostPercent 20 it becomes 150*20/100 + 150 = 180. The result is cut to a short, so
            // a very large stat can wrap.
            monster.maxHp = (short) (monster.maxHp * boostPercent / 100 + monster.maxHp);
            monster.attack = (short) (monster.attack * boostPercent / 100 + monster.attack);
            monster.defense = (short) (monster.defense * boostPercent / 100 + monster.defense);
            monster.expPoints = (short) (monster.expPoints * boostPercent / 100 + monster.expPoints);
            // A boosted monster starts at its new full health rather than the health loadEnemy
            // gave it.
            monster.hp = monster.maxHp;
        }
        addEnemy(monster);
        if (monster.enemyKind == 5) {
            // This kind comes as a group: extra copies are scattered around the first one.
            int count = Util.randomRange(4, 7);
            for (int n = 0; n < count; n++) {
                Enemy extra;
                (extra = new Enemy(this)).loadEnemy(type);
                // Every scattered copy shares the leader's instanceId, so findMonsterById and
                // showMonsterEmote reach only one of the group.
                extra.frameIndex = (short) id;
                // Each copy lands within 20 pixels of the leader on each axis, assuming
                // MathUtil.random includes both bounds.
                extra.offsetX = (short) (monster.offsetX + Util.randomRange(-20, 20));
                extra.offsetY = (short) (monster.offsetY + Util.randomRange(-20, 20));
                extra.setPosition(extra.offsetX, extra.offsetY);
                extra.direction = (byte) direction;
                addEnemy(extra);
            }
        }
    }

    private static Enemy findMonsterById(int id) {
        // The search runs from the newest monster back, so a later one with the same id is found
        // first.
        for (int idx = enemies.size() - 1; idx >= 0; idx--) {
            Enemy monster;
            if ((monster = (Enemy) enemies.elementAt(idx)).frameIndex == id) {
                return monster;
            }
        }
        return null;
    }

    private void addTeleport(int kind, int y, int x) {
        Actor entity;
        (entity = new Actor(this)).setPosition(x, y);
        if (kind == 1) {
            entity.animation = SpriteRenderer.getKSprite("/dtcs.sprite", "/dtcs_p0");
        } else if (kind == 2) {
            entity.animation = SpriteRenderer.getKSprite("/dtcs.sprite", "/dtcs_p1");
        } else {
            entity.animation = SpriteRenderer.getKSprite("/dtcs.sprite", "/dtcs");
        }
        entity.frameIndex = (short) kind;
        entity.mirrored = true;
        // Map entities always take part in depth sorting, at depthY 0.
        entity.pendingAction = 0;
        // The sprite's resource is registered so that resetScene can release it.
        registerResource(entity.animation.imageId);
        teleports.addElement(entity);
    }

    // Appends one item requirement, growing the mission's parallel arrays by one slot.
    private static void addItemRequirement(Scene mission, int itemId, int required) {
        // itemCount is raised before the new arrays are sized, so the new entry goes in the last
        // slot, itemCount - 1.
        mission.itemGoalCount++;
        // A mission that has no requirements yet starts from empty arrays, so arraycopy never gets
        // null.
        if (mission.itemIds == null) {
            mission.itemIds = new byte[0];
            mission.itemsHeld = new byte[0];
            mission.itemsNeeded = new byte[0];
        }
        byte[] oldIds = mission.itemIds;
        byte[] oldProgress = mission.itemsHeld;
        byte[] oldRequired = mission.itemsNeeded;
        mission.itemIds = new byte[mission.itemGoalCount];
        mission.itemsHeld = new byte[mission.itemGoalCount];
        mission.itemsNeeded = new byte[mission.itemGoalCount];
        System.arraycopy(oldIds, 0, mission.itemIds, 0, oldIds.length);
        System.arraycopy(oldProgress, 0, mission.itemsHeld, 0, oldProgress.length);
        System.arraycopy(oldRequired, 0, mission.itemsNeeded, 0, oldRequired.length);
        mission.itemIds[mission.itemGoalCount - 1] = (byte) itemId;
        // Progress starts from the count of this item already held (category 3), so a requirement
        // can be met the moment it is added.
        mission.itemsHeld[mission.itemGoalCount - 1] = (byte) GameEvent.countItems(3, itemId);
        mission.itemsNeeded[mission.itemGoalCount - 1] = (byte) required;
    }

    // Appends one target requirement, growing the mission's parallel arrays by one slot.
    private static void addTargetRequirement(Scene mission, byte[] data, int required) {
        mission.enemyGoalCount++;
        if (mission.enemyTypes == null) {
            mission.enemyTypes = new byte[0][0];
            mission.kills = new byte[0];
            mission.killsNeeded = new byte[0];
        }
        byte[][] oldData = mission.enemyTypes;
        byte[] oldProgress = mission.kills;
        byte[] oldRequired = mission.killsNeeded;
        mission.enemyTypes = new byte[mission.enemyGoalCount][];
        mission.kills = new byte[mission.enemyGoalCount];
        mission.killsNeeded = new byte[mission.enemyGoalCount];
        System.arraycopy(oldData, 0, mission.enemyTypes, 0, oldData.length);
        System.arraycopy(oldProgress, 0, mission.kills, 0, oldProgress.length);
        System.arraycopy(oldRequired, 0, mission.killsNeeded, 0, oldRequired.length);
        // The data array is stored as given, so later changes made by the caller show up here.
        mission.enemyTypes[mission.enemyGoalCount - 1] = data;
        // Target progress always starts at zero, unlike item progress.
        mission.kills[mission.enemyGoalCount - 1] = 0;
        mission.killsNeeded[mission.enemyGoalCount - 1] = (byte) required;
    }

    private static Scene findMission(int missionId) {
        int size = missions.size();
        for (int idx = 0; idx < size; idx++) {
            Scene mission;
            if ((mission = (Scene) missions.elementAt(idx)).id == missionId) {
                return mission;
            }
        }
        return null;
    }

    // Updates item requirements of the missions when an item of category 3 is gained or lost.
    public static void onItemChanged(GameEvent item, boolean gained) {
        if (item.kind != 3) {
            return;
        }
        int size = missions.size();
        for (int idx = 0; idx < size; idx++) {
            Scene mission;
            if ((mission = (Scene) missions.elementAt(idx)).itemGoalCount > 0) {
                int done = 0;
                for (int n = 0; n < mission.itemGoalCount; n++) {
                    // Every slot holding this item id moves one step, and losing an item can push
                    // progress below the requirement again.
                    if (mission.itemIds[n] == item.frameIndex) {
                        if (gained) {
                            mission.itemsHeld[n]++;
                        } else {
                            mission.itemsHeld[n]--;
                        }
                    }
                    // Progress is a signed byte, so it is capped at 127, and a count past that
                    // wraps to a negative value.
                    if (mission.itemsHeld[n] >= mission.itemsNeeded[n]) {
                        done++;
                    }
                }
                // At most one mission is completed per call. The method then returns without
                // checking the rest.
                if (done >= mission.itemGoalCount) {
                    completeMission(mission);
                    // The mission is removed only when it has no follow-up. Otherwise it stays in
                    // the list.
                    if (mission.noteText.equals("")) {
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
            Scene mission;
            if ((mission = (Scene) missions.elementAt(idx)).requiredLevel > 0 && level >= mission.requiredLevel) {
                // requiredLevel is cleared before completing, so the mission is not triggered
                // again. Only the first match is handled per call.
                mission.requiredLevel = 0;
                completeMission(mission);
                return;
            }
        }
    }

    // A finish script ending in ".s" is a script file run from "main"; otherwise it names a function in the shared finish script.
    private static boolean completeMission(Scene mission) {
        // An empty finish script does nothing and returns false, and so does a script that fails
        // to load.
        if (!mission.finishScript.equals("")) {
            if (mission.finishScript.endsWith(".s")) {
                DataStream script;
                if ((script = SpriteRenderer.loadScript(mission.finishScript, MainCanvas.mapView)) != null) {
                    script.callMethodByName("main");
                    return true;
                }
            } else {
                DataStream script;
                if ((script = SpriteRenderer.loadScript("/npc/npc_finish.s", MainCanvas.mapView)) != null) {
                    script.callMethodByName(mission.finishScript);
                    return true;
                }
            }
        }
        return false;
    }

    // Id 0 stands for the player.
    public static void showEmote(int npcId, int frame) {
        Npc npc;
        if (npcId == 0) {
            npc = GameWorld.player;
        } else {
            npc = (Npc) findById(npcId, npcList);
        }
        if (npc != null) {
            npc.setLookSprite(SpriteRenderer.getKSprite("/look.sprite", "/look.png"));
            npc.setLookAction(frame);
        }
    }

    private static void showMonsterEmote(int id, int frame) {
        Enemy monster = null;
        // The loop stops on the first match from the back. If nothing matches, monster still holds
        // the last one checked, the first in the list, and that one gets the emote. With an empty
        // list it stays null.
        for (int idx = enemies.size() - 1; idx >= 0 && (monster = (Enemy) enemies.elementAt(idx)).frameIndex != id; idx--) {}
        if (monster != null) {
            monster.setLookSprite(SpriteRenderer.getKSprite("/look.sprite", "/look.png"));
            monster.setLookAction(frame);
        }
    }

    private static void removeBuilding(BlinkingSprite building) {
        buildingList.removeElement(building);
        needRefresh = true;
    }

    // Remembers a resource id once so that it can be released when the scene is reset.
    private static void registerResource(int id) {
        for (int idx = resourceIds.size() - 1; idx >= 0; idx--) {
            String entry;
            // Ids are stored as decimal strings, and resetScene parses them back with
            // Integer.parseInt, so both sides must keep that form.
            if ((entry = (String) resourceIds.elementAt(idx)).equals(new StringBuffer().append("").append(id).toString())) {
                return;
            }
        }
        resourceIds.addElement(new StringBuffer().append("").append(id).toString());
    }

    private static void resetScene() {
        Enemy.globalScale = 1;
        inputLocked = false;
        keyNum1Enabled = true;
        npcList.removeAllElements();
        buildingList.removeAllElements();
        enemies.removeAllElements();
        teleports.removeAllElements();
        triggerAreas.removeAllElements();
        mapObjects.removeAllElements();
        groundItems.removeAllElements();
        skillEffects.removeAllElements();
        effects.removeAllElements();
        // Each registered resource is released once and the list cleared, so the next scene
        // registers its own from scratch.
        if (resourceIds != null) {
            int size = resourceIds.size();
            for (int idx = 0; idx < size; idx++) {
                SpriteRenderer.resetFrames(Integer.parseInt((String) resourceIds.elementAt(idx)));
            }
            resourceIds.removeAllElements();
        }
        // Cached entities of category 3 survive a scene reset.
        if (allSprites != null) {
            for (int idx = 0; idx < allSprites.length; idx++) {
                // Entries of category 3 keep their slot, and every other entry is dropped.
                if (allSprites[idx] != null && allSprites[idx].speed != 3) {
                    allSprites[idx] = null;
                }
            }
        }
        pendingScript = null;
        tileScript = null;
        scriptPending = false;
        touchTarget = null;
        enemyCountTrigger = -1;
        boss = null;
        playerHpTrigger = -1;
        // A fresh Vector is created rather than cleared, so anyone still holding the old queue
        // keeps its contents.
        cueTexts = new Vector<>();
        cueTimers = new byte[0];
        blackScreenEnabled = false;
        flashActive = false;
        bossBarEnemy = null;
        playerHudVisible = true;
        fireData = null;
        fireDelay = 0;
        hitSprites = null;
        pendingNpc = null;
        // Registered resources are released first, then ResourceManager drops the rest and its
        // cache.
        SpriteRenderer.clearConfigCache();
        SpriteRenderer.clearKSpriteCache();
        hurtAreasActive = false;
        hurtAreas = null;
        deathScript = null;
        nextScript = null;
        devMode = false;
        clearBossState();
        activeSkill = null;
        // The script engine is reset last, after every script field has been cleared.
        MainCanvas.resetDialogs();
    }

    public static void startTremor(int type, int amount, int frames) {
        tremorType = (byte) type;
        tremorAmount = (byte) amount;
        GameWorld.tremorFrames = frames;
        // tremorFrames counts down from the full int, while tremorLength keeps the duration cut
        // to a short.
        tremorLength = (short) frames;
    }



    //--------------------- 方法定义 ---------------------//

    public final void onStart() {
        // Nothing in the frame runs while ringSnapshot is set, so camera, potions, enemy AI,
        // effects and the trailing tick/update calls all pause until it is cleared.
        if (ringSnapshot != null) {
            return;
        }

        // 1. 摄像机跟随逻辑
        int targetX = -1;
        int targetY = -1;
        cameraFollow: {
            if (cameraMode == 2) {
                if (focusSprite == null) {
                    break cameraFollow;
                }
                targetX = focusSprite.posX - MainCanvas.canvasWidth / 2;
                targetY = focusSprite.posY - MainCanvas.canvasHeight / 2;
            } else if (cameraMode == 1) {
                // Centres the screen on a 16-pixel tile: tile 5 gives 16*5+8 = 88, minus half the
                // canvas width.
                targetX = 16 * viewTileX + 8 - MainCanvas.canvasWidth / 2;
                targetY = 16 * viewTileY + 8 - MainCanvas.canvasHeight / 2;
            }
            // 限制摄像机在地图边界内
            int clampedX = Math.max(targetX, boundLeft);
            int clampedY = Math.max(targetY, boundTop);
            int destX = Math.min(clampedX, boundRight - MainCanvas.canvasWidth);
            int destY = Math.min(clampedY, boundBottom - MainCanvas.canvasHeight);
            // 平滑跟随（阻尼效果）
            int stepX = Math.min(cameraSpeed, Math.abs(destX - camera.getViewX()) / 2);
            int stepY = Math.min(cameraSpeed, Math.abs(destY - camera.getViewY()) / 2);
            int scrollX = 0;
            int scrollY = 0;
            if (camera.getViewY() < destY) {
                scrollY = stepY <= 2 ? destY - camera.getViewY() : stepY;
            } else if (camera.getViewY() > destY) {
                scrollY = stepY <= 2 ? destY - camera.getViewY() : -stepY;
            }
            if (camera.getViewX() < destX) {
                scrollX = stepX <= 2 ? destX - camera.getViewX() : stepX;
            } else if (camera.getViewX() > destX) {
                scrollX = stepX <= 2 ? destX - camera.getViewX() : -stepX;
            }

            camera.scrollBy(scrollX, scrollY);
            // 到达目标位置后关闭对话
            if (camera.getViewX() == destX && camera.getViewY() == destY
                    && cameraScript != null) {
                cameraScript.running = true;
                cameraScript = null;
            }
        }

        // 2. 玩家四周位置
        for (int idx = 0; idx < slotPositions.length; idx++) {
            slotPositions[idx][0] = (short) (player.posX + (idx < 2 ? 0 : 1) * ((idx == 2 ? -1 : 1) * 29));
            slotPositions[idx][1] = (short) (player.posY + (idx < 2 ? 1 : 0) * ((idx == 0 ? -1 : 1) * 19));
        }

        // 3. 自动使用药水
        boolean shouldUsePotion = false;
        int potionType = 0;
        // Health is checked first: at or below one fifth of max HP only a health potion (kind 9)
        // is considered, even if MP is also low and an MP potion is ready.
        if (player.hp <= player.maxHp / 5) {
            if (GameEvent.initialized) {
                shouldUsePotion = true;
                potionType = 9;
            }
        } else if (player.mp <= player.maxMp / 5 && GameEvent.locked) {
            shouldUsePotion = true;
            potionType = 8;
        }
        if (shouldUsePotion) {
            for (int itemIdx = 0; itemIdx < GameEvent.bag.length; itemIdx++) {
                if (GameEvent.bag[itemIdx] != null
                        && (GameEvent.bag[itemIdx].effectType == potionType || GameEvent.bag[itemIdx].effectType == 10)) {
                    GameEvent.useItem(player, GameEvent.bag[itemIdx]);
                    for (int pickupIdx = 0; pickupIdx < quickItems.length; pickupIdx++) {
                        if (quickItems[pickupIdx] == GameEvent.bag[itemIdx]) {
                            // A shortcut slot is cleared only when its item has one use left,
                            // which assumes GameEvent.removeItem then uses up that last charge.
                            if (quickItems[pickupIdx].count == 1) {
                                quickItems[pickupIdx] = null;
                            }
                            break;
                        }
                    }
                    GameEvent.removeAt(itemIdx);
                    break;
                }
            }
        }

        // 4. 摄像机震动效果
        if (camera != null) {
            tickCount++;
            switch (tremorType) {
                case 1:
                    // Types 1 and 2 alternate +tremorAmount and -tremorAmount every frame, so the camera
                    // returns to its start position after each pair of frames.
                    if (tickCount % 2 == 0) {
                        camera.viewY += tremorAmount;
                        break;
                    }
                    camera.viewY -= tremorAmount;
                    break;
                case 2:
                    if (tickCount % 2 == 0) {
                        camera.viewX += tremorAmount;
                        break;
                    }
                    camera.viewX -= tremorAmount;
                    break;
                // Mode 3 traces a 4-frame diamond of ±4 pixels on alternating axes, with a net
                // offset of zero per cycle.
                case 3:
                    if (tickCount % 4 == 0) {
                        camera.viewX += 4;
                    } else if (tickCount % 4 == 2) {
                        camera.viewX -= 4;
                    }
                    if (tickCount % 4 == 1) {
                        camera.viewY -= 4;
                        break;
                    }
                    if (tickCount % 4 == 3) {
                        camera.viewY += 4;
                    }
                    break;
                case 4:
                    if (tickCount % 2 == 0) {
                        camera.viewX++;
                    } else {
                        camera.viewX--;
                    }
                    if (tickCount % 2 == 0) {
                        camera.viewY++;
                        break;
                    }
                    camera.viewY--;
                    break;
                default:
                    break;
            }
            // tremorFrames counts the shake frames left; when it reaches 0, shake mode is set
            // back to none, and a value of 0 at the outset means the shake runs until it is
            // stopped elsewhere.
            if (tremorFrames > 0 && --tremorFrames == 0) {
                tremorType = 0;
            }
        }

        // 5. 更新精灵
        if (allSprites != null) {
            for (int idx = 0; idx < allSprites.length; idx++) {
                // Speed 7 actors are never updated here; speed 5 actors update only while soundEnabled
                // is set, and then only if they are kind 3, doing action 30, or within 100 pixels
                // of the visible screen.
                if (allSprites[idx] != null && allSprites[idx].speed != 7 && allSprites[idx].movable
                        && (allSprites[idx].speed != 5 || soundEnabled)
                        && (allSprites[idx].speed != 5
                        || ((Enemy) allSprites[idx]).enemyKind == 3
                        || allSprites[idx].actionId == 30
                        || Util.intersects(allSprites[idx].posX, allSprites[idx].posY, 1, 1,
                        camera.getViewX() - 100, camera.getViewY() - 100,
                        MainCanvas.canvasWidth + 200, MainCanvas.canvasHeight + 200))) {
                    allSprites[idx].update();
                }
            }
        }

        // 6. 持续伤害区域碰撞检测
        if (hurtAreasActive) {
            int areaCount = hurtAreas.size();
            for (int idx = 0; idx < areaCount; idx++) {
                short[] area = (short[]) hurtAreas.elementAt(idx);
                // Only the first overlapping area can hit in a frame, because canBeHit is cleared
                // on the first hit and checked for the later areas.
                if (player.canBeHit && Util.intersects(player.posX, player.posY, 1, 1,
                        area[0], area[1], area[2], area[3])) {
                    player.changeHp(-1);
                    player.showFloatText(-1, false);
                    player.invincibleTimer = 5;
                    player.canBeHit = false;
                    if (player.hp <= 0) {
                        player.actionId = 5;
                    }
                }
            }
        }

        // 7. 敌人数量降到目标值时继续脚本
        if (enemyCountTrigger != -1 && enemies.size() <= enemyCountTrigger) {
            if (deathScript != null) {
                deathScript.callMethodByName("main");
                deathScript = null;
            }
            enemyCountTrigger = -1;
        }
        // 8. 被监视的敌人满足条件时继续脚本
        if (boss != null) {
            if (bossHpPercent == 0) {
                if (boss.hp == 0) {
                    // Kinds 3 and 13 never reach battleState 2 the normal way, so their death is
                    // detected through the bossDeathPlayed flag set when the death animation ends.
                    if (boss.enemyKind != 3 && boss.enemyKind != 13) {
                        if (boss.battleState == 2) {
                            if (deathScript != null) {
                                deathScript.callMethodByName("main");
                                deathScript = null;
                            }
                            boss = null;
                        }
                    } else if (bossDeathPlayed) {
                        if (deathScript != null) {
                            deathScript.callMethodByName("main");
                            deathScript = null;
                        }
                        boss = null;
                    }
                }
            } else if (boss.hp <= boss.minHp) {
                if (deathScript != null) {
                    deathScript.callMethodByName("main");
                    boss.minHp = 0;
                    deathScript = null;
                }
                boss.actionId = 0;
                boss.invincibleTimer = 20;
                boss = null;
            }
        }
        // playerHpTrigger is a percentage: with 50 and maxHp 300, the script resumes once hp is at
        // or below 150.
        if (playerHpTrigger != -1 && player != null && player.hp <= player.maxHp * playerHpTrigger / 100) {
            if (deathScript != null) {
                deathScript.callMethodByName("main");
                deathScript = null;
            }
            playerHpTrigger = -1;
        }
        // 9. 敌人逻辑
        if (showEnemies && soundEnabled && loadState != 0 && enemyAiRun) {
            int slot = 0;
            if (player != null) {
                // Walks actors from the end so removeElementAt on a null entry does not shift
                // enemies that are still to be visited.
                for (int actorIdx = enemies.size() - 1; actorIdx >= 0; actorIdx--) {
                    Enemy enemy = (Enemy) enemies.elementAt(actorIdx);
                    if (enemy == null) {
                        enemies.removeElementAt(actorIdx);
                        continue;
                    }
                    // slot picks a slotPositions row: the first live enemy gets 1, the second 2,
                    // every later one 3, so row 0 (the position above the player) is never used as
                    // a home point here.
                    slot++;
                    slot = Math.min(3, slot);
                    if (enemy.battleState == 2) {
                        if (enemy.stateTimer == 0) {
                            // 计入任务击杀数
                            short enemyType = enemy.frameIndex;
                            int missionCount = missions.size();
                            for (int missionIdx = 0; missionIdx < missionCount; missionIdx++) {
                                Scene mission = (Scene) missions.elementAt(missionIdx);
                                if (mission.enemyGoalCount > 0) {
                                    int done = 0;
                                    for (int goal = 0; goal < mission.enemyGoalCount; goal++) {
                                        for (int target = 0; target < mission.enemyTypes[goal].length; target++) {
                                            if (mission.enemyTypes[goal][target] == enemyType
                                                    || mission.enemyTypes[goal][target] == 0) {
                                                mission.kills[goal]++;
                                            }
                                        }
                                        if (mission.kills[goal] >= mission.killsNeeded[goal]) {
                                            done++;
                                        }
                                    }
                                    if (done == mission.enemyGoalCount) {
                                        // A mission's goal data is cleared only when its script
                                        // runs; an empty noteText removes the mission, and the
                                        // break stops the scan, so one kill finishes at most one
                                        // mission per frame.
                                        if (completeMission(mission)) {
                                            mission.enemyGoalCount = 0;
                                            mission.enemyTypes = null;
                                            mission.kills = null;
                                            mission.killsNeeded = null;
                                        }
                                        if (mission.noteText.equals("")) {
                                            missions.removeElementAt(missionIdx);
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                        // A defeated enemy is handed to enemyRemovals instead of being removed from
                        // actors directly; needRefresh marks that the lists have changed.
                        if (enemy.revivesLeft == 0 || enemy.enemyKind == 3) {
                            enemyRemovals.addElement(enemy);
                            needRefresh = true;
                        }
                        continue;
                    }

                    if (enemy.enemyKind == 3) {
                        byte tier = enemy.tier;
                        if (bossAiRun) {
                            switch (tier) {
                                case 1: {
                                    // Boss本体
                                    if (enemy.hp <= 0 && enemy.actionId != 5) {
                                        enemy.actionId = 5;
                                        hitSprites = null;
                                        bossDeathPlayed = false;
                                        locked = false;
                                        player.setVisible(true);
                                        enemy.setAction(5 + enemy.actionOffset);
                                        break;
                                    }
                                    // actionOffset is an animation offset of 0 or 5, which
                                    // picks the left- or right-facing set of sequences.
                                    if (enemy.posX > player.posX) {
                                        enemy.actionOffset = 0;
                                    } else if (enemy.posX <= player.posX) {
                                        enemy.actionOffset = 5;
                                    }
                                    if (enemy.actionId == 0) {
                                        if (enemy.animation.isLastFrame() && enemy.animation.getSequence() == 0) {
                                            enemy.setAction(1 + enemy.actionOffset);
                                        } else if (enemy.animation.getSequence() != 0) {
                                            enemy.setAction(1 + enemy.actionOffset);
                                        }
                                        if (!enemy.isOutsideRange(player.posX, player.posY - player.boxHeight / 2,
                                                enemy.hitRadiusX, enemy.hitRadiusY)) {
                                            // Once hitCount exceeds 10, the attack wait is
                                            // skipped entirely.
                                            if (hitCount > 10) {
                                                enemy.attackCounter = Enemy.maxAttackTicks;
                                            } else {
                                                enemy.attackCounter++;
                                            }
                                            if (enemy.attackCounter >= Enemy.maxAttackTicks) {
                                                enemy.actionId = 2;
                                                int roll = Util.randomRange(0, 100);
                                                enemy.rageLevel += 10;
                                                // rageLevel rises by 10 with each decision,
                                                // shrinking the chances of sequences 2 and 3: with
                                                // rage 20, a roll below 30 plays 2, below 70 plays
                                                // 3, otherwise the skill runs and rage resets to 0.
                                                if (roll < 50 - enemy.rageLevel) {
                                                    enemy.setAction(2 + enemy.actionOffset);
                                                    break;
                                                }
                                                if (roll < 80 - enemy.rageLevel / 2) {
                                                    enemy.setAction(3 + enemy.actionOffset);
                                                    break;
                                                }
                                                enemy.rageLevel = 0;
                                                enemy.actionId = 3;
                                                enemy.attackPhase = 0;
                                                // At or below a quarter of max HP the skill switches
                                                // to bossSkillIds[1].
                                                if (enemy.hp <= enemy.maxHp / 4) {
                                                    enemy.attackVariant = 1;
                                                } else {
                                                    enemy.attackVariant = 0;
                                                }
                                                enemy.attackCounter = 0;
                                                hitCount = 0;
                                            }
                                        }
                                        break;
                                    }
                                    if (enemy.actionId == 2) {
                                        if (enemy.animation.getSequence() == 2 + enemy.actionOffset
                                                && enemy.animation.getFrame() == 10) {
                                            startTremor(2, 2, 2);
                                        }
                                        if (enemy.animation.isLastFrame()) {
                                            enemy.actionId = 0;
                                            enemy.attackCounter = 0;
                                            hitCount = 0;
                                        }
                                        break;
                                    }
                                    if (enemy.actionId == 5) {
                                        // 死亡动画播完
                                        if (!bossDeathPlayed && enemy.animation.isLastFrame()) {
                                            bossDeathPlayed = true;
                                            locked = true;
                                            clearBossState();
                                            enemy.battleState = 1;
                                        }
                                        break;
                                    }
                                    if (enemy.actionId == 3) {
                                        // 使用技能
                                        if (bossSkillIds == null) {
                                            bossSkillIds = new byte[]{4, 5};
                                        }
                                        if (enemy.attackPhase == 0) {
                                            if (bossSkill == null) {
                                                (bossSkill = new Skill(this, enemy))
                                                        .setup(bossSkillIds[enemy.attackVariant], null);
                                            }
                                            enemy.setAction(4 + enemy.actionOffset);
                                            if (enemy.animation.getFrame() == 6) {
                                                startTremor(1, 2, 2);
                                            }
                                            if (enemy.animation.isLastFrame()) {
                                                enemy.attackPhase = 1;
                                                queueSkill(bossSkill);
                                                enemy.setAction(1 + enemy.actionOffset);
                                            }
                                            break;
                                        }
                                        // bossSkill is shared across all kind-3 enemies, so only
                                        // one boss skill can be in progress at a time.
                                        if (enemy.attackPhase == 1 && !bossSkill.active) {
                                            bossSkill = null;
                                            enemy.attackPhase = 0;
                                            if (Util.randomRange(0, 100) <= 70) {
                                                enemy.actionId = 0;
                                            }
                                        }
                                    }
                                    break;
                                }
                                case 2: {
                                    // Boss的小兵
                                    System.out.println(new StringBuffer().append("brother emy.dir111 =")
                                            .append(enemy.direction).toString());
                                    if (enemy.actionId == 0) {
                                        if (enemy.hp <= 0) {
                                            bossDeathPlayed = false;
                                            hitSprites = null;
                                            enemy.actionId = 5;
                                        }
                                        if (enemy.animation.isLastFrame() && enemy.animation.getSequence() == 0) {
                                            enemy.setAction(1);
                                        } else if (enemy.animation.getSequence() != 0 && enemy.attackPhase != 1) {
                                            enemy.setAction(1);
                                        }
                                        enemy.direction = 1;
                                        // The minion retreats and reappears after more than 5
                                        // skips or once it is below the player, but only while it
                                        // is movable.
                                        if ((hitCount > 5 || enemy.posY > player.posY) && enemy.movable) {
                                            hitCount = 0;
                                            enemy.attackPhase = 1;
                                        }
                                        if (enemy.attackPhase == 1) {
                                            if (minionShown) {
                                                // 缩回
                                                enemy.movable = true;
                                                enemy.setAction(4);
                                                if (enemy.animation.isLastFrame()) {
                                                    minionShown = false;
                                                    enemy.attackPhase = 0;
                                                    enemy.attackCounter = 0;
                                                }
                                            } else {
                                                // 出现
                                                enemy.setAction(3);
                                                if (enemy.animation.isLastFrame()) {
                                                    minionShown = true;
                                                    minionTimer = (short) Util.randomRange(30, 50);
                                                    enemy.attackPhase = 2;
                                                    enemy.movable = false;
                                                }
                                            }
                                        } else if (enemy.attackPhase == 2) {
                                            minionTimer--;
                                            if (minionTimer < 0) {
                                                if (minionXRange == null) {
                                                    minionXRange = new short[]{176, 512};
                                                }
                                                enemy.attackPhase = 1;
                                                int nx = Util.randomRange(minionXRange[0], minionXRange[1]);
                                                // The new Y lies between 48 pixels below the camera
                                                // top and the player's Y; this expects the player to
                                                // be more than 48 pixels below the camera top, the
                                                // range randomInt is assumed to take.
                                                int ny = player.posY - Util.randomInt(player.posY - camera.getViewY() - 48);
                                                enemy.setPosition(nx, ny);
                                                // 随机换位，直到在屏幕内且不与玩家重叠，最多重试50次
                                                int tries = 0;
                                                // The first position is checked again inside the
                                                // loop; after 51 failed tries the last random
                                                // position stays even if it is off screen or
                                                // overlapping.
                                                do {
                                                    if (Util.intersects(nx, ny, 1, 1,
                                                            camera.getViewX() - 20, camera.getViewY() - 20,
                                                            MainCanvas.canvasWidth + 40, MainCanvas.canvasHeight + 40)
                                                            && !spritesOverlap(enemy, player)) {
                                                        break;
                                                    }
                                                    nx = Util.randomRange(minionXRange[0], minionXRange[1]);
                                                    ny = player.posY - Util.randomInt(player.posY - camera.getViewY() - 48);
                                                    enemy.setPosition(nx, ny);
                                                } while (++tries <= 50);
                                            }
                                        } else if (enemy.attackPhase == 0) {
                                            // The minion waits minionAttackDelay frames (30 to start)
                                            // before each attack decision.
                                            if (enemy.attackCounter < minionAttackDelay) {
                                                enemy.attackCounter++;
                                                break;
                                            }
                                            enemy.attackCounter = 0;
                                            if (Util.randomRange(0, 100) < 50 - enemy.rageLevel) {
                                                enemy.actionId = 2;
                                            } else {
                                                enemy.actionId = 3;
                                                enemy.rageLevel = 0;
                                            }
                                            enemy.rageLevel += 10;
                                        }
                                    } else if (enemy.actionId != 2 && enemy.actionId != 3) {
                                        if (enemy.actionId == 5) {
                                            enemy.setAction(enemy.animation.getSequenceCount() - 1);
                                            if (enemy.animation.isLastFrame()) {
                                                bossDeathPlayed = true;
                                                clearBossState();
                                                enemy.battleState = 1;
                                            }
                                        }
                                    } else {
                                        enemy.setAction(2);
                                        System.out.println(new StringBuffer().append("emy.spriteX =")
                                                .append(enemy.animation.getFrame()).toString());
                                        if (enemy.animation.getFrame() == 1) {
                                            if (enemy.actionId == 2) {
                                                // 发射三颗子弹
                                                int bulletDx = 0;
                                                // Three bullets go out with horizontal speeds 0, +2
                                                // and -2 (carried in hitBoxWidth) and a downward
                                                // speed of 4 (carried in hitBoxHeight); the effects
                                                // loop adds these every frame.
                                                for (int shot = 0; shot < 3; shot++) {
                                                    switch (shot) {
                                                        case 0:
                                                            break;
                                                        case 1:
                                                            bulletDx = 2;
                                                            break;
                                                        default:
                                                            bulletDx = -2;
                                                            break;
                                                    }
                                                    Actor bullet = new Actor(this);
                                                    bullet.setPosition(enemy.posX, enemy.posY - 10);
                                                    bullet.animation = SpriteRenderer.getKSprite(new StringBuffer()
                                                            .append(Skill.skillSpriteNames[9])
                                                            .append(".sprite").toString(), Skill.skillSpriteNames[9]);
                                                    bullet.animation.setSequence(0);
                                                    bullet.direction = 1;
                                                    bullet.frameIndex = 1;
                                                    bullet.hitBoxWidth = (byte) bulletDx;
                                                    bullet.hitBoxHeight = 4;
                                                    bullet.direction = enemy.direction;
                                                    bullet.attack = enemy.attack;
                                                    bullet.hitHeight = enemy.hitHeight;
                                                    bullet.hitWidth = enemy.hitWidth;
                                                    effects.addElement(bullet);
                                                    needRefresh = true;
                                                }
                                            } else {
                                                spawnHitEffect(enemy, 2);
                                            }
                                        }
                                        if (enemy.animation.isLastFrame()) {
                                            enemy.actionId = 0;
                                        }
                                    }
                                    System.out.println(new StringBuffer().append("brother emy.dir222 =")
                                            .append(enemy.direction).toString());
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                    } else if (enemy.enemyKind == 10) {
                        byte tier = enemy.tier;
                        if (enemy.actionId == 0) {
                            if (!player.flying && !enemy.isOutsideRange(player.posX, player.posY,
                                    enemy.rangeX, enemy.rangeY) && enemy.hp > 0) {
                                enemy.attackCounter++;
                                // Higher tiers attack sooner: the wait is Enemy.maxAttackTicks minus
                                // tier.
                                if (enemy.attackCounter >= Enemy.maxAttackTicks - tier) {
                                    enemy.actionId = 3;
                                    enemy.attackCounter = 0;
                                    enemy.attackPhase = 0;
                                }
                            }
                        } else if (enemy.actionId == 3) {
                            // 使用技能
                            if (enemy.itemData == null) {
                                // Tier 5 and below cycle through skills 6 and 7; higher tiers add
                                // 8. variant increases without limit and is taken modulo the table
                                // length.
                                if (tier <= 5) {
                                    enemy.itemData = new byte[]{6, 7};
                                } else {
                                    enemy.itemData = new byte[]{6, 7, 8};
                                }
                            }
                            if (enemy.attackPhase == 0) {
                                if (enemy.skill == null) {
                                    enemy.skill = new Skill(this, enemy);
                                    enemy.skill.setup(
                                            enemy.itemData[enemy.attackVariant++ % enemy.itemData.length], null);
                                }
                                enemy.attackPhase = 1;
                                queueSkill(enemy.skill);
                            } else if (enemy.attackPhase == 1 && !enemy.skill.active) {
                                enemy.skill = null;
                                enemy.actionId = 0;
                            }
                        } else if (enemy.actionId == 5) {
                            enemy.setAction(2);
                            if (enemy.animation.isLastFrame()) {
                                clearBossState();
                                enemy.setAction(3);
                                enemy.boxHeight = 25;
                                enemy.actionId = 0;
                            }
                        } else if (enemy.actionId == 4) {
                            enemy.setAction(1);
                            if (enemy.animation.isLastFrame()) {
                                enemy.setAction(0);
                                enemy.actionId = 0;
                            }
                        }
                    } else if (enemy.enemyKind == 13) {
                        short homeX = slotPositions[slot][0];
                        short homeY = slotPositions[slot][1];
                        if (enemy.actionId != 4) {
                            if (enemy.actionId == 5) {
                                hitCount = 0;
                                bossDeathPlayed = true;
                                enemy.setAction(enemy.animation.getSequenceCount() - 1);
                            } else if (enemy.actionId != 0 && enemy.actionId != 1) {
                                if (enemy.actionId != 2 && enemy.actionId == 3) {
                                    enemy.setAction(16);
                                    if (enemy.animation.isLastFrame()) {
                                        enemy.actionId = 0;
                                        hitCount = 0;
                                    }
                                }
                            } else if (!player.flying && !enemy.isOutsideRange(player.posX, player.posY,
                                    enemy.rangeX, enemy.rangeY)) {
                                boolean ready = false;
                                enemy.attackCounter++;
                                if (Math.abs(player.posX - enemy.posX) < enemy.hitRadiusX
                                        && Math.abs(player.posY - player.boxHeight / 2
                                        - (enemy.posY - enemy.boxHeight / 2)) < enemy.boxHeight / 2 + 2) {
                                    if (enemy.posX - player.posX <= 0) {
                                        enemy.direction = 3;
                                    } else if (enemy.posX - player.posX > 0) {
                                        enemy.direction = 2;
                                    }
                                    // The attack wait shrinks by 5 frames per tier; with hitCount
                                    // at 10 or more, the stronger action 3 is used instead of 2.
                                    if (enemy.attackCounter >= Enemy.maxAttackTicks - enemy.tier * 5) {
                                        ready = true;
                                    }
                                } else if (Math.abs(player.posY - player.boxHeight / 2 - enemy.posY
                                        - enemy.boxHeight / 2) < enemy.hitRadiusY
                                        && Math.abs(player.posX - enemy.posX) < enemy.boxWidth / 2 + 2) {
                                    if (enemy.posY - player.posY <= 0) {
                                        enemy.direction = 1;
                                    } else if (enemy.posY - player.posY > 0) {
                                        enemy.direction = 0;
                                    }
                                    if (enemy.attackCounter >= Enemy.maxAttackTicks - enemy.tier * 5) {
                                        ready = true;
                                    }
                                }
                                if (ready) {
                                    if (hitCount >= 10) {
                                        enemy.actionId = 3;
                                    } else {
                                        enemy.actionId = 2;
                                    }
                                    enemy.attackCounter = 0;
                                } else {
                                    moveTowardTarget(enemy, homeX, homeY);
                                }
                            } else {
                                moveTowardTarget(enemy, homeX, homeY);
                            }
                        }
                    }

                    // Enemies that are already defeated, dying, not movable or blocked skip all
                    // hit checks and movement below.
                    if (enemy.battleState != 0
                            || enemy.actionId == 5
                            || enemy.actionId == 6
                            || !enemy.movable
                            || isOffScreen(enemy)) {
                        continue;
                    }
                    // 玩家攻击敌人
                    if (enemy.canBeHit && player.actionId != 5 && player.auxSprite.collidesWith(enemy.animation)) {
                        // A tier-10 enemy drops to tier 2 on its first hit and reveals the NPC
                        // with the same typeId.
                        if (enemy.tier == 10) {
                            enemy.tier = 2;
                            Npc npc = (Npc) findById(enemy.frameIndex, npcList);
                            if (npc != null) {
                                npc.setVisible(true);
                            }
                        }
                        updateEnemyAttack(player, enemy);
                        spawnHitSprite(0, Util.randomInt(4), enemy, 1);
                    }
                    if (enemy.hp <= 0) {
                        continue;
                    }

                    // 敌人攻击玩家
                    if (enemy.actionId == 2) {
                        if (player.canBeHit && enemy.actionId != 5) {
                            if (enemy.enemyKind == 4) {
                                int boxIdx = 1;
                                // Hit boxes are read from index 1 until getBoxAt returns null, and
                                // only the first overlapping box deals damage.
                                while (true) {
                                    short[] box = enemy.animation.getBoxAt(boxIdx);
                                    if (box == null) {
                                        break;
                                    }
                                    if (Util.intersects(enemy.posX + box[0], enemy.posY + box[1], box[2], box[3],
                                            player.posX - player.boxWidth / 2, player.posY - player.boxHeight,
                                            player.boxWidth, player.boxHeight)) {
                                        updateEnemyAttack(enemy, player);
                                        spawnHitSprite(0, 4, player, 1);
                                        break;
                                    }
                                    boxIdx++;
                                }
                            } else if (enemy.enemyKind == 3 || enemy.collidesWith(player)) {
                                if (enemy.auxSprite != null) {
                                    if (enemy.auxSprite.collidesWith(player.animation)) {
                                        updateEnemyAttack(enemy, player);
                                        spawnHitSprite(0, 4, player, 1);
                                    }
                                } else if (Util.spritesCollide(enemy.animation, player.animation, 1, 0)) {
                                    updateEnemyAttack(enemy, player);
                                    spawnHitSprite(0, 4, player, 1);
                                }
                            }
                        }
                    } else if (enemy.enemyKind == 6 && player.canBeHit && enemy.collidesWith(player)
                            && Util.spritesCollide(enemy.animation, player.animation, 1, 0)) {
                        updateEnemyAttack(enemy, player);
                        spawnHitSprite(0, 4, player, 1);
                    }

                    if (enemy.enemyKind == 1 || enemy.enemyKind == 12) {
                        updateMonsterAI(enemy, enemy.tier, slotPositions[slot][0], slotPositions[slot][1]);
                    } else if (enemy.enemyKind == 11) {
                        short homeX = slotPositions[slot][0];
                        short homeY = slotPositions[slot][1];
                        // While the summon animation (stage 1) plays, the enemy does nothing else;
                        // once it ends, the chase range widens to 100.
                        if (enemy.summonStage == 1 && !enemy.animation.isLastFrame()) {
                            continue;
                        }
                        if (enemy.summonStage == 1) {
                            enemy.rangeX = 100;
                            enemy.rangeY = 100;
                            enemy.summonStage = 2;
                            enemy.setVisible(true);
                        }
                        if (enemy.actionId == 5) {
                            continue;
                        }
                        if (enemy.actionId != 0 && enemy.actionId != 1) {
                            if (enemy.actionId == 2) {
                                switch (enemy.direction) {
                                    case 0:
                                        enemy.setAction(19);
                                        break;
                                    case 1:
                                        enemy.setAction(17);
                                        break;
                                    case 2:
                                        enemy.setAction(18);
                                        break;
                                    case 3:
                                        enemy.setAction(20);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        } else if (!player.flying && !enemy.isOutsideRange(player.posX,
                                player.posY - player.boxHeight / 2, enemy.rangeX, enemy.rangeY)) {
                            if (enemy.animation.getSequence() <= 7) {
                                enemy.setAction(8);
                                enemy.summonStage = 1;
                            } else {
                                enemy.attackCounter++;
                                byte attackWait = (byte) (Enemy.maxAttackTicks - 10);
                                boolean ready = false;
                                if (Math.abs(player.posX - enemy.posX) < enemy.hitRadiusX
                                        && Math.abs(player.posY - player.boxHeight / 2
                                        - (enemy.posY - enemy.boxHeight / 2)) < enemy.boxHeight) {
                                    if (enemy.posX - player.posX <= 0) {
                                        enemy.direction = 3;
                                    } else if (enemy.posX - player.posX > 0) {
                                        enemy.direction = 2;
                                    }
                                    if (enemy.attackCounter >= attackWait) {
                                        ready = true;
                                    }
                                } else if (Math.abs(player.posY - player.boxHeight / 2 - enemy.posY
                                        - enemy.boxHeight / 2) < enemy.hitRadiusY
                                        && Math.abs(player.posX - enemy.posX) < enemy.boxWidth) {
                                    if (enemy.posY - player.posY <= 0) {
                                        enemy.direction = 1;
                                    } else if (enemy.posY - player.posY > 0) {
                                        enemy.direction = 0;
                                    }
                                    if (enemy.attackCounter >= attackWait) {
                                        ready = true;
                                    }
                                }
                                if (ready) {
                                    enemy.actionId = 2;
                                    enemy.attackCounter = 0;
                                    enemy.moveTimer = 0;
                                    // Tier 3 gets an extra idle timer 30% of the time, tier 4 70%,
                                    // and tier 5 and up always.
                                    if (enemy.tier == 3) {
                                        if (Util.randomInt(10) < 3) {
                                            enemy.invincibleTimer = enemy.idleBase + 1;
                                        }
                                    } else if (enemy.tier == 4) {
                                        if (Util.randomInt(10) < 7) {
                                            enemy.invincibleTimer = enemy.idleBase + 1;
                                        }
                                    } else if (enemy.tier >= 5) {
                                        enemy.invincibleTimer = enemy.idleBase + 1;
                                    }
                                } else {
                                    moveTowardTarget(enemy, homeX, homeY);
                                }
                            }
                        } else {
                            updatePatrol(enemy, 20);
                        }
                    } else if (enemy.enemyKind == 6) {
                        updateMonsterAI(enemy, enemy.tier, player.posX, player.posY);
                    } else if (enemy.enemyKind == 2) {
                        byte tier = enemy.tier;
                        if (enemy.actionId == 4) {
                            if (tier == 1) {
                                enemy.moveTimer = 0;
                                enemy.attackCounter = 0;
                            } else {
                                // Tier 2 gives a random wait between 8 and 13, tier 3 between 11
                                // and 17; tier 1 resets to 0 instead.
                                enemy.attackCounter = (byte) Util.randomRange(tier * 3 + 2, (tier << 2) + 5);
                            }
                        } else if (enemy.actionId == 3) {
                            if (enemy.animation.getFrame() == 3) {
                                spawnHitEffect(enemy, 1);
                            }
                        } else if (enemy.actionId == 2) {
                            enemy.attackCounter++;
                            if (enemy.animation.getFrame() == 5) {
                                spawnHitEffect(enemy, 1);
                            }
                        } else if (enemy.actionId != 5 && (enemy.actionId == 0 || enemy.actionId == 1) && tier != 0) {
                            if (!player.flying && !enemy.isOutsideRange(player.posX, player.posY,
                                    enemy.rangeX, enemy.rangeY)) {
                                if (enemy.isOutsideRange(player.posX, player.posY, enemy.hitRadiusX, enemy.hitRadiusY)
                                        && !enemy.hasRetreated) {
                                    if (enemy.moveTimer > 10) {
                                        moveTowardTarget(enemy, player.posX, player.posY);
                                    } else {
                                        enemy.moveTimer++;
                                    }
                                } else {
                                    int dx = enemy.posX - player.posX;
                                    int dy = enemy.posY - player.posY;
                                    int facing;
                                    if (Math.abs(dx) >= Math.abs(dy)) {
                                        if (dx > 0) {
                                            facing = 2;
                                        } else {
                                            facing = 3;
                                        }
                                    } else if (dy > 0) {
                                        facing = 0;
                                    } else {
                                        facing = 1;
                                    }
                                    if (!enemy.isOutsideRange(player.posX, player.posY, 50, 50)) {
                                        if (!enemy.turnFlag && Util.randomInt(100) < tier * 30) {
                                            System.out.println("is move");
                                            enemy.attackCounter = 20;
                                            enemy.actionId = 1;
                                            // XOR 1 swaps 0↔1 and 2↔3, turning to face away from
                                            // the player as a one-time evasion when within 50
                                            // pixels; turnFlag blocks a second evasion until the
                                            // player leaves that range.
                                            enemy.direction = (byte) (facing ^ 1);
                                            enemy.turnFlag = true;
                                        }
                                    } else {
                                        enemy.turnFlag = false;
                                    }
                                    if (enemy.attackCounter < Enemy.maxAttackTicks) {
                                        enemy.attackCounter++;
                                    } else {
                                        enemy.attackCounter = 0;
                                        enemy.moveTimer = 0;
                                        enemy.direction = (byte) facing;
                                        if (tier > 2) {
                                            enemy.hasRetreated = true;
                                        }
                                        enemy.actionId = 2;
                                    }
                                }
                            } else {
                                enemy.hasRetreated = false;
                                updatePatrol(enemy, 20);
                            }
                        }
                    } else if (enemy.enemyKind == 4) {
                        if (enemy.actionId != 5) {
                            if (enemy.attackCounter < enemy.attackInterval) {
                                if (enemy.actionId != 2) {
                                    enemy.attackCounter++;
                                }
                            } else {
                                enemy.attackCounter = 0;
                                enemy.actionId = 2;
                            }
                        }
                    } else if (enemy.enemyKind == 5) {
                        updateHopping(enemy, slotPositions[slot][0], slotPositions[slot][1]);
                    } else if (enemy.enemyKind == 8) {
                        if (enemy.actionId != 5) {
                            if (enemy.actionId == 0) {
                                if (enemy.attackPhase == 0) {
                                    if (!player.flying && !enemy.isOutsideRange(player.posX, player.posY,
                                            enemy.rangeX, enemy.rangeY)) {
                                        enemy.attackPhase = 1;
                                    }
                                } else if (enemy.attackPhase == 1) {
                                    switch (enemy.direction) {
                                        case 0:
                                            enemy.setAction(6);
                                            break;
                                        case 1:
                                            enemy.setAction(4);
                                            break;
                                        case 2:
                                            enemy.setAction(5);
                                            break;
                                        case 3:
                                            enemy.setAction(7);
                                            break;
                                        default:
                                            break;
                                    }
                                    if (enemy.animation.isLastFrame()) {
                                        enemy.attackPhase = 2;
                                    }
                                } else if (enemy.attackPhase == 2) {
                                    switch (enemy.direction) {
                                        case 0:
                                            enemy.setAction(18);
                                            break;
                                        case 1:
                                            enemy.setAction(16);
                                            break;
                                        case 2:
                                            enemy.setAction(17);
                                            break;
                                        case 3:
                                            enemy.setAction(19);
                                            break;
                                        default:
                                            break;
                                    }
                                    enemy.attackCounter++;
                                    boolean inLine = false;
                                    if (Math.abs(player.posX - enemy.posX) < enemy.hitRadiusX
                                            && Math.abs(player.posY - player.boxHeight / 2 - enemy.posY
                                            + enemy.boxHeight / 2) < enemy.boxHeight / 2 + 2) {
                                        if (enemy.posX - player.posX <= 0) {
                                            enemy.direction = 3;
                                        } else if (enemy.posX - player.posX > 0) {
                                            enemy.direction = 2;
                                        }
                                        inLine = true;
                                    } else if (Math.abs(player.posY - player.boxHeight / 2 - enemy.posY
                                            + enemy.boxHeight / 2) < enemy.hitRadiusY
                                            && Math.abs(player.posX - enemy.posX) < enemy.boxWidth / 2 + 2) {
                                        if (enemy.posY - player.posY <= 0) {
                                            enemy.direction = 1;
                                        } else if (enemy.posY - player.posY > 0) {
                                            enemy.direction = 0;
                                        }
                                        inLine = true;
                                    }
                                    if (inLine) {
                                        if (enemy.attackCounter > enemy.moveDelay) {
                                            enemy.actionId = 2;
                                            enemy.comboIndex = 0;
                                            enemy.attackCounter = 0;
                                            // Below 30% HP the enemy attacks faster (a wait of 5)
                                            // and picks variant 1 twice as often as variant 2.
                                            if (enemy.hp < enemy.maxHp * 3 / 10) {
                                                byte[] variants = {1, 1, 2};
                                                enemy.attackVariant = variants[Util.randomInt(variants.length)];
                                                enemy.moveDelay = 5;
                                            } else {
                                                enemy.attackVariant = 0;
                                                enemy.moveDelay = 20;
                                            }
                                            enemy.animation.defaultLoops = 1;
                                        }
                                    } else if (enemy.attackCounter > enemy.moveDelay) {
                                        enemy.actionId = 2;
                                        enemy.comboIndex = 0;
                                        enemy.attackCounter = 0;
                                        if (player.posY - player.boxHeight / 2 - (enemy.posY - enemy.boxHeight / 2)
                                                > enemy.boxHeight + player.boxHeight) {
                                            enemy.direction = 1;
                                        } else if (player.posY - player.boxHeight / 2 - (enemy.posY - enemy.boxHeight / 2)
                                                < -enemy.boxHeight - player.boxHeight) {
                                            enemy.direction = 0;
                                        } else if (enemy.posX - player.posX <= 0) {
                                            enemy.direction = 3;
                                        } else if (enemy.posX - player.posX > 0) {
                                            enemy.direction = 2;
                                        }
                                        enemy.attackVariant = 2;
                                        enemy.animation.defaultLoops = 4;
                                        enemy.lastAction = 10;
                                        enemy.moveDelay = 30;
                                    }
                                }
                            } else if (enemy.actionId != 1) {
                                if (enemy.actionId == 2) {
                                    int direction = 0;
                                    switch (enemy.direction) {
                                        case 0:
                                            if (enemy.attackVariant == 0) {
                                                enemy.setAction(10);
                                                break;
                                            }
                                            if (enemy.attackVariant == 1) {
                                                enemy.setAction(22);
                                                break;
                                            }
                                            if (enemy.attackVariant == 2) {
                                                enemy.setAction(26);
                                                // direction here is a sequence index for the ysgj
                                                // effect, not a facing value.
                                                direction = 2;
                                            }
                                            break;
                                        case 1:
                                            if (enemy.attackVariant == 0) {
                                                enemy.setAction(8);
                                                break;
                                            }
                                            if (enemy.attackVariant == 1) {
                                                enemy.setAction(20);
                                                break;
                                            }
                                            if (enemy.attackVariant == 2) {
                                                enemy.setAction(24);
                                                direction = 0;
                                            }
                                            break;
                                        case 2:
                                            if (enemy.attackVariant == 0) {
                                                enemy.setAction(9);
                                                break;
                                            }
                                            if (enemy.attackVariant == 1) {
                                                enemy.setAction(21);
                                                break;
                                            }
                                            if (enemy.attackVariant == 2) {
                                                enemy.setAction(25);
                                                direction = 1;
                                            }
                                            break;
                                        case 3:
                                            if (enemy.attackVariant == 0) {
                                                enemy.setAction(11);
                                                break;
                                            }
                                            if (enemy.attackVariant == 1) {
                                                enemy.setAction(23);
                                                break;
                                            }
                                            if (enemy.attackVariant == 2) {
                                                enemy.setAction(27);
                                                direction = 3;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    if (enemy.attackVariant == 2 && enemy.animation.getFrame() == 5) {
                                        int fxX = enemy.posX + Util.randomRange(-10, 10);
                                        int fxY = enemy.posY + Util.randomRange(-10, 10);
                                        // areaEffects stores four entries per sprite: the sprite,
                                        // then X, Y and layer as strings, and readers must always
                                        // consume the entries in groups of four.
                                        if (areaEffects != null) {
                                            // 精灵、X、Y、层次
                                            Sprite spr = SpriteRenderer.getKSprite("ysgj", "ysgj");
                                            spr.defaultLoops = 6;
                                            spr.setSequence(direction);
                                            areaEffects.addElement(spr);
                                            areaEffects.addElement(new StringBuffer().append("").append(fxX)
                                                    .toString());
                                            areaEffects.addElement(new StringBuffer().append("").append(fxY)
                                                    .toString());
                                            areaEffects.addElement(new StringBuffer().append("").append(2)
                                                    .toString());
                                        }
                                        startTremor(1, 4, 1);
                                        int dx = player.posX + Util.randomRange(-20, 20);
                                        int dy = player.posY + Util.randomRange(-20, 20);
                                        spawnSkillEffect(enemy, 3, dx, dy);
                                        spawnSkillEffect(enemy, 2, dx, dy);
                                    }
                                } else if (enemy.actionId == 4) {
                                    enemy.offsetX = enemy.posX;
                                    enemy.offsetY = enemy.posY;
                                }
                            }
                        }
                    } else if (enemy.enemyKind == 9) {
                        updateEnemyAi(enemy, player);
                    }
                }
            }
            // Fires the next entry of fireData when the delay counts down to 1 and wraps fireIndex
            // to 0 at the end, so fireData must be non-null and non-empty whenever fireDelay is
            // set.
            if (fireDelay > 0 && --fireDelay == 0) {
                spawnHitEffect(null, fireData[fireIndex]);
                if (++fireIndex >= fireData.length) {
                    fireIndex = 0;
                }
            }

            // ---- 子弹与特效的移动、移除和碰撞 ----
            for (int fxIdx = effects.size() - 1; fxIdx >= 0; fxIdx--) {
                Actor fx = (Actor) effects.elementAt(fxIdx);
                boolean remove = false;
                switch (fx.frameIndex) {
                    case 1:
                    case 5:
                        fx.posX += fx.hitBoxWidth;
                        fx.posY += fx.hitBoxHeight;
                        if (isOffScreen(fx)) {
                            remove = true;
                        }
                        break;
                    case 2:
                        if (fx.animation.isLastFrame()) {
                            remove = true;
                        }
                        break;
                    case 3:
                        // 下落，落地后移除其后的一项
                        fx.posY += fx.hitBoxHeight;
                        if (fx.animation.getSequence() != 2) {
                            fx.hitBoxHeight++;
                            if (fx.posY >= fx.offsetY) {
                                fx.hitBoxHeight = 0;
                                fx.posY = fx.offsetY;
                                fx.setAction(2);
                                // This removes the element just after the falling item, so a
                                // type-3 effect must always be added directly before its companion
                                // entry; the loop runs backwards, so that index was already
                                // visited this frame and the removal cannot skip an unvisited
                                // item.
                                effects.removeElementAt(fxIdx + 1);
                                needRefresh = true;
                            }
                            break;
                        }
                        if (fx.animation.isLastFrame()) {
                            remove = true;
                        }
                        break;
                    case 4:
                        if (fx.animation.isLoopFinished()) {
                            remove = true;
                        }
                        break;
                    default:
                        break;
                }
                // Types 50 and up (except 59) stay still for lastAction frames, then become
                // movable and are removed when their loop ends.
                if (fx.frameIndex >= 50 && fx.frameIndex != 59) {
                    if (fx.lastAction > 0) {
                        fx.lastAction--;
                    } else {
                        fx.movable = true;
                        if (fx.animation.isLoopFinished()) {
                            remove = true;
                        }
                    }
                } else if (fx.frameIndex >= 10) {
                    // For types 10..49, hitWidth counts down the animation loops that remain, and
                    // hitHeight then counts frames; when it reaches 0, the sprite switches to
                    // skill sprite 12 at sequence 22.
                    if (fx.hitWidth > 0 && fx.animation.isLastFrame()) {
                        fx.hitWidth--;
                    }
                    if (fx.hitWidth == 0) {
                        if (fx.hitHeight >= 0) {
                            if (fx.hitHeight == 0) {
                                fx.animation = SpriteRenderer.getKSprite(new StringBuffer()
                                        .append(Skill.skillSpriteNames[12]).append(".sprite").toString(),
                                        Skill.skillSpriteNames[12]);
                                fx.setAction(22);
                            }
                            fx.hitHeight--;
                        } else if (fx.animation.isLoopFinished()) {
                            // A finished type 10..49 effect with hitHeight below zero is never
                            // removed here; it re-arms fireDelay every frame, so the timed fire
                            // only triggers once the effect leaves the list some other way.
                            fireDelay = 10;
                            continue;
                        }
                    }
                }
                // After removal fx.animation is null, which makes the player-hit test below skip
                // the item, so a removed effect never deals damage in the same frame.
                if (remove) {
                    fx.animation = null;
                    effects.removeElementAt(fxIdx);
                    needRefresh = true;
                }

                if (player.canBeHit && fx.animation != null && fx.animation.collidesWith(player.animation)) {
                    updateEnemyAttack(fx, player);
                    spawnHitSprite(0, 4, player, 1);
                    switch (fx.frameIndex) {
                        case 1:
                            fx.animation = null;
                            // Only type 1 bullets are consumed on hit; other effect types stay and
                            // can hit again once player.canBeHit is restored.
                            effects.removeElementAt(fxIdx);
                            break;
                        default:
                            break;
                    }
                    needRefresh = true;
                }
            }
        }

        // These updates run after all enemy and effect logic, so they see the final positions and
        // hits for this frame.
        tickCounters();
        updateBuildings();
        updateActorCollisions();
        updateNpcs();
        moveGroundItems();
        updateSkills();
        tickEffects();
    }



    private static void updateActorCollisions() {
        // The list is walked from the end so removals by index do not skip elements.
        for (int idx = mapObjects.size() - 1; idx >= 0; idx--) {
            Actor actor;
            if ((actor = (Actor) mapObjects.elementAt(idx)) != null) {
                if (actor.frameIndex == 1) {
                    if (locked) {
                        short[] box = actor.animation.getBoxAt(0);
                        // The player's box is centred on posX and rises from posY, which is the
                        // feet.
                        if (Util.intersects(actor.posX + box[0], actor.posY + box[1], box[2], box[3], GameWorld.player.posX - GameWorld.player.boxWidth / 2, GameWorld.player.posY - GameWorld.player.boxHeight, GameWorld.player.boxWidth, GameWorld.player.boxHeight)) {
                            // Only sequence 1 of the actor's animation hurts the player. Touching
                            // it still switches the actor to action 1.
                            if (actor.animation.getSequence() == 1 && GameWorld.player.canBeHit) {
                                GameWorld.player.changeHp(-30);
                                GameWorld.player.showFloatText(-30, false);
                                GameWorld.player.invincibleTimer = 12;
                                if (GameWorld.player.hp <= 0) GameWorld.player.actionId = 5;
                            }
                            actor.setAction(1);
                        } else if (actor.animation.isLastFrame()) actor.setAction(0);
                    }
                } else if (actor.frameIndex == 2) {
                    // Once lifeTimer counts down to 0 the actor becomes movable again.
                    if (actor.lastAction > 0) {
                        actor.lastAction--;
                        if (actor.lastAction <= 0) actor.movable = true;
                    }
                } else if (actor.frameIndex == 3 && locked) {
                    short[] box = actor.animation.getBoxAt(0);
                    if (Util.intersects(actor.posX + box[0], actor.posY + box[1], box[2], box[3], GameWorld.player.posX - GameWorld.player.boxWidth / 2, GameWorld.player.posY - GameWorld.player.boxHeight, GameWorld.player.boxWidth, GameWorld.player.boxHeight) && GameWorld.player.canBeHit) {
                        GameWorld.player.changeHp(-20);
                        GameWorld.player.showFloatText(-20, false);
                        GameWorld.player.invincibleTimer = 8;
                        // canBeHit is cleared so this actor cannot hit again on the following
                        // frames.
                        GameWorld.player.canBeHit = false;
                        GameWorld.player.attacking = false;
                        GameWorld.player.hurtSteps = new short[]{4, 3, 2, 0, 0, 0};
                        // The player is flipped to the opposite direction of the same axis pair.
                        GameWorld.player.direction = (byte) (GameWorld.player.direction ^ 1);
                        GameWorld.player.actionId = 4;
                    }
                }
            }
        }
    }

    private void updateBuildings() {
        for (int idx = buildingList.size() - 1; idx >= 0; idx--) {
            BlinkingSprite building;
            if ((building = (BlinkingSprite) buildingList.elementAt(idx)) != null) {
                if (building.mode == BlinkingSprite.MODE_SHOW) {
                    if (!building.triggered) {
                        // The sprite is only triggered while not blocked and while touching the
                        // player's aux sprite.
                        if (!isOffScreen(building)) {
                            if (Util.spritesCollide(player.auxSprite, building.animation, 0, 1)) {
                                building.blinkCounter = 10;
                                building.triggered = true;
                                spawnHitSprite(0, 0, building, 1);
                                building.setAction(1);
                            }
                        }
                    } else if (building.animation.getFrameCount() > 1) {
                        if (building.animation.isLoopFinished()) {
                            removeBuilding(building);
                            DataStream script;
                            // The sprite's text names a script to run after removal. A null or
                            // empty text runs nothing.
                            if (building.text != null && !building.text.equals(""))
                                if ((script = SpriteRenderer.loadScript(building.text, this)) != null) {
                                    loadState = 0;
                                    script.callMethodByName("main");
                                }
                        }
                    } else if (building.blinkCounter <= 0) {
                        removeBuilding(building);
                        DataStream script;
                        if (building.text != null && !building.text.equals(""))
                            if ((script = SpriteRenderer.loadScript(building.text, this)) != null) {
                                loadState = 0;
                                script.callMethodByName("main");
                            }
                    }
                } else if (building.mode == BlinkingSprite.MODE_BLINK) {
                    // A drop only happens once, for sprites with no target, guarded by triggered.
                    if (building.queuedAction == -1 && !building.triggered) {
                        building.triggered = true;
                        for (int k = 0; k < 4; k++) spawnParticle((byte) 4, 0, building);

                        // each drop table entry is rolled against a per-mille chance
                        for (int j = 0; j < physicDropIds.length; j++) {
                            if (Util.randomInt(1000) < physicDropChances[j])
                                spawnParticle((byte) 2, physicDropIds[j], building);
                        }

                        for (int j = 0; j < weaponDropIds.length; j++) {
                            if (Util.randomInt(1000) < weaponDropChances[j])
                                spawnParticle((byte) 0, weaponDropIds[j], building);
                        }

                        for (int j = 0; j < recoveryDropIds.length; j++) {
                            if (Util.randomInt(1000) < recoveryDropChances[j]) {
                                spawnParticle((byte) 1, recoveryDropIds[j], building);
                            }
                        }
                    }
                } else if (building.mode == BlinkingSprite.MODE_HIDE) {
                    // The step is clamped to the remaining distance so the sprite lands exactly on
                    // the target and never overshoots.
                    int moveX = Math.min(building.hitBoxWidth, Math.abs(building.posX - building.offsetX));
                    int moveY = Math.min(building.hitBoxHeight, Math.abs(building.posY - building.offsetY));
                    if (building.posX < building.offsetX) building.posX += moveX;
                    else if (building.posX > building.offsetX) building.posX -= moveX;
                    if (building.posY < building.offsetY) building.posY += moveY;
                    else if (building.posY > building.offsetY) building.posY -= moveY;
                    // Arriving at the target completes any waiting dialog and returns the sprite
                    // to state 0.
                    if (building.posX == building.offsetX && building.posY == building.offsetY) {
                        if (GameWorld.nextScript != null) {
                            GameWorld.nextScript.running = true;
                            GameWorld.nextScript = null;
                        }
                        building.mode = 0;
                    }
                } else if (building.mode == 0) {
                    if (building.triggered) {
                        // Frame 2 of the animation releases the waiting script. Removal follows on
                        // the last frame.
                        if (building.animation.getFrame() == 2) {
                            GameWorld.pendingScript.running = true;
                            GameWorld.pendingScript = null;
                        }
                        if (building.animation.isLastFrame()) {
                            removeBuilding(building);
                        }
                    }
                } else if (building.mode == BlinkingSprite.MODE_LAST) {
                    int spriteWidth = building.animation.getBoxWidth();
                    if (building.direction == 0) {
                        building.posX += building.hitBoxWidth;
                        // Drifting sprites wrap. Past the far edge they reappear 100 to 500 pixels
                        // outside the opposite edge.
                        if (building.posX > camera.widthPx + spriteWidth)
                            building.posX = (short) Util.randomRange(-500, -100);
                    } else if (building.direction == 1) {
                        building.posX -= building.hitBoxWidth;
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
        GameEvent particle;
        (particle = GameEvent.create(kind, value, 0)).setPosition(originX, originY - 12);
        particle.offsetX = (short) (originX + Util.randomRange(-20, 20));
        particle.offsetY = (short) (originY + Util.randomRange(16, 32));
        particle.loaded = true;
        particle.direction = 2;
        addGroundItem(particle);
    }

    private void updateNpcs() {
        int size = npcList.size();
        npcCheckTick++;
        for (int idx = size - 1; idx >= 0; idx--) {
            Npc npc;
            if ((npc = (Npc) npcList.elementAt(idx)) != null && !isOffScreen(npc)) {
                int itemCount = missions.size();
                for (int itemIdx = 0; itemIdx < itemCount; itemIdx++) {
                    // Key item checks only run on every tenth call, counted by npcCheckTick.
                    if (npcCheckTick % 10 == 0) {
                        Scene mission = (Scene) missions.elementAt(itemIdx);
                        if (npc.frameIndex == mission.npcId) {
                            if (npc.shadow == null) {
                                npc.setShadow(SpriteRenderer.getKSprite("/taohao.sprite", "/taohao.png"));
                            }
                            // An empty label selects sequence 1 and any other label selects
                            // sequence 0. Only the first matching mission is used.
                            if (mission.noteText.equals("")) {
                                npc.shadow.setSequence(1);
                                break;
                            }
                            npc.shadow.setSequence(0);
                            break;
                        }
                    }
                }
                // A removable NPC is dropped once its dead time exceeds maxDead.
                if (npc.hideAfterFlash && npc.flashCount > npc.flashLimit) {
                    npcList.removeElementAt(idx);
                }
            }
        }
    }

    private static void moveGroundItems() {
        for (int idx = groundItems.size() - 1; idx >= 0; idx--) {
            GameEvent item;
            // A target of 0 on either axis means the animation has no destination and is not
            // moved.
            if ((item = (GameEvent) groundItems.elementAt(idx)).offsetX != 0 && item.offsetY != 0) {
                if (item.posX != item.offsetX || item.posY != item.offsetY) {
                    // move half the remaining distance, or the rest once it gets short
                    int dx = (item.offsetX - item.posX) / 2;
                    int dy = (item.offsetY - item.posY) / 2;
                    if (dx < 2) dx = item.offsetX - item.posX;
                    if (dy < 2) dy = item.offsetY - item.posY;
                    if (isWalkableTile(item.posX + dx, item.posY + dy) && canMoveTo(item.posX + dx, item.posY + dy, 8, 8, 4))
                        item.setPosition(item.posX + dx, item.posY + dy);
                    else {
                        item.offsetX = item.posX;
                        item.offsetY = item.posY;
                    }
                }
            }
        }
    }

    private void updateEnemyAi(Enemy enemy, Enemy target) {
        // A stunned enemy does nothing this tick.
        if (enemy.lastAction > 0) return;
        if (enemy.actionId == 0 || enemy.actionId == 1) {
            // When the player is dead or out of range, the enemy stops chasing and updatePatrol
            // takes over.
            if (player.flying || enemy.isOutsideRange(player.posX, player.posY, enemy.rangeX, enemy.rangeY)) {
                updatePatrol(enemy, 2);
                return;
            }
            boolean startAttack = false;
            enemy.attackCounter++;
            // The enemy only looks for the player after wandering for at least idleTime + 2 ticks.
            // It attacks when the player is lined up within sight along one axis and close on the
            // other.
            if (enemy.actionId == 1 && enemy.stateTimer >= enemy.idleTime + 2)
                if (Math.abs(player.posX - enemy.posX) < enemy.hitRadiusX && Math.abs(player.posY - enemy.posY) < enemy.boxHeight / 2 + 2) {
                    enemy.direction = (byte) (enemy.posX - player.posX <= 0 ? 3 : 2);
                    if (enemy.attackCounter >= Enemy.maxAttackTicks) startAttack = true;
                } else if (Math.abs(player.posY - enemy.posY) < enemy.hitRadiusY && Math.abs(player.posX - enemy.posX) < enemy.boxWidth / 2 + 2) {
                    enemy.direction = (byte) (enemy.posY - player.posY <= 0 ? 1 : 0);
                    if (enemy.attackCounter >= Enemy.maxAttackTicks) startAttack = true;
                }

            if (startAttack) {
                enemy.actionId = 2;
                enemy.attackCounter = 0;
                enemy.stateTimer = 0;
            } else if (enemy.stateTimer < enemy.idleTime + 3) {
                byte oldDirection = enemy.direction;
                if (enemy.actionId != 1 && enemy.stateTimer >= 2) {
                    enemy.attackCounter = 10;
                    enemy.direction = (byte) Util.randomRange(0, 3);
                    // pick a direction that is neither the old one nor its opposite
                    while ((enemy.direction ^ 1) == oldDirection || enemy.direction == oldDirection)
                        enemy.direction = (byte) Util.randomRange(0, 3);
                    enemy.idleTime = (byte) Util.randomRange(10, 20);
                    enemy.actionId = 1;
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
                        else enemy.setIdle(true);
                        break;

                    case 1:
                        enemy.setAction(8);
                        if (isWalkableTile(enemy.posX, target.posY - target.boxHeight - 5))
                            enemy.setPosition(enemy.posX, target.posY - target.boxHeight - 5);
                        else enemy.setIdle(true);
                        break;

                    case 2:
                        enemy.setAction(9);
                        if (isWalkableTile(target.posX + target.boxWidth / 2 + 5, enemy.posY))
                            enemy.setPosition(target.posX + target.boxWidth / 2 + 5, enemy.posY);
                        else enemy.setIdle(true);
                        break;

                    case 3:
                        enemy.setAction(11);
                        if (isWalkableTile(target.posX + target.boxWidth / 2 + 5, enemy.posY))
                            enemy.setPosition(target.posX + target.boxWidth / 2 + 5, enemy.posY);
                        else enemy.setIdle(true);
                        break;

                    default:
                        break;
                }
                // This is set straight to 6 so the reposition above happens only once per attack.
                enemy.stateTimer = 6;
            } else if (enemy.animation.isLastFrame()) {
                enemy.setIdle(true);
                enemy.attackCounter = 0;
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
                GameWorld.activeSkill.caster.setIdle(true);

            GameWorld.activeSkill = null;
        }
        for (int idx = GameWorld.skillEffects.size() - 1; idx >= 0; idx--) {
            Skill skill;
            // Finished skills are removed here and needRefresh is set.
            if (!(skill = (Skill) GameWorld.skillEffects.elementAt(idx)).active) {
                needRefresh = true;
                GameWorld.skillEffects.removeElementAt(idx);
                if (skill == GameWorld.activeSkill) {
                    if (skill.caster.speed != 1 && GameWorld.activeSkill.caster.actionId == 3)
                        GameWorld.activeSkill.caster.setIdle(true);

                    GameWorld.activeSkill = null;
                }
            } else if (skill.caster.actionId != 5 && skill.caster != null) {
                if (skill.caster.equals(GameWorld.player)) {
                    for (spriteIdx = 0; spriteIdx < skill.sprites.length; spriteIdx++) {
                        Actor part;
                        if ((part = skill.sprites[spriteIdx]) != null && !isOffScreen(part)) {
                            for (enemyIdx = 0; enemyIdx < GameWorld.enemies.size(); enemyIdx++) {
                                Enemy foe;
                                if ((foe = (Enemy) GameWorld.enemies.elementAt(enemyIdx)).battleState == 0 && foe.actionId != 5 && foe.actionId != 6 &&
                                        foe.movable && !isOffScreen(foe))
                                    if (foe.canBeHit) {
                                        if (part.animation.collidesWith(foe.animation)) {
                                            resolveAttack(skill, foe);
                                            GameWorld.spawnHitSprite(0, 4, foe, 1);
                                            // Each skill part damages at most one enemy per frame.
                                            break;
                                        }
                                    } else if (player.auxSprite.collidesWith(foe.animation)) {
                                        updateEnemyAttack(player, foe);
                                        GameWorld.spawnHitSprite(0, Util.randomInt(4), foe, 1);
                                    }
                            }
                        }
                    }
                } else if (skill.caster.speed == 5) {
                    for (spriteIdx = 0; spriteIdx < skill.sprites.length; spriteIdx++) {
                        Actor part;
                        if ((part = skill.sprites[spriteIdx]) != null && !isOffScreen(part))
                            if (GameWorld.player.canBeHit)
                                if (part.animation.collidesWith(0, GameWorld.player.posX
                                        - GameWorld.player.boxWidth / 2 - camera.getViewX(), GameWorld.player.posY
                                        - GameWorld.player.boxHeight - camera.getViewY(), GameWorld.player.boxWidth,
                                        GameWorld.player.boxHeight)) {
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
            if (GameWorld.hitSprites == null) GameWorld.hitSprites = new Vector();
            (hitSprite = SpriteRenderer.getKSprite("/xgg.sprite", "xgg")).setSequence(sequence);
            hitSprite.remainingLoops = (byte) loops;
            // The hit sprite is placed halfway up the target's box.
            hitSprite.setPosition(target.posX, target.posY - target.animation.getBoxHeight() / 2);
            GameWorld.hitSprites.addElement(hitSprite);
        }
    }

    private void updateEnemyAttack(Actor attacker, Enemy enemy) {
        int fromPlayer = 0;
        if (attacker.equals(player)) {
            fromPlayer = 1;
            GameWorld.bossBarEnemy = enemy;
            // Hits from the player record the struck enemy in bossAi and reset cursor. Any other
            // attacker only proceeds while Util.deathEnabled is set.
            GameWorld.bossBarTimer = 0;
        } else if (!Util.deathEnabled) return;

        if (enemy.invincible)
            return;

        // Two per-mille rolls decide the dodge. The enemy's fleeChance must succeed and the
        // attacker's hitWidth roll must fail. A dodge shows a zero float text and skips all
        // damage.
        if (Util.randomInt(1000) < enemy.fleeChance && Util.randomInt(1000) >= attacker.hitWidth) {
            enemy.invincibleTimer = 8;
            enemy.showFloatText(0, false);
            return;
        }

        if (fromPlayer != 0) {
            enemy.invincibleTimer = 3;
            // blockChance is per mille. When the roll is below it, the enemy keeps its current
            // action and only invincibleTimer changes, but it still takes damage below.
            if (enemy.blockChance <= Util.randomInt(1000)) {
                if (enemy.enemyKind == 3 || enemy.enemyKind == 11) {
                    hitCount += 1;
                } else if (enemy.enemyKind == 8) {
                    enemy.direction = (byte) (attacker.direction ^ 1);
                    // dodgeChance is compared against a 0..9 roll here, so for kind 8 it is a
                    // chance in tens. A success sets attackDone, which skips the hp loss further
                    // down.
                    if (Util.randomInt(10) < enemy.tier) {
                        enemy.attackDone = true;
                    }
                    if (!enemy.attackDone) {
                        enemy.lastAction = 3;
                    } else {
                        ((Enemy) attacker).attackRecoilSteps = new short[]{15, 10, 8, 0, 0, 0};
                        enemy.actionId = 4;
                    }
                } else if (enemy.enemyKind == 9) {
                    enemy.lastAction = 3;
                    if (enemy.actionId == 0) {
                        enemy.direction = (byte) (attacker.direction ^ 1);
                    }
                } else if (enemy.enemyKind != 10) {
                    if (enemy.enemyKind == 13) {
                        hitCount += 1;
                    }
                    enemy.direction = (byte) (attacker.direction ^ 1);
                    enemy.actionId = 4;

                    if (!enemy.attackDone) {

                        if (player.levelTens == 0) {
                            enemy.hurtSteps = new short[]{4, 3, 2, 0, 0, 0, 0};
                        } else if (player.levelTens == 1) {
                            enemy.hurtSteps = new short[]{4, 3, 2, 0, 0, 0, 0};

                        } else if (player.levelTens == 2) {
                            enemy.hurtSteps = new short[]{8, 6, 4, 0, 0, 0, 0};
                        }


                    } else {
                        enemy.hurtSteps = new short[]{2, 2, 2, 0, 0, 0};

                    }
                } else {
                    enemy.actionId = 4;
                }
            }
        } else if (enemy.speed != 3 || enemy.actionId != 3) {
            enemy.invincibleTimer = 8;
            enemy.attacking = false;
            if (attacker.speed == 5) {
                if (((Enemy) attacker).enemyKind == 7)
                    enemy.hurtSteps = new short[]{5, 4, 3, 2, 0, 0};
                else if (((Enemy) attacker).enemyKind == 8)
                    enemy.hurtSteps = new short[]{15, 10, 6, 0, 0, 0};
                else if (((Enemy) attacker).enemyKind != 5)
                    enemy.hurtSteps = new short[]{8, 6, 4, 0, 0, 0};
            } else
                enemy.hurtSteps = new short[]{4, 3, 2, 0, 0, 0};

            flashTimer = 0;
            if (attacker.speed == 5 && ((Enemy) attacker).enemyKind == 3 && ((Enemy) attacker).tier == 1) {
                // For this enemy type the facing comes from the attacker's animation sequence
                // rather than from the attacker's direction.
                if (attacker.animation.getSequence() < 6) enemy.direction = 3;
                else enemy.direction = 2;
            } else enemy.direction = (byte) (attacker.direction ^ 1);

            enemy.actionId = 4;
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

            short[][] rows = enemy.moveTable;
            short slot = -1;
            if (rows != null)

            {
                for (int row = 0; row < rows.length; row++) {
                    if (rows[row][0] == 8) {
                        slot = (short) row;
                        break;
                    }
                }
            }
            drainSlot = slot;
        }
        // Example: attack 20 and a roll of 4 from attackSpread give 24. With attackBonus 50 that is
        // 24*150/100 = 36. Defense 10 with defenseBonus 0 subtracts 10, so damage = -(36-10) =
        // -26. The bonuses are percentages added to 100.
        short damage = (short) -((attacker.attack + Util.randomInt(attacker.attackSpread + 1)) * (attackBonus + 100) / 100 - enemy.defense *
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
                flashing = true;
                startTremor(1, 4, 2);
            }
        }
        if (!enemy.attackDone) {
            enemy.changeHp(hpChange);
            if (fromPlayer != 0) Enemy.hitCount++;

            // A spell is applied only when the enemy has none yet. attackRange is the per-mille
            // chance.
            if (enemy.passivityState == 0 && Util.randomInt(1000) < player.attackRange)
                enemy.passivityState = player.hitFlag;

            if (enemy.enemyKind == 5) {
                swarmHitCount++;
                // Kind 5 shows a float text only on every fifth hit, counted in swarmHitCount.
                if (swarmHitCount % 5 == 0) {
                    enemy.showFloatText(hpChange, critical);
                }
            } else {
                enemy.showFloatText(hpChange, critical);
            }

        }

        if (enemy.hp <= 0) {


            if (enemy.enemyKind == 9) {

                if (enemy.actionId == 1 || enemy.actionId == 2) {
                    enemy.stance = 0;
                } else if (enemy.actionId == 0) {
                    enemy.stance = 4;
                }
            }
            // Kind 3 is never respawned here. Every other kind respawns once hp reaches 0.
            if (enemy.enemyKind != 3) {
                bossDeathPlayed = false;
                enemy.respawn();
            }
        }

    }



    /**
     * Applies one hit from skill's caster to target: damage, critical bonus, status effect,
     * hit state, and death handling. When the player is the target and Util.deathEnabled is false,
     * nothing else here runs.
     */
    private void resolveAttack(Skill skill, Enemy target) {
        if (target.equals(player)) {
            if (!Util.deathEnabled) {
                return;
            }

            // Restarts the banner so a hit on the player shows it from its first tick.
            flashing = true;
            flashTimer = 0;
        } else {
            // Remembers the last enemy struck and resets the cursor, so later code refers to this
            // target.
            bossBarEnemy = target;
            bossBarTimer = 0;
        }

        // A dead target takes no damage, effect or state change, but it still becomes the
        // remembered target above.
        if (target.invincible)
            return;
        // Types 3, 8 and 11 never enter the hit state (4). They only bump hitCount, so their
        // current action keeps running.
        if (target.enemyKind == 3 || target.enemyKind == 8 || target.enemyKind == 11) {
            hitCount++;
        } else if ((target.speed != 3) || (target.actionId != 3)) {
            // A type 3, variant 1 caster sets the knock direction from its animation length: under
            // 6 frames faces 3, otherwise 2.
            if ((((Enemy) skill.caster).enemyKind == 3) && (((Enemy) skill.caster).tier == 1)) {
                if (((Enemy) skill.caster).animation.getSequence() < 6) {
                    target.direction = 3;
                } else {
                    target.direction = 2;
                }
            }

            target.actionId = 4;
        }
        // Every hit that gets this far, including on types 3, 8 and 11, starts a 3-tick idle and
        // makes the target unhittable until something resets canBeHit.
        target.invincibleTimer = 3;
        target.canBeHit = false;

        // Damage is the caster's attack scaled by the skill percent, minus defence, then negated
        // so it can go straight to changeHp. Example: attack 50, amount 150, defence 20 gives 75 -
        // 20 = 55, so hpChange is -55. The short cast wraps results outside -32768..32767.
        int hpChange = (short) -((((Enemy) skill.caster).attack * skill.amount) / 100 - target.defense);

        // The crit roll is per mille. critRate + bonus of 150 gives a 15% chance.
        int critRoll = Util.randomInt(1000);

        boolean critFlag = false;
        if (critRoll < skill.caster.hitHeight + skill.bonus) {
            // A crit doubles the damage, then adds bonusExtra percent of the doubled value.
            // Example: -55 becomes -110, and with bonusExtra 20 it becomes -110 + -22 = -132.
            hpChange *= 2;
            hpChange += ((hpChange * skill.bonusExtra) / 100);
            critFlag = true;
            if (skill.caster.equals(player)) {
                flashing = true;
                // Only the player's own crits move into this banner pose.
                startTremor(1, 4, 2);
            }
        }

        // Every hit costs at least 1 HP, even when defence meets or beats the scaled attack or a
        // negative bonusExtra pushes the crit back up.
        if (hpChange >= 0) {
            hpChange = -1;
        }

        // A status effect lands only on a target that has none, with the caster's attackRange as a
        // per-mille chance. An existing effect is never overwritten here.
        if (target.passivityState == 0 && Util.randomInt(1000) < ((Enemy) skill.caster).attackRange) {
            target.passivityState = ((Enemy) skill.caster).hitFlag;
        }
        if (skill.caster.equals(player)) {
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
            if (target.enemyKind == 9) {
                if (target.actionId == 1 || target.actionId == 2) {
                    target.stance = 0;
                } else if (target.actionId == 0) {
                    target.stance = 4;
                }

                target.actionId = 5;
            }

            // Type 3 is the only type that does not respawn on reaching 0 HP.
            if (target.enemyKind != 3) {
                target.respawn();
            }
        }
    }

    /**
     * Queues a scene effect at (x, y). Case 3 starts at the camera's top edge with velY 1 and
     * targets (x, y), carrying twice the enemy's attack. Other effect types add nothing but
     * still set showMap.
     */
    private void spawnSkillEffect(Enemy enemy, int effectType, int x, int y) {
        Actor actor;
        switch (effectType) {
            case 2:
                actor = new Actor(this);
                actor.setPosition(x, y);
                actor.animation = SpriteRenderer.getKSprite("ysdl.sprite", "skill6");
                actor.frameIndex = (short) effectType;
                actor.hitBoxWidth = 0;
                actor.hitBoxHeight = 0;
                effects.addElement(actor);
                break;
            case 3:
                actor = new Actor(this);
                actor.setPosition(x, camera.getViewY());
                actor.offsetX = (short) x;
                actor.offsetY = (short) y;
                actor.animation = SpriteRenderer.getKSprite("ysdl.sprite", "skill6");
                actor.animation.setFrame(1);
                actor.frameIndex = (short) effectType;
                actor.hitBoxWidth = 0;
                actor.hitBoxHeight = 1;
                actor.attack = (short) (enemy.attack + enemy.attack);
                effects.addElement(actor);
                break;
            default:
                break;
        }
        needRefresh = true;
    }

    private void spawnHitEffect(Enemy enemy, int effectType) {
        // One actor is built per call and added once at the end, whatever effectType is.
        Actor actor = new Actor(this);
        int x;
        int y;
        switch (effectType) {
            case 1:
                actor.setPosition(enemy.posX, enemy.posY - 10);
                actor.animation = SpriteRenderer.getKSprite(Skill.skillSpriteNames[8] + ".sprite", Skill.skillSpriteNames[8]);
                actor.animation.setFrame(0);
                actor.direction = enemy.direction;
                actor.frameIndex = (short) effectType;
                actor.boxWidth = 10;
                actor.boxHeight = 10;
                actor.offsetX = player.posX;
                actor.offsetY = player.posY;
                // The projectile aims at the player's current position and covers the distance in
                // about ten ticks. Example: 80 px away gives a step of 8. A step above 5 on either
                // axis halves both, giving 4.
                actor.hitBoxWidth = (byte) ((actor.offsetX - actor.posX) / 10);
                actor.hitBoxHeight = (byte) ((actor.offsetY - actor.posY) / 10);
                if (actor.hitBoxWidth > 5) {
                    actor.hitBoxWidth = (byte) (actor.hitBoxWidth * 5 / 10);
                    actor.hitBoxHeight = (byte) (actor.hitBoxHeight * 5 / 10);
                } else if (actor.hitBoxHeight > 5) {
                    actor.hitBoxWidth = (byte) (actor.hitBoxWidth * 5 / 10);
                    actor.hitBoxHeight = (byte) (actor.hitBoxHeight * 5 / 10);
                }
                break;
            case 2:
                // Cases 2 and 3 drop a stationary effect near the player, within ±10 px and ±20 px
                // respectively.
                actor.setPosition(player.posX + Util.randomRange(-10, 10), player.posY + Util.randomRange(-10, 10));
                actor.animation = SpriteRenderer.getKSprite(Skill.skillSpriteNames[9] + ".sprite", Skill.skillSpriteNames[9]);
                actor.animation.setFrame(1);
                actor.direction = enemy.direction;
                actor.frameIndex = (short) effectType;
                actor.hitBoxWidth = 0;
                actor.hitBoxHeight = 0;
                break;
            case 3:
                actor.setPosition(player.posX + Util.randomRange(-20, 20), player.posY + Util.randomRange(-20, 20));
                actor.animation = SpriteRenderer.getKSprite("ysdl.sprite", "skill6");
                actor.animation.setFrame(0);
                actor.frameIndex = (short) effectType;
                actor.hitBoxWidth = 0;
                actor.hitBoxHeight = 0;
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
        actor.hitHeight = enemy.hitHeight;
        actor.hitWidth = enemy.hitWidth;
        effects.addElement(actor);
        needRefresh = true;
    }

    /**
     * Shared set-up for the area effects. Variant 3 enemies get their own sprite at frame 22. The
     * actor starts inactive.
     */
    private static void spawnInitEffect(Actor actor, Enemy enemy, int effectType) {
        if (enemy.tier == 3) {
            actor.animation = SpriteRenderer.getKSprite(Skill.skillSpriteNames[12] + ".sprite", Skill.skillSpriteNames[12]);
            actor.animation.setFrame(22);
        }
        actor.frameIndex = (short) effectType;
        actor.attack = enemy.attack;
        actor.hitHeight = enemy.hitHeight;
        actor.hitWidth = enemy.hitWidth;
        actor.active = false;
    }

    /**
     * Skills queued here are kept apart from the actor effects. showMap is raised for both.
     */
    public static void queueSkill(Skill skill) {
        skillEffects.addElement(skill);
        needRefresh = true;
    }

    /**
     * Per-tick AI for chasing enemies. (targetX, targetY) is the point to move toward; level scales
     * the stagger after a hit.
     */
    private void updateMonsterAI(Enemy enemy, int level, int targetX, int targetY) {
        if (enemy.actionId == 4) {
            // At level 1 a hit cancels the timers and no stagger delay is rolled.
            if (level == 1) {
                enemy.moveTimer = 0;
                enemy.attackCounter = 0;
                return;
            }
            if (enemy.attackCounter < (level << 2) + 2) {
                // The stagger length is drawn from level*4+2 to level*5+5 ticks. Level 2 gives
                // 10..15. It is re-rolled only while aiTimer is below the lower bound.
                enemy.attackCounter = (byte) Util.randomRange((level << 2) + 2, (level * 5) + 5);
                return;
            }
        } else if (enemy.actionId == 5) {
            return;
        } else if (enemy.actionId == 0 || enemy.actionId == 1) {
            // When the player is blocked or outside the enemy's box, the enemy patrols instead of
            // chasing. Type 7 waits 100 extra ticks between patrol moves, others 20.
            if (player.flying || enemy.isOutsideRange(player.posX, player.posY, enemy.rangeX, enemy.rangeY)) {
                if (enemy.enemyKind == 7) {
                    updatePatrol(enemy, 100);
                    return;
                }
                updatePatrol(enemy, 20);
                return;
            }
            if (enemy.enemyKind == 7) {
                // Type 7 is always ready to attack as soon as it is lined up, but never walks
                // toward the player.
                enemy.attackCounter = Enemy.maxAttackTicks;
            } else {
                enemy.attackCounter++;
            }
            boolean attack = false;

            // Horizontal line-up: the player is within rangeX and within one body height
            // vertically. Direction 3 faces +x and 2 faces -x.
            if (Math.abs(player.posX - enemy.posX) < enemy.hitRadiusX && Math.abs((player.posY - (player.boxHeight / 2)) - (enemy.posY - (enemy.boxHeight / 2))) < enemy.boxHeight) {
                if (enemy.posX - player.posX <= 0) {
                    enemy.direction = 3;
                } else if (enemy.posX - player.posX > 0) {
                    enemy.direction = 2;
                }
                if (enemy.attackCounter >= Enemy.maxAttackTicks) {
                    attack = true;
                }
            } else if (Math.abs((player.posY - (player.boxHeight / 2)) - enemy.posY - (enemy.boxHeight / 2)) < enemy.hitRadiusY && Math.abs(player.posX - enemy.posX) < enemy.boxWidth) {
                if (enemy.posY - player.posY <= 0) {
                    enemy.direction = 1;
                } else if (enemy.posY - player.posY > 0) {
                    enemy.direction = 0;
                }
                if (enemy.attackCounter >= Enemy.maxAttackTicks) {
                    attack = true;
                }
            }
            if (attack) {
                enemy.actionId = 2;
                enemy.attackCounter = 0;
                enemy.moveTimer = 0;
            } else if (enemy.enemyKind != 7) {
                moveTowardTarget(enemy, targetX, targetY);
            }
            enemy.moveTimer++;
            return;
        } else if (enemy.actionId == 2) {
            enemy.attackCounter++;
        }
    }

    /**
     * Picks a direction toward (targetX, targetY). The major axis is tried first, but only when the enemy
     * is more than a body size off the player on the other axis. Being within about half a body of
     * the point on both axes stops movement.
     */
    private static void moveTowardTarget(Enemy enemy, int targetX, int targetY) {
        // A chase longer than 100 ticks gives up and resets, so an enemy cannot walk against a
        // wall forever.
        if (enemy.moveTimer > 100) {
            enemy.moveTimer = 0;
            enemy.setIdle(false);
            return;
        }

        if (enemy.actionId != 1) {
            enemy.actionId = 1;
        } else if (!enemy.dead) {
            enemy.setIdle(false);
            return;
        }

        byte oldDirection = enemy.direction;

        if (Math.abs(enemy.posX - targetX) < Math.abs(enemy.posY - targetY)) {
            if ((enemy.posX - targetX <= -enemy.boxWidth / 2 + 2) && Math.abs(enemy.posY - player.posY) > enemy.boxHeight) {
                enemy.direction = 3;
            } else if ((enemy.posX - targetX > enemy.boxWidth / 2 - 2) && Math.abs(enemy.posY - player.posY) > enemy.boxHeight) {
                enemy.direction = 2;
            } else if (enemy.posY - targetY <= -enemy.boxHeight / 2 + 2) {
                enemy.direction = 1;
            } else if (enemy.posY - targetY > enemy.boxHeight / 2 - 2) {
                enemy.direction = 0;
            } else {
                enemy.setIdle(false);
            }
        } else {
            if ((enemy.posY - targetY <= -enemy.boxHeight / 2 + 2) && Math.abs(enemy.posX - player.posX) > enemy.boxWidth) {
                enemy.direction = 1;
            } else if ((enemy.posY - targetY > enemy.boxHeight / 2 - 2) && Math.abs(enemy.posX - player.posX) > enemy.boxWidth) {
                enemy.direction = 0;
            } else if (enemy.posX - targetX <= -enemy.boxWidth / 2 + 2) {
                enemy.direction = 3;
            } else if (enemy.posX - targetX > enemy.boxWidth / 2 - 2) {
                enemy.direction = 2;
            } else {
                enemy.setIdle(false);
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
    private static void updatePatrol(Enemy enemy, int delay) {
        enemy.attackCounter = Enemy.maxAttackTicks;

        if (enemy.stateTimer > enemy.idleTime + delay) {
            if (enemy.enemyKind == 7) {
                enemy.moveTimer++;
                // Type 7 also waits 300 ticks between patrol moves.
                if (enemy.moveTimer < 300) {
                    return;
                }
            }

            enemy.moveTimer = 0;
            // If the enemy is outside an 80x80 box centred on its home point, it walks straight
            // back. Otherwise it picks a random direction for 10..18 ticks.
            if (!Util.intersects(enemy.posX, enemy.posY, 1, 1, enemy.offsetX - wanderRange / 2, enemy.offsetY - wanderRange / 2, wanderRange, wanderRange)) {
                enemy.stateTimer = 0;
                enemy.idleTime = 10;
                enemy.chasing = true;
                enemy.setTarget(enemy.offsetX, enemy.offsetY);
                if (enemy.enemyKind == 7) {
                    enemy.setState(1);
                } else {
                    enemy.actionId = 1;
                }
            } else if (enemy.actionId != 1) {
                enemy.stateTimer = 0;
                enemy.direction = (byte) Util.randomRange(0, 3);
                enemy.idleTime = (byte) Util.randomRange(10, 18);
                if (enemy.enemyKind == 7) {
                    enemy.setState(1);
                } else {
                    enemy.actionId = 1;
                }
            }
        } else {
            enemy.stateTimer++;
            if (enemy.stateTimer >= enemy.idleTime || !enemy.dead) {
                if (enemy.enemyKind == 7) {
                    enemy.setState(0);
                } else {
                    enemy.setIdle(false);
                }
            }
        }
    }

    /**
     * Hopping enemies. Phase 0 idles or aims, phase 1 is a 5-tick hop, and phase 2 is a dash of up
     * to 10 ticks toward (targetX, targetY).
     */
    private static void updateHopping(Enemy enemy, int targetX, int targetY) {
        if (enemy.actionId == 5) {
            return;
        }

        if (enemy.actionId == 0) {
            if (enemy.attackPhase == 0) {
                enemy.attackCounter++;
                if (player.flying || enemy.isOutsideRange(player.posX, player.posY, enemy.rangeX, enemy.rangeY)) {
                    enemy.setPosition(enemy.offsetX + Util.randomRange(-2, 2), enemy.offsetY + Util.randomRange(-2, 2));
                    enemy.stateTimer++;
                    if (enemy.stateTimer > 50) {
                        // Each hop target moves 20..70 px from the current target on both axes.
                        // New offsets are added until the point is in bounds, so the point can
                        // drift further before it settles.
                        int[] offsetX = {-20 + Util.randomRange(-50, 0), 20 + Util.randomRange(0, 50)};
                        int[] offsetY = {-20 + Util.randomRange(-50, 0), 20 + Util.randomRange(0, 50)};
                        enemy.offsetX += offsetX[Util.randomInt(offsetX.length)];
                        enemy.offsetY += offsetY[Util.randomInt(offsetY.length)];
                        while (isOutOfBounds(enemy.offsetX, enemy.offsetY)) {
                            offsetX = new int[]{-20 + Util.randomRange(-50, 0), 20 + Util.randomRange(0, 50)};
                            offsetY = new int[]{-20 + Util.randomRange(-50, 0), 20 + Util.randomRange(0, 50)};
                            enemy.offsetX += offsetX[Util.randomInt(offsetX.length)];
                            enemy.offsetY += offsetY[Util.randomInt(offsetY.length)];
                        }
                        // The velocity is a sixth of the distance, applied for 5 ticks, so a hop
                        // covers about 5/6 of it. Example: 60 px gives 10 px a tick, for 50 px in
                        // total.
                        enemy.hitBoxWidth = (byte) ((enemy.offsetX - enemy.posX) / 6);
                        enemy.hitBoxHeight = (byte) ((enemy.offsetY - enemy.posY) / 6);
                        if (enemy.posX - enemy.offsetX <= 0) {
                            enemy.direction = 3;
                        } else if (enemy.posX - enemy.offsetX > 0) {
                            enemy.direction = 2;
                        } else if (enemy.posY - enemy.offsetY <= 0) {
                            enemy.direction = 1;
                        } else if (enemy.posY - enemy.offsetY > 0) {
                            enemy.direction = 0;
                        }
                        enemy.stateTimer = 0;
                        enemy.attackPhase = 1;
                        enemy.setIdle(true);
                    }
                } else {

                    boolean attack = false;
                    if (Math.abs(player.posX - enemy.posX) < enemy.hitRadiusX &&
                            Math.abs((player.posY - (player.boxHeight / 2)) - (enemy.posY - (enemy.boxHeight / 2))) < (enemy.boxHeight / 2 + 2)) {
                        if (enemy.posX - player.posX <= 0) {
                            enemy.direction = 3;
                        } else if (enemy.posX - player.posX > 0) {
                            enemy.direction = 2;
                        }
                        attack = true;
                    } else if (Math.abs((player.posY - (player.boxHeight / 2)) - enemy.posY - (enemy.boxHeight / 2)) < enemy.hitRadiusY &&
                            Math.abs(player.posX - enemy.posX) < (enemy.boxWidth / 2 + 2)) {
                        if (enemy.posY - player.posY <= 0) {
                            enemy.direction = 1;
                        } else if (enemy.posY - player.posY > 0) {
                            enemy.direction = 0;
                        }
                        attack = true;
                    }

                    // After more than 30 idle ticks the enemy attacks if lined up, otherwise it
                    // dashes.
                    if (enemy.attackCounter > 30) {
                        if (!attack) {
                            // dash toward the given point
                            enemy.attackPhase = 2;
                            if (enemy.posX - targetX <= -enemy.boxWidth) {
                                enemy.direction = 3;
                            } else if (enemy.posX - targetX > enemy.boxWidth) {
                                enemy.direction = 2;
                            } else if (enemy.posY - targetY <= 0) {
                                enemy.direction = 1;
                            } else if (enemy.posY - targetY > 0) {
                                enemy.direction = 0;
                            }
                            enemy.hitBoxWidth = (byte) ((targetX - enemy.posX) / 6);
                            enemy.hitBoxHeight = (byte) ((targetY - enemy.posY) / 6);
                            enemy.setIdle(true);
                        } else {
                            enemy.actionId = 2;
                        }
                        enemy.stateTimer = 0;
                        enemy.attackCounter = 0;
                    }
                }
            } else if (enemy.attackPhase == 1) {
                enemy.posX += enemy.hitBoxWidth;
                enemy.posY += enemy.hitBoxHeight;
                enemy.stateTimer++;
                if (enemy.stateTimer >= 5) {
                    enemy.hitBoxWidth = 0;
                    enemy.hitBoxHeight = 0;
                    enemy.attackPhase = 0;
                    enemy.stateTimer = 0;
                }
            } else if (enemy.attackPhase == 2) {
                // A dash step that would leave the map is skipped, but the tick still counts.
                if (!isOutOfBounds(enemy.posX + enemy.hitBoxWidth, enemy.posY + enemy.hitBoxHeight)) {
                    enemy.posX += enemy.hitBoxWidth;
                    enemy.posY += enemy.hitBoxHeight;
                }

                boolean attack = false;
                if (Math.abs(player.posX - enemy.posX) < enemy.hitRadiusX &&
                        Math.abs((player.posY - (player.boxHeight / 2)) - (enemy.posY - (enemy.boxHeight / 2))) < (enemy.boxHeight / 2 + 2)) {
                    if (enemy.posX - player.posX <= 0) {
                        enemy.direction = 3;
                    } else if (enemy.posX - player.posX > 0) {
                        enemy.direction = 2;
                    }
                    attack = true;
                } else if (Math.abs((player.posY - (player.boxHeight / 2)) - enemy.posY - (enemy.boxHeight / 2)) < enemy.hitRadiusY &&
                        Math.abs(player.posX - enemy.posX) < (enemy.boxWidth / 2 + 2)) {
                    if (enemy.posY - player.posY <= 0) {
                        enemy.direction = 1;
                    } else if (enemy.posY - player.posY > 0) {
                        enemy.direction = 0;
                    }
                    attack = true;
                }

                enemy.stateTimer++;
                if (enemy.stateTimer >= 10 || attack) {
                    enemy.hitBoxWidth = 0;
                    enemy.hitBoxHeight = 0;
                    enemy.stateTimer = 0;
                    // aiTimer restarts at 20, so the next decision comes after about 11 ticks
                    // instead of 31. The end point becomes the new home.
                    enemy.attackCounter = 20;
                    enemy.attackPhase = 0;
                    enemy.offsetX = enemy.posX;
                    enemy.offsetY = enemy.posY;
                }
            }
        } else if (enemy.actionId != 1 && enemy.actionId != 2) {
            if (enemy.actionId == 4) {
                // A hit enemy makes its current position its new home.
                enemy.offsetX = enemy.posX;
                enemy.offsetY = enemy.posY;
            }
        }
    }

    // ---- Cleanup ----

    private static void clearBossState() {
        // Drops the per-map data and party list. initialized is set back to true.
        bossSkillIds = null;
        minionXRange = null;
        bossSkill = null;
        bossAiRun = true;
        areaEffects.removeAllElements();
        hitCount = 0;
    }

    /** Enters the map in saveName again, as map_loadMap does, with no script waiting for it. */
    public final void enterMap() {
        setState(0);
        loadMode = 1;
        MainCanvas.resetViewList();
        MainCanvas.showViewOnTop(this);
    }
}
