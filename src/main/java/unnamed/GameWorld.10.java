package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameWorld extends Component implements ActionListener {
	public static int state;
	public static Camera camera;
	private static byte stepDelay = 10;
	private static byte stepCounter;
	private static short mapWidth;
	private static short mapHeight;
	private static Actor focusActor;
	private static Actor[] effectSprites;
	public static Enemy player;
	public static Vector actors = new Vector<>();
	private static Vector activeObjects = new Vector<>();
	private static Vector effects2 = new Vector<>();
	private static Vector effectList = new Vector<>();
	private static Vector animations = new Vector<>();
	private static Vector pendingList;
	public static DataStream coverDataStream;
	private static DataStream mapScript;
	private static String mapName;
	public static boolean inputLocked;             //inputLocked => locked user's input
	private static Vector triggers = new Vector<>();
	private static short[] pathPoints = null;
	private static String statusText = "";
	private static boolean firstFrame = true;
	static Vector annotations;
	public boolean countingDown;
	private static byte[] flags = new byte[0];
	public static Skill activeSkill;
	public static Handler handler;
	private static boolean fullRefresh = true;
	private static boolean updateEnabled = true;
	private static boolean refreshPending;
	public static Vector keyItems = new Vector<>();
	public static Vector itemList = new Vector<>();
	private static int tickCount = 0;
	private static short mapId;
	public static boolean controlsEnabled = true;
	private static boolean paused;
	public static boolean loaded;
	private Vector removalQueue = new Vector<>();
	private byte[] buffer;
	private static DataStream flagTracker;
	private static Vector questList = null;
	private static boolean mapReady;
	private static Vector partyMembers = new Vector<>();
	private static Image bg;
	private static boolean ringTransition;
	private static int counter;
	private boolean cornerFlash;
	private byte cornerFlashTicks;
	private boolean flashing;
	public static byte[] slotTypes = new byte[4];
	public static byte[] slotIds = new byte[4];
	public static GameEvent[] slotItems = new GameEvent[4];
	private static Enemy bossAi;
	private static byte cursor;
	private static short[][] slotPositions = {{0, (short) (MainCanvas.canvasHeight - 54)}, {32, (short) (MainCanvas.canvasHeight - 41)},
			{(short) (MainCanvas.canvasWidth - 24 - 32), (short) (MainCanvas.canvasHeight - 41)}, {(short) (MainCanvas.canvasWidth - 24), (short) (MainCanvas.canvasHeight - 54)}};
	private Sprite leafSprite;
	private short ax;		//target x
	private short ay;		//target y
	private short at;		//arrow blink time
	private boolean av;	//arrow is shown
	private Sprite arrowSprite;
	private static Sprite annSprite;
	private Sprite jbtn;
	private int startX;
	private int startY;
	private static boolean blackScreen;
	private static boolean blackScreenSet;
	private static short blackScreenTimer;
	private static short blackScreenFade = 3;
	private static short blackScreenHeight = 50;
	private static boolean cameraLocked = true;
	private static boolean screenFlash;
	private static int flashEnd;
	private static int flashColor = 0;
	private static String someString = "地图";
	private static short xShake;
	private static short yShake;
	private static byte shakeCnt;
	private static boolean showMapTitle;
	private static short[][] midLayer;
	private static byte[] midSlot;
	private static short[] midOffset;
	private static Sprite body;
	private static byte[][] midZ;
	private static byte lastDirection = -1;

	public final void render(Graphics g) {
		if (ringTransition) {
			if (bg == null) {
				bg = Image.createImage(MainCanvas.canvasWidth, MainCanvas.canvasHeight);
				Graphics offG = bg.getGraphics();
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
			int r = Math.min(2000, counter);	//Ring radius
			SpriteRenderer.drawRotatingRing(g, bg, 0, 0, screenWidth, screenHeight, r);
			counter += 75;
			if (counter >= 2000) {
				ringTransition = false;
				counter = 0;
				// The cosine table and snapshot are released so the next transition builds them
				// again from the screen as it is then.
				SpriteRenderer.cosTable = null;
				bg = null;
			}
			return;
		}
		if (camera != null) {
			camera.paint(g);							//Draw map
			int cx = MainCanvas.canvasWidth / 2;
			// map title box, grows open before the text is shown
			if (showMapTitle && DotWipe.finished) {
				boolean f = true;
				if (xShake < 172) {
					xShake += 28;
					f = false;
				}
				xShake = (short) (MainCanvas.canvasWidth + 8);
				if (yShake < MainCanvas.fontHeight + 2) {
					yShake += (MainCanvas.fontHeight + 2) / 4;
					f = false;
				}
				SpriteRenderer.queueRect((byte) 1, cx - xShake / 2, 80 - yShake / 2, xShake,
						yShake, true, 20, 0, 2000);
				if (f) {
					shakeCnt++;
					if (shakeCnt > 20) {
						showMapTitle = false;
					}
					SpriteRenderer.queueText(someString, cx, 80 - MainCanvas.fontHeight / 2,
							17, 16777215, 2000);
				}
			}
		}
		if (effectSprites != null) {
			int nums = effectSprites.length;
			for (int i = 0; i < nums; i++) {
				if (effectSprites[i] != null && effectSprites[i].movable) {
					effectSprites[i].paint(effectSprites[i].posX - camera.getViewX(), effectSprites[i].posY - camera.getViewY());
				}
			}
		}
		int l = effectList.size();
		for (int k = l - 1; k >= 0; k--) {
			Actor sprite = (Actor) effectList.elementAt(k);
			sprite.update();
			sprite.paint(sprite.posX - camera.getViewX(), sprite.posY - camera.getViewY());
		}
		if (pendingList != null) {
			int j = pendingList.size();
			// Iterating backwards lets removeElementAt(i) drop a finished effect without skipping
			// the next entry.
			for (int i = j - 1; i >= 0; i--) {
				Actor fr = (Actor) pendingList.elementAt(i);
				fr.paint(fr.posX - camera.getViewX(), fr.posY - camera.getViewY());
				if (fr.animation.isLastFrame()) {
					pendingList.removeElementAt(i);
				} else {
					fr.update();
				}
			}
		}
		if (partyMembers != null) {
			// entries of four: sprite, x, y, type
			int n = partyMembers.size();
			// Groups are walked from the last one down. Four removeElementAt(i) calls remove one
			// whole group, because each removal shifts the next field down into index i.
			for (int i = n - 4; i >= 0; i -= 4) {
				Sprite sprite = (Sprite) partyMembers.elementAt(i);
				int x = Integer.parseInt((String) partyMembers.elementAt(i + 1));
				int y = Integer.parseInt((String) partyMembers.elementAt(i + 2));
				int type = Integer.parseInt((String) partyMembers.elementAt(i + 3));
				sprite.tick();
				boolean b = true;
				// Only types 1 and 3 deal contact damage: 50 and 10 HP per frame of overlap while
				// the player can be hit.
				if ((type == 1 || type == 3)
						&& sprite.collidesWith(player.sprite)
						&& player.canBeHit) {
					if (type == 1) {
						player.changeHp(-50);
						player.showFloatText(-50, false);
					} else if (type == 3) {
						player.changeHp(-10);
						player.showFloatText(-10, false);
					}
					player.idleTimer = 15;
					if (player.hp <= 0) {
						player.deathTimer = 5;
					}
				}
				if (sprite.isLoopFinished()) {
					// Types 1 and 3 step through every sequence before they are removed. Any other
					// type is removed after its first finished loop.
					if (type != 1 && type != 3 || sprite.getSequence() >= sprite.getSequenceCount() - 1) {
						b = false;
						partyMembers.removeElementAt(i);
						partyMembers.removeElementAt(i);
						partyMembers.removeElementAt(i);
						partyMembers.removeElementAt(i);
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
				if (b) {
					if (type == 2) {
						sprite.draw(x - camera.getViewX(), y - camera.getViewY(), 0, null);
					} else {
						sprite.drawAt(x - camera.getViewX(), y - camera.getViewY());
					}
				}
			}
		}
		for (int i = animations.size() - 1; i >= 0; i--) {
			GameEvent s = (GameEvent) animations.elementAt(i);
			if (s.highlighted) {
				if (leafSprite == null) {
					leafSprite = SpriteRenderer.getKSprite("/djts.sprite", "/djts.png");
				}
				leafSprite.tick();
				leafSprite.draw(s.posX - camera.getViewX(), s.posY - 20 - camera.getViewY(), s.posY - camera.getViewY(), null);
			}
			SpriteRenderer.queueRoundRect(0, s.posX - s.width / 2 - camera.getViewX(), s.posY - s.height / 2 - camera.getViewY(), s.width, s.height / 2, 6, 6, true, 20, 5263440, 1);
			// Each marker waits 50 frames between plays of its icon animation, then restarts the
			// wait on the last frame.
			if (s.counter < 50) {
				s.counter++;
			} else {
				if (s.sprite == null) {
					s.sprite = SpriteRenderer.getKSprite("/xinxin.sprite", "/goods.png");
				}
				s.sprite.tick();
				s.sprite.draw(s.posX - camera.getViewX(), s.posY - camera.getViewY(), s.posY - camera.getViewY(), null);
				if (s.sprite.isLastFrame()) {
					s.counter = 0;
				}
			}
		}
		int f_2 = effects2.size();
		for (int i = 0; i < f_2; i++) {
			Skill skill = (Skill) effects2.elementAt(i);
			skill.draw();
		}
		if (questList != null) {
			int m = questList.size();
			for (int i = m - 1; i >= 0; i--) {
				Sprite sprite = (Sprite) questList.elementAt(i);
				int x = sprite.getX();
				int y = sprite.getY();
				sprite.tick();
				if (sprite.isLoopFinished()) {
					questList.removeElementAt(i);
				} else {
					sprite.draw(x - camera.getViewX(), y - camera.getViewY(), 2001, null);
					sprite.setPosition(x, y);
				}
			}
		}
		if (flashing) {
			// falling leaves
			if (midLayer == null) {
				midLayer = new short[20][2];
				midSlot = new byte[20];
				midOffset = new short[20];
				midZ = new byte[20][2];
				body = SpriteRenderer.getKSprite("/leaf.sprite", "/leaf.png");
				for (int v2 = 0; v2 < 20; v2++) {
					resetEntity(v2);
				}
			}
			for (int v2 = 0; v2 < 20; v2++) {
				// A fresh clone is used each frame, so the advanced frame is written back to midZ
				// to keep each leaf's animation going.
				Sprite s = SpriteRenderer.cloneKSprite(body);
				s.setSequence(midZ[v2][0]);
				s.setFrame(midZ[v2][1]);
				// A leaf is drawn only while active (offset >= 0) and not over a blocked 10x10
				// area at its map position.
				if (midOffset[v2] >= 0 && !isRectBlocked(midLayer[v2][0] + camera.getViewX(), midLayer[v2][1] + camera.getViewY(), 10, 10)) {
					s.draw(midLayer[v2][0], midLayer[v2][1], 1990, null);
					s.tick();
				}
				midZ[v2][1] = (byte) s.getFrame();
			}
			for (int v2 = 0; v2 < 20; v2++) {
				if (midOffset[v2] >= 0) {
					midLayer[v2][1] += midSlot[v2];
					// Horizontal drift is half the fall speed, in the direction given by
					// lastDirection.
					midLayer[v2][0] += lastDirection * midSlot[v2] / 2;
					midOffset[v2] += midSlot[v2];
					if (midLayer[v2][1] > screenHeight * 3 / 2) {
						// Past 1.5 screen heights a leaf goes inactive. Its offset then counts
						// down from -1 and respawns once it drops below -5, a pause of about five
						// frames.
						midOffset[v2] = -1;
					}
				} else if (--midOffset[v2] < -5) {
					resetEntity(v2);
				}
			}
		}
		if (cameraLocked) {
			int center = MainCanvas.canvasWidth >> 1;
			short bottom = MainCanvas.canvasHeight;
			if (jbtn == null) {
				jbtn = SpriteRenderer.getKSprite("/ui/map_role.sprite", "/ui/map_role.png");
			}
			// Rage sequences up to 5 play once and hold on their last frame. The end of sequence 5
			// switches to 6, which loops on every tick.
			if (Enemy.rageLevel <= 5) {
				jbtn.setSequence(Enemy.rageLevel);
				if (!jbtn.isLastFrame()) {
					jbtn.tick();
				} else if (Enemy.rageLevel == 5) {
					Enemy.rageLevel = 6;
				}
			} else {
				jbtn.setSequence(Enemy.rageLevel);
				jbtn.tick();
			}
			jbtn.draw(center, bottom - 3, 2000, null);

			// displayed bars drain towards the real values
			if (startX > player.hp) {
				startX -= 2;
			} else {
				startX = player.hp;
			}
			if (startY > player.mp) {
				startY -= 2;
			} else {
				startY = player.mp;
			}

			// Bar widths are percentages, so maxHp, maxMp and expNeeded() must be nonzero here.
			SpriteRenderer.queueSpriteFrame(87, center - 17, bottom - 7, 0, 0, startX * 100 / player.maxHp, 6, 40, 0, 2000);
			SpriteRenderer.queueSpriteFrame(86, center - 17, bottom - 7, 0, 0, player.hp * 100 / player.maxHp, 6, 40, 0, 2000);
			SpriteRenderer.queueSpriteFrame(85, center + 17, bottom - 7, 0, 0, startY * 100 / player.maxMp, 6, 36, 0, 2000);
			SpriteRenderer.queueSpriteFrame(88, center + 17, bottom - 7, 0, 0, player.mp * 100 / player.maxMp, 6, 36, 0, 2000);
			Util.drawNumberAligned(0, "" + player.level, center, bottom - 7, SpriteRenderer.getImageWidth(58) / 12, SpriteRenderer.getImageHeight(58), 33, 2000);
			SpriteRenderer.queueRect((byte) 1, 0, bottom - 3, MainCanvas.canvasWidth, 3, true, 20, 472326, 2000);
			SpriteRenderer.queueRect((byte) 1, 0, bottom - 3, player.expPoints * MainCanvas.canvasWidth / player.expNeeded(), 3, true, 20, 65304, 2000);
			if (!DialogBox.active2) {
				drawSlots();
			}
		}
		if (bossAi != null) {
			drawHud((MainCanvas.canvasWidth - 75) / 2, 5, bossAi.enemyName, bossAi.hp, bossAi.maxHp, MainCanvas.charWidth * 5 + 10, 16776960);
			cursor++;
			// The boss bar stays for 21 frames after bossAi is set, or until the boss's HP reaches
			// 0.
			if (cursor > 20 || bossAi.hp <= 0) {
				cursor = 0;
				bossAi = null;
			}
		}
		drawTeleports();
		if (av) {
			if (Util.intersects(ax - camera.getViewX(), ay - camera.getViewY(), 1, 1, 0, 0, MainCanvas.canvasWidth, MainCanvas.canvasHeight)) {
				System.out.println("目标在屏幕内...");
				av = false;
			} else {
				if (arrowSprite == null) {
					arrowSprite = SpriteRenderer.getKSprite("/arrow.sprite", "arrow");
				}
				// Blink cycle: the arrow shows while at > 0. It stays hidden from 0 down to -51,
				// then at resets to 20, giving 20 frames shown and about 51 hidden.
				at--;
				if (at <= 0) {
					if (at < -50) {
						at = 20;
					}
				} else {
					int dir;
					int dx = player.posX - ax;
					int dy = player.posY - ay;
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
					arrowSprite.setSequence(dir);
					arrowSprite.tick();
					switch (dir) {
						case 0:
							arrowSprite.draw(MainCanvas.canvasWidth / 2, 70, 2000, null);
							break;
						case 1:
							arrowSprite.draw(MainCanvas.canvasWidth / 2, MainCanvas.canvasHeight - 70, 2000, null);
							break;
						case 3:
							arrowSprite.draw(MainCanvas.canvasWidth - 70, MainCanvas.canvasHeight / 2, 2000, null);
							break;
						default:
							arrowSprite.draw(70, MainCanvas.canvasHeight / 2, 2000, null);
							break;
					}
				}
			}
		}
		drawSidePanel(MainCanvas.canvasWidth - 1, MainCanvas.canvasHeight * 3 / 4);
		drawAnnotations(player.posX - camera.getViewX(), player.posY - camera.getViewY());
		if (cornerFlash) {
			SpriteRenderer.queueImage(1, 0, 0, 20, 0, 2000);
			SpriteRenderer.queueImage(1, MainCanvas.canvasWidth, 0, 24, 2, 2000);
			SpriteRenderer.queueImage(1, 0, MainCanvas.canvasHeight, 36, 1, 2000);
			SpriteRenderer.queueImage(1, MainCanvas.canvasWidth, MainCanvas.canvasHeight, 40, 3, 2000);
			cornerFlashTicks++;
			if (cornerFlashTicks > 1) {
				cornerFlash = false;
			}
		}
		if (MainCanvas.containsView(MainCanvas.battleView)) {
			for (int i = 0; i < 4; i++) {
				SpriteRenderer.queueImage(135, i % 2 * 120, i / 2 * 160, 20, 0, 1999);
			}
		}
		if (blackScreenSet) {
			if (blackScreen) {
				// The bars close by blackScreenFade per frame up to blackScreenHeight. Only then
				// is input locking taken from countingDown and the waiting script stream marked
				// finished.
				if (blackScreenTimer < blackScreenHeight) {
					blackScreenTimer += blackScreenFade;
				} else {
					inputLocked = countingDown;
					if (coverDataStream != null) {
						coverDataStream.finished = true;
						coverDataStream = null;
					}
				}
			} else if (blackScreenHeight > 1) {
				blackScreenHeight -= blackScreenFade;
				blackScreenTimer -= blackScreenFade;
			} else if (coverDataStream != null) {
				coverDataStream.finished = true;
				coverDataStream = null;
			}
			SpriteRenderer.queueRect((byte) 1, 0, 0, MainCanvas.canvasWidth, blackScreenTimer, true, 20, 0, 2000);
			SpriteRenderer.queueRect((byte) 1, 0, MainCanvas.canvasHeight - blackScreenTimer, MainCanvas.canvasWidth, blackScreenTimer, true, 20, 0, 2000);
		}
		if (screenFlash) {
			// The flash is drawn every other tick. A flashEnd of 0 means it is never turned off
			// here.
			if (tickCount % 2 == 0) {
				SpriteRenderer.queueRect((byte) 1, 0, 0, MainCanvas.canvasWidth, MainCanvas.canvasHeight, true, 20, flashColor, 2000);
			}
			if (flashEnd != 0 && tickCount > flashEnd) {
				screenFlash = false;
				flashEnd = 0;
			}
		}
		drawStatusIcons();
		flushEvents();
	}

	/*
	 * Draws the progress counter of each untagged key item.
	 */
	private static void drawTeleports() {
		int nums = keyItems.size();
		for (int i = 0; i < nums; i++) {
			Scene scene = (Scene) keyItems.elementAt(i);
			// Only untagged items with progress are shown. The text is drawn twice, 1 pixel apart,
			// to give it a shadow.
			if (scene.tag.equals("") && (scene.progress != null)) {
				SpriteRenderer.queueText("" + (scene.progress)[0] +
					"/" + (scene.target[0]), MainCanvas.canvasWidth - 6, 51,
					24, 3551178, 2000);
				SpriteRenderer.queueText("" + (scene.progress)[0] +
					"/" + (scene.target)[0], MainCanvas.canvasWidth - 7, 50,
					24, 16777215, 2000);
			}
		}
	}

	private synchronized void flushEvents() {
		int size = removalQueue.size();
		if (refreshPending || size > 0) {
			if (0 < size) {
				// At most one queued removal is applied per frame, each followed by a refresh.
				activeObjects.removeElement(removalQueue.elementAt(0));
				removalQueue.removeElementAt(0);
			}
			refresh(fullRefresh);
			refreshPending = false;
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
		byte[] a = {2, 3, 2, 1, 0};
		i = 0;
		// Five 1-pixel rows form the health fill. Each row is darkened by a multiple from a[],
		// which shades the bar vertically.
		for (; i < 5; i++) {
			SpriteRenderer.queueRect((byte) 1, x + 1, (height + 5 - 6) - i, ((fullWidth - 1) * health) /
					maxHealth, 1,
				true, 20, color - (rgb * a[i]), 2000);
		}
		SpriteRenderer.queueRoundRect(0, x, 5 + height - 11, fullWidth, 6, 6, 6,
				false, 20, 929853, 2000);
	}

	private static void drawAnnotations(int cx, int cy) {
		if (annotations == null) {
			return;
		}
		int nums = annotations.size();
		for (int i = nums - 1; i >= 0; i--) {
			int dir = ((Integer) annotations.elementAt(i)).intValue();
			switch (dir) {
				case 2:
					if (annSprite == null) {
						annSprite = SpriteRenderer.getKSprite("/ann.sprite", "/ann.png");
					}
					annSprite.setSequence(1);
					annSprite.tick();
					annSprite.draw(cx, cy + 20, 2000, null);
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
					if (annSprite == null) {
						annSprite = SpriteRenderer.getKSprite("/ann.sprite", "/ann.png");
					}
					annSprite.setSequence(0);
					annSprite.tick();
					annSprite.draw(cx, cy + 20, 2000, null);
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
			SpriteRenderer.drawImage(54, slotPositions[i][0], slotPositions[i][1], 20);
			int x = 3 + slotPositions[i][0];
			int y = slotPositions[i][1] + 3;
			switch (slotTypes[i]) {
				case 1:
					if (slotItems[i] != null) {
						slotItems[i].drawIcon(x + 9, y + 18, 2000);
					}
					break;
				case 2:
					if (AbilityTable.abilities[slotIds[i]] != null) {
						Ability ability = AbilityTable.abilities[slotIds[i]];
						short icon = (short) ability.iconIndex;
						// Cooldown is scaled to the 18-pixel icon height, with a factor of 1000 to
						// keep precision in integer math. For example, cooldown 3 of 10 gives 3000
						// / 10 = 300, then 300 * 18 / 1000 = 5 pixels. cooldownMax must be
						// nonzero.
						short cooldownHeight = (short) (ability.cooldown * 1000 / ability.cooldownMax * 18 / 1000);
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
				SpriteRenderer.drawImageRegion(55, slotPositions[i][0] + 24 - 5, slotPositions[i][1] + 13, i * 11, 0, 11, 11, 20);
			} else {
				SpriteRenderer.drawImageRegion(55, slotPositions[i][0] - 6, slotPositions[i][1] + 13, i * 11, 0, 11, 11, 20);
			}
		}
	}
}
