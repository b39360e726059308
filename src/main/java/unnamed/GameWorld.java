package unnamed;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class GameWorld extends Component implements ActionListener {
   public static int frameCounter;
   public static TileMap camera;
   private static byte frameDelay = 10;
   private static byte gameState;
   private static short arrowX;
   private static short arrowY;
   private static Actor focusSprite;
   private static Script currentDialog;
   private static Actor[] effectSprites;// 所有
   public static Enemy player;
   public static Vector npcList = new Vector();
   private static Vector buildingList = new Vector();
   private static Vector enemies = new Vector();
   private static Vector effects = new Vector();
   private static Vector effects2 = new Vector();
   private static Vector actors = new Vector();
   private static Vector actorList = new Vector();
   private static Vector animations = new Vector();
   private static Vector pendingList;
   private static byte loadState;
   private static Script tileScript;
   private static Script pendingScript;
   public static Script activeScript;
   private static Script nextScript;
   private static String scriptEntry;
   private static short loadingAlpha;
   public static boolean locked;
   private static boolean canAttack = true;
   private static Vector messages = new Vector();
   private static byte inputCode;
   private static short[] scrollArea = null;
   private static String statusText = "";
   private static short boundLeft;
   private static short boundTop;
   private static short boundRight;
   private static short boundBottom;
   public static boolean inputLocked;
   private static byte skillIndex = 0;
   private static short[] skillIds = {18};
   private static boolean hudVisible = true;
   private static boolean mapVisible = true;
   private static boolean gamePaused = false;
   private static boolean cutsceneMode;
   static Vector eventQueue;
   private Script dialogScript;
   public boolean active;
   private boolean waiting;
   private String promptText;
   private static Vector actionLog = new Vector();
   private static byte[] usedIds = new byte[0];
   public static Skill skills;// 下方技能
   private static Actor focusMonster;
   public static Npc pendingNpc;
   private static short npcTimer;
   private static boolean scriptPending;
   private static String lastScriptPath = "";
   private static boolean autoRun = true;
   private static boolean drawNpcs = true;
   private static boolean drawEffects = true;
   private static boolean needRefresh;
   public static boolean dialogOpen;
   private static Script introScript;
   private static boolean waitingInput;
   private static Vector pendingEvents;
   private boolean loaded;
   private static Overlay overlay;
   public static Vector keyItems = new Vector();
   public static Vector flags = new Vector();// 标志
   private static Vector removedList = new Vector();
   private static int tickCount = 0;
   private static byte fadeStep = 0;
   private static byte fadeMode;
   private static short targetX;
   private static short targetY;
   private static short targetW;
   private static short targetH;
   private static byte direction;
   private static int elapsed = 0;
   public static boolean soundEnabled = true;
   private static boolean musicEnabled = true;
   private static short shakeTimer;
   private static short selectedX = -1;
   private static short selectedY = -1;
   private static Enemy boss;
   private static short markX;
   private static short markY;
   private static boolean bossActive;
   public static boolean gameOver;
   public static boolean firstRun = true;
   public static byte difficulty = 3;
   public static boolean devMode;// 测试模式
   private static short messageTimer;
   private static byte[] mapData;
   private short[] offsets = new short[2];
   private Vector questTileEvents = new Vector();
   private short shopCount;
   private byte[] eventTypes;
   private byte[] eventFlags;
   private byte[] eventStates;
   private short[] eventX;
   private short[] eventY;
   private short[] eventIds;
   private int solveState = 0;
   private static byte[] particles;
   private static int fireCountAfter;
   private static byte fireEffect;
   private static Script deathScript;
   private static Vector roles = null;
   public static short[][] slotPositions = new short[4][2];
   private static byte hintDelay = 80;
   private byte hintTimer;
   private static boolean hintEnabled = true;
   private byte blinkTimer = 30;
   private static byte[] enemyMemory;
   private static boolean memoryLoaded;
   private static Skill bossSkill;
   private static byte saveSlot;
   private static Vector summaryPanels = new Vector();
   private short scrollOffset;
   private boolean scrolling;
   private static short[] expTable;
   private byte menuIndex;
   private static String[] menuItems;
   private static byte menuCursor;
   private static Image backgroundImage;
   private static boolean backgroundLoaded;
   private static int backgroundOffset;
   private boolean flashing;
   private byte flashTimer;
   private boolean flashVisible;
   public static byte[] inputMap = new byte[4];//输入映射表
   public static byte[] slotCounts = new byte[4];
   public static GameEvent[] quickItems = new GameEvent[4];
   private static Enemy companion;
   private static byte companionIndex;
   private static short[][] drawPoints = new short[][]{{0, (short) (MainClass.CANVAS_HEIGHT - 54)}, {32, (short) (MainClass.CANVAS_HEIGHT - 41)}, {(short) (MainClass.CANVAS_WIDTH - 24 - 32), (short) (MainClass.CANVAS_HEIGHT - 41)}, {(short) (MainClass.CANVAS_WIDTH - 24), (short) (MainClass.CANVAS_HEIGHT - 54)}};
   private Sprite focusArrow;
   private short focusArrowOffset;
   private short focusArrowTimer;
   private short focusArrowFrame;
   private boolean focusArrowVisible;
   private Sprite eventHintSprite;// 事件提示
   private static Sprite cursorSprite;
   private Sprite shadowSprite;
   private int screenDx;
   private int screenDy;
   private static boolean blackScreenEnabled;
   private static boolean blackScreenRequested;
   private static short blackScreenTimer;
   private static short blackScreenFade = 3;
   private static short blackScreenTarget = 50;
   private static boolean isMoving = true;
   private static boolean cameraScrolling;
   private static int cameraScrollX;
   private static int cameraScrollY = 0;
   private static RecordStoreStream recordStream = null;
   private static String saveSuffix = "a";
   private static String recordName = new StringBuffer().append("record").append(GameWorld.saveSuffix).toString();
   private static String rmsName = new StringBuffer().append("rmsN").append(GameWorld.saveSuffix).toString();
   private static String saveName;
   private static String mapLabel = "\u5730\u56fe";
   private static short inputBlockTimer;
   private static short questSound;
   private static byte currentDialogSide;//当前对话方
   private static boolean dialogActive;
   public static String[] levelMessages = new String[]{"", "", "", ""};
   private static short[][] collisionGrid;
   private static byte[] bitmapFontData;
   private static short[] bitmapFontIndex;
   private static Sprite resultBg;
   private static byte[][] fontGlyphs;
   private static byte fontHeight = 5;
   private static byte lastKey = -1;
   private static Random random = new Random();


   public GameWorld(int x, int y) {
      super(x, y);
      scrollArea = new short[4];
   }

   /*为对话事件增加信息*/
   private static void addMessage(String path, int x, int y, String key) {
      // Each record takes four consecutive slots: path, x (Integer), y (Integer), key. Every
      // reader steps by 4 and casts by position, so all four must always be added or removed
      // together.
      messages.addElement(path);
      messages.addElement(new Integer(x));
      messages.addElement(new Integer(y));
      messages.addElement(key);
   }

   // 移除指定路径的对话事件
   private static void sayOnNpc(String path) {
      // Walks backwards one record at a time, so removing a record never shifts a record that has
      // not been checked yet. Four removals at the same index delete the whole record. An empty
      // vector starts at -4 and returns at once.
      int i = messages.size();
      i -= 4;

      do {
         if (i < 0) return;

         String key;
         if ((key = (String) messages.elementAt(i)).equals(path)) {
            messages.removeElementAt(i);
            messages.removeElementAt(i);
            messages.removeElementAt(i);
            messages.removeElementAt(i);
         }

         i -= 4;
      } while (true);
   }

   // 移除指定 key 的对话事件
   private static void closeMessages(String key) {
      int i = messages.size();
      i -= 4;

      do {
         if (i < 0) return;

         String path;
         // Offset 3 of a record is its key. This matches on the key, while sayOnNpc matches on the
         // path at offset 0.
         if ((path = (String) messages.elementAt(i + 3)).equals(key)) {
            messages.removeElementAt(i);
            messages.removeElementAt(i);
            messages.removeElementAt(i);
            messages.removeElementAt(i);
         }

         i -= 4;
      } while (true);
   }

   // 参数：对话角，对话，是否远程 /* 设置对话 */
   private void setDialog(Actor dialog, Script script, boolean remote) {
      focusSprite = dialog;
      gameState = 2;
      initDialog(script, remote);
   }

   // 初始化对话
   private static void initDialog(Script script, boolean visible) {
      // When visible is false, the script argument is ignored and currentDialog is cleared.
      if (visible) {
         GameWorld.currentDialog = script;
         script.ended = false;
         return;
      }
      currentDialog = null;
   }

   public static void closeMapState() {
      // Sets loadState to 1, then releases the pending NPC's resource and clears the reference.
      loadState = 1;
      if (pendingNpc != null) {
         Util.release(pendingNpc.resource, false);
         pendingNpc.resource = null;
         pendingNpc = null;
      }
   }

   public static void addTrip(Npc npc) {
      // Every add also records the image id and sets needRefresh, so the draw list is rebuilt on
      // the next pass.
      addUsedId(npc.spriteImage.imageId);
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

   private static void addMonster(BlinkingSprite ground) {
      addUsedId(ground.spriteImage.imageId);
      buildingList.addElement(ground);
      needRefresh = true;
   }

   private static void addActor(Enemy sprite) {
      addUsedId(sprite.spriteImage.imageId);
      if (sprite.effectSprite != null) {
         addUsedId(sprite.effectSprite.imageId);
      }

      if (sprite.auxSprite != null) {
         addUsedId(sprite.auxSprite.imageId);
      }

      // Adding an actor in state 3 also clears the event state, the enemy database and the Util
      // cache.
      if (sprite.state == 3) {
         GameEvent.resetAll();
         Enemy.enemyDb = null;
         Util.clearCache();
      }

      enemies.addElement(sprite);
      needRefresh = true;
   }

   /*按顺序合并 player、npcList、buildingList、enemies、effects、
    * 激活技能的精灵、actorList、animations 到 effectSprites；
    * withEnemies 为 false 时不含 enemies 和 effects */
   private static void rebuildSpriteList(boolean withEnemies) {
      int n = npcList.size();
      int m = buildingList.size();
      int a = enemies.size();
      int e = effects.size();

      // Zeroing the counts, instead of skipping the loops, also leaves enemies and effects out of
      // the array size, so later offsets stay packed.
      if (!withEnemies) {
         a = 0;
         e = 0;
      }
      int b = 0;
      int c = effects2.size();

      // This first pass only counts skill parts so the array can be sized. The second pass below
      // must use the same level test, or the offsets would not match.
      for (int h = 0; h < c; ++h) {
         Skill skill;
         if ((skill = (Skill) effects2.elementAt(h)).level) {
            b += ((Skill) effects2.elementAt(h)).count;
         }
      }

      int p = actorList.size();
      int g = animations.size();
      effectSprites = new Actor[n + 1 + m + a + e + b + p + g];

      if (player != null) {
         effectSprites[0] = player;
      }

      int index;
      for (index = 0; index < n; ++index) {
         effectSprites[index + 1] = (Actor) npcList.elementAt(index);
      }

      for (index = 0; index < m; ++index) {
         effectSprites[index + 1 + n] = (Actor) buildingList.elementAt(index);
      }

      for (index = 0; index < a; ++index) {
         effectSprites[index + 1 + n + m] = (Actor) enemies.elementAt(index);
      }

      for (index = 0; index < e; ++index) {
         effectSprites[index + 1 + n + m + a] = (Actor) effects.elementAt(index);
      }

      int i = 0;

      int j;
      for (j = 0; j < c; ++j) {
         Skill skill;
         if ((skill = (Skill) effects2.elementAt(j)).level) {
            byte partCount = skill.count;

            for (int part = 0; part < partCount; ++part) {
               effectSprites[n + 1 + m + a + e + i] = ((Skill) effects2.elementAt(j)).parts[part];
               ++i;
            }
         }
      }

      for (j = 0; j < p; ++j) {
         effectSprites[j + 1 + n + m + a + e + b] = (Actor) actorList.elementAt(j);
      }

      for (j = 0; j < g; ++j) {
         effectSprites[j + 1 + n + m + a + e + b + p] = (Actor) animations.elementAt(j);
      }

   }

   // 判断角色是否在屏幕外
   public static boolean isSpriteBlocking(Actor sprite) {
      // Returns true when the sprite has no image or when its box, anchored at bottom centre (x -
      // w/2, y - h), does not meet the camera view.
      if (sprite != null && sprite.spriteImage != null) {
         short x = sprite.x;
         short y = sprite.y;
         int w = sprite.spriteImage.getBoxWidth();
         int h = sprite.spriteImage.getBoxHeight();
         return isRectBlocked(x - (w >> 1), y - h, w, h);
      } else return true;
   }

   private static boolean isRectBlocked(int x, int y, int w, int h) {
      short cw = MainClass.CANVAS_WIDTH;
      short ch = MainClass.CANVAS_HEIGHT;
      return !Util.intersects(x, y, w, h, camera.getViewX(), camera.getViewY(), cw, ch);
   }

   // 重置主角 /* 重置主角 */
   public static void resetPlayerAnim() {
      player.refreshSprite(false);
   }

   /* state 3: 主角交互（记录碰到的对象）；5: 也检测与主角的碰撞；1: 不检测 */
   private static boolean canMoveTo(int x, int y, int w, int h, int state) {
      boolean block = false;
      if (state == 3) {
         block = true;
         // collidesWithSprites returns true when nothing is hit, so a false result here means an
         // enemy is in the way.
         if (autoRun && !collidesWithSprites(true, x, y, w, h, enemies, true)) return false;
      } else if (state == 5) {
         if (!player.flying && Util.intersects(x, y, w, h, player.x - player.spriteHeight / 2, player.y - player.frameCount, player.spriteHeight, player.frameCount)) {
            scrollArea[0] = (short) (player.y - player.frameCount - 1);
            scrollArea[1] = (short) (player.y + 1);
            scrollArea[2] = (short) (player.x - player.spriteHeight / 2);
            scrollArea[3] = (short) (player.x + player.spriteHeight / 2);
            return false;
         }
      } else if (state == 1) return true;

      if (!collidesWithSprites(block, x, y, w, h, actorList, false)) return false;

      // States 3 and 5 are blocked by buildings as well. For any other state this test is skipped,
      // so buildings never block it.
      if (state != 3 && state != 5 || collidesWithSprites(block, x, y, w, h, buildingList, false)) {

         if (!collidesWithSprites(block, x, y, w, h, npcList, false)) return false;
         if (camera.getObjects() != null) {
            TilePoint[] objects = camera.getObjects();

            for (int n = 0; n < objects.length; ++n) {
               // Map objects and message cells are in 16-pixel tile units, so shifting by 4 gives
               // pixels. For example, tile 3 starts at x = 48.
               int objX = objects[n].left << 4;
               int objY = objects[n].top << 4;
               if (Util.intersects(x, y, w, h, objX, objY, 16, 16)) {
                  scrollArea[0] = (short) (objY - 2);
                  scrollArea[1] = (short) (objY + 16 + 1);
                  scrollArea[2] = (short) (objX - 1);
                  scrollArea[3] = (short) (objX + 16 + 2);
                  if (block) {
                     String path = objects[n].path;
                     // The tile script is reloaded only when the path changes or no script is held
                     // yet. Touching the same object again reuses the loaded script.
                     if (!lastScriptPath.equals(path) || tileScript == null) {
                        tileScript = ResourceLoader.load(path, MainClass.yinpin);
                        lastScriptPath = path;
                     }

                     scriptEntry = "main";
                     scriptPending = true;
                  }

                  return false;
               }
            }
         }

         int size = messages.size();
         for (int n = 0; n < size; n += 4) {
            int msgX = ((Integer) messages.elementAt(n + 1)).intValue() << 4;
            int msgY = ((Integer) messages.elementAt(n + 2)).intValue() << 4;
            if (Util.intersects(x, y, w, h, msgX, msgY, 16, 16)) {
               scrollArea[0] = (short) (msgY - 2);
               scrollArea[1] = (short) (msgY + 16 + 1);
               scrollArea[2] = (short) (msgX - 1);
               scrollArea[3] = (short) (msgX + 16 + 2);
               return false;
            }
         }

         return true;
      }
      return false;
   }

   // 碰到其它东西
   private static boolean collidesWithSprites(boolean bl, int x1, int y1, int x2, int y2, Vector sprites, boolean b2) {
      // With b2 set, the vector is cast to Enemy, so it must hold only Enemy instances. A flying
      // player, or one with attackType 2, passes through enemies when bl is set.
      if (bl && b2 && (player.flying || player.attackType == 2)) {
         return true;
      }

      int size = sprites.size();

      for (int n = size - 1; n >= 0; --n) {
         Actor sprite;
         // When bl is set, the player's current focus target never blocks, so the player can stay
         // in contact with it.
         if ((sprite = (Actor) sprites.elementAt(n)).canMove && (!bl || player.focusTarget != sprite)) {
            short sx = sprite.x;
            short sy = sprite.y;
            Enemy enemy;
            if ((!b2 || (enemy = (Enemy) sprites.elementAt(n)).battleState == 0 && enemy.actionState != 6 && enemy.state != 5 && enemy.state != 9)
                  && (!sprite.passThrough || sprite.pendingAction != 0)) {
               // Speed 6 sprites use their image hit boxes, and only while frameIndex is 0 or
               // less. Speed 2 sprites are cast to BlinkingSprite and block only while CLOSED or
               // LOCKED. All other sprites use a box anchored at bottom centre, spriteHeight wide
               // and frameCount tall.
               if (sprite.speed == 6) {
                  if (sprite.frameIndex <= 0) {
                     short[] box;
                     for (int b = 0; (box = sprite.spriteImage.getBoxAt(b)) != null; ++b) {
                        if (Util.intersects(sprite.x + box[0], sprite.y + box[1], box[2], box[3], x1, y1, x2, y2)) {
                           scrollArea[0] = (short) (sprite.y + box[1] - 1);
                           scrollArea[1] = (short) (sprite.y + box[1] + box[3] + 1);
                           scrollArea[2] = (short) (sprite.x + box[0] - 1);
                           scrollArea[3] = (short) (sprite.x + box[0] + box[2] + 1);
                           return false;
                        }
                     }
                  }
               } else if (sprite.speed == 2 && (((BlinkingSprite) sprite).ticks == BlinkingSprite.CLOSED || ((BlinkingSprite) sprite).ticks == BlinkingSprite.LOCKED)) {
                  short[] box;
                  for (int b = 0; (box = sprite.spriteImage.getBoxAt(b)) != null; ++b) {
                     if (Util.intersects(sprite.x + box[0], sprite.y + box[1], box[2], box[3], x1, y1, x2, y2)) {
                        if (bl) {
                           focusMonster = sprite;
                        }
                        scrollArea[0] = (short) (sprite.y + box[1] - 1);
                        scrollArea[1] = (short) (sprite.y + box[1] + box[3] + 1);
                        scrollArea[2] = (short) (sprite.x + box[0] - 1);
                        scrollArea[3] = (short) (sprite.x + box[0] + box[2] + 1);
                        return false;
                     }
                  }
               } else if (Util.intersects(x1, y1, x2, y2, sx - sprite.spriteHeight / 2, sy - sprite.frameCount, sprite.spriteHeight, sprite.frameCount)) {
                  if (bl) {
                     focusMonster = sprite;
                  }

                  scrollArea[0] = (short) (sprite.y - sprite.frameCount - 3);
                  scrollArea[1] = (short) (sprite.y + 2);
                  scrollArea[2] = (short) (sprite.x - sprite.spriteHeight / 2 - 1);
                  scrollArea[3] = (short) (sprite.x + sprite.spriteHeight / 2 + 2);
                  return false;
               }
            }
         }
      }

      return true;
   }

   // 是否在地图区域外
   private static boolean isOutOfBounds(int x, int y) {
      // When the point leaves the map bounds, scrollArea is filled with bottom - 1, top, right,
      // left, which is not the top, bottom, left, right order used for real obstacles.
      if (x >= boundLeft && x < boundRight && y >= boundTop && y < boundBottom) {
         return false;
      }
      scrollArea[0] = (short) (boundBottom - 1);
      scrollArea[1] = boundTop;
      scrollArea[2] = boundRight;
      scrollArea[3] = boundLeft;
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
               scrollArea[0] = (short) ((row << 4) - 1);
               scrollArea[1] = (short) (row + 1 << 4);
               scrollArea[2] = (short) (col << 4);
               scrollArea[3] = (short) (col + 1 << 4);
               return false;
            }
         }

         return true;
      } else {
         scrollArea[0] = (short) (boundBottom - 1);
         scrollArea[1] = boundTop;
         scrollArea[2] = boundRight;
         scrollArea[3] = boundLeft;
         return false;
      }
   }

   public static boolean spritesOverlap(Actor sprite1, Actor sprite2) {
      return Util.intersects(sprite1.x - sprite1.spriteHeight / 2, sprite1.y - sprite1.frameCount, sprite1.spriteHeight, sprite1.frameCount, sprite2.x - sprite2.spriteHeight / 2, sprite2.y - sprite2.frameCount, sprite2.spriteHeight, sprite2.frameCount);
   }

   private void startSkillPanel() {
      // Starts only when no skill is running and the player is not already in action state 3.
      // skillIndex then moves on, wrapping at the table length, so with a single entry it always
      // stays 0.
      if (player.actionState != 3 && GameWorld.skills == null) {
         (GameWorld.skills = new Skill(this, player)).setup(skillIds[skillIndex], null);
         skillIndex = (byte) (++skillIndex % skillIds.length);
         player.actionState = 3;
         player.attackType = GameWorld.skills.type;
         player.actionTimer = 0;
         player.actionPhase = 5;
         player.canCancel = false;
         Enemy.rageLevel = 0;
      }
   }

   // 飞行模式切换
   private static void setFlyMode(boolean flag, boolean refresh) {
      player.flying = flag;
      // Flying uses a step of 10 instead of 8 and swaps in the flying sprites. The current
      // effectSprite must be non-null, because its image path is reused.
      if (player.flying) {
         player.moveStepX = 10;
         player.moveStepY = 10;
         player.spriteImage = ResourceLoader.load("/flya.sprite", "/actor1.png");
         player.effectSprite = ResourceLoader.load("/flyb.sprite", player.effectSprite.imagePath);
         player.setFlying(false);
         player.refreshSprite(true);
         return;
      }

      player.spriteImage = ResourceLoader.load("/actor1.sprite", "/actor1.png");
      player.moveStepX = 8;
      player.moveStepY = 8;
      player.passThrough = false;
      player.drawOffset = 0;
      player.dashing = false;
      player.flightEffect = null;
      player.refreshSprite(true);
   }

   // 尝试收集物品 /* 自动窃取 */
   /*force 强制获取事件物品*/
   private boolean tryAutoPickup(boolean force) {
      int size = actionLog.size();
      if (size > 0) {
         String last;
         // If the last logged message is either of the two refusal strings, pickup is skipped
         // entirely. This stops the same refusal from being logged again every frame.
         if ((last = (String) actionLog.elementAt(size - 1)).equals("\u7269\u54c1\u680f\u5df2\u6ee1") || last.equals("\u91d1\u94b1\u5df2\u4e0a\u9650")) {
            return false;
         }
      }

      // Walks backwards because a collected item is removed from animations during the loop.
      for (int b = animations.size() - 1; b >= 0; --b) {
         GameEvent t;
         t = (GameEvent) animations.elementAt(b);

         // Kind 3 items are collected only when their frameIndex appears in some scene's event id
         // lists. Once force is set, it stays true for every remaining item in this call.
         if (t.kind == 3 && !force) {
            int sceneCount = keyItems.size();

            for (int d = 0; d < sceneCount; ++d) {
               Scene scene;
               if ((scene = (Scene) keyItems.elementAt(d)).count > 0) {
                  for (int f = 0; f < scene.count; ++f) {
                     for (int e = 0; e < scene.eventIds[f].length; ++e) {
                        if (scene.eventIds[f][e] == t.frameIndex) {
                           force = true;
                           break;
                        }
                     }

                     if (force) {
                        break;
                     }
                  }
               }
            }
         }

         // Kind 4 items are always collectable on overlap. Money is refused when adding the amount
         // would go past maxMoney; for example, 990 + 20 against a limit of 1000 is refused.
         if ((t.kind == 4 || force) && spritesOverlap(player, t)) {
            if (t.kind == 4 && GameEvent.money + t.amount > GameEvent.maxMoney) {
               addString("\u91d1\u94b1\u5df2\u4e0a\u9650");
            } else if (GameEvent.addToInventory(t)) {
               updateTaskCounters(t, true);
               Actor goods;
               goods = new Actor(this);
               goods.setPosition(t.x, t.y);
               goods.spriteImage = ResourceLoader.load("/goods.sprite", "/goods.png");
               goods.setAction(goods.spriteImage.getSequenceCount() - 1);
               if (pendingList == null) {
                  pendingList = new Vector();
               }

               pendingList.addElement(goods);
               t.source = null;
               animations.removeElement(t);
               needRefresh = true;
               addString(new StringBuffer().append("\u83b7\u5f97:").append(t.name).toString());
               // A forced pickup ends the scan after one item and returns true. Unforced pickups
               // continue through the rest of the list.
               if (force) {
                  return true;
               }
            } else {
               addString("\u7269\u54c1\u680f\u5df2\u6ee1");
            }
         }
      }

      return false;
   }

}
