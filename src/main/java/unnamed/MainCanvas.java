/*
 * Runs the game screen: a full-screen canvas whose own thread starts queued music, steps the
 * scripted views, repaints and paces each frame to about frameDelay milliseconds. Views share one
 * static Vector whose index 0 is the top view. run updates only that view, while paint draws every
 * view from the bottom up and then draws the overlays: popup text, the confirm box, the scrolling
 * crawl, the say dialog and the wipe effect. Scripts call onAction by action name; many actions
 * stop the calling script and keep it in a field until handleEvent, a finished effect, a finished
 * crawl or an advanced popup sets it running again. Key presses become bits of FlagSet.flags
 * through the slot table read from /config.ini. Nearly all state is static, so the constructor
 * must run before any static helper that uses views, sayView, buyView or popupPairs.
 */
package unnamed;

import basic.BeginMidlet;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The constructor registers this canvas with the ScriptLoader under the name "main", next to the
 * map, event, note and temp handlers. The event ids that handleEvent dispatches on are the eventId
 * values given to the views built here.
 */
public final class MainCanvas extends Canvas implements Runnable, ActionListener {
   /**
    * Target frame length in milliseconds; run sleeps for what remains of it after a frame's work,
    * and the showMap action sets it back to 80.
    */
   private static short frameDelay = 80;
   /**
    * Both are scratch values for run's frame timing and hold nothing between frames.
    */
   private static long frameElapsed;
   private static long sleepTime;
   public static final Font font;
   /**
    * fontHeight drives line spacing (fontHeight + 1 per line), and charWidth is the width of one
    * fixed character that showSubtitle uses to estimate wrapped lines.
    */
   public static final byte fontHeight;
   public static final byte charWidth;
   private static Thread thread;
   /**
    * Fixed at 240 by 320 in the constructor, whatever the device screen is, and used for all
    * layout here.
    */
   public static short canvasWidth;
   public static short canvasHeight;
   private static MainCanvas instance;
   /**
    * Index 0 is the top view: showViewOnTop inserts there, run updates only that view, and paint
    * walks the vector backwards so that index 0 is drawn last.
    */
   private static Vector views;
   private static DialogScreen logoView;
   private static MainMenuScreen menuView;
   private static DialogBox sayView;
   private static DotWipe effectView;
   public static GameWorld mapView;
   public static PopupPanel buyView;
   private static PauseMenu depotView;
   /**
    * Script registry shared with the other handlers; showMainMenu registers the menu view through
    * it the first time the menu opens.
    */
   private static ScriptLoader viewManager;
   /**
    * Each of these holds a script that onAction stopped while a view is on screen; the matching
    * view event or finished effect sets it running again.
    */
   private static DataStream sayDialog;
   private static DataStream effectDialog;
   private static DataStream logoDialog;
   private static DataStream buyDialog;
   private static ScriptHandler tempView;
   private static LabelStore labelStore;
   /**
    * Option index from the last select panel, stored by handleEvent for event 1301 and read back
    * by the getSelect action.
    */
   private static short selectResult;
   private static Vector wrapLines;
   /**
    * Cached ARGB pixels of image 140; bgPixelsCopy is the fading copy, which starts with every
    * alpha at zero.
    */
   private static int[] bgPixels;
   private static int[] bgPixelsCopy;
   private static boolean painted;
   private static int cursorDelay;
   private static boolean startVisible;
   /**
    * When true, the crawl queues a full-screen rectangle behind its text each frame; the subtitles
    * action sets it from a script argument.
    */
   private static boolean keepBackdrop;
   /**
    * When false, key bits 1 or 19 (flags 2 or 524288) end the crawl early and the skip hint is
    * drawn; setOver sets it true, setStart sets it false.
    */
   private static boolean skipDisabled;
   private static DataStream startDialog;
   private static Sprite startBox;
   private static Vector dialogLines;
   /**
    * Text for each crawl step, indexed by lineIndex; setStart and setOver must supply an entry for
    * every step reached before lastLine.
    */
   private static String[] startLines;
   /**
    * scrollY is the top of the first crawl line and moves up by scrollSpeed each paint; scrollBase
    * and clipHeight give the visible band that the lines are clipped to.
    */
   private short scrollY;
   private short clipHeight;
   private static boolean subtitleOnly;
   private byte scrollSpeed;
   private int subtitleColor;
   private short scrollBase;
   /**
    * lineIndex chooses the layout (0 for full-screen subtitles, 1 or more for the boxed crawl),
    * and lastLine is the sprite sequence at which the boxed crawl ends.
    */
   private byte lineIndex;
   private byte lastLine;
   private static Player player;
   public static String musicPath;
   /**
    * Set to ask run to build a player for musicPath on its next frame; it is cleared once playback
    * starts, when loading fails or when music is stopped.
    */
   private static boolean musicPending;
   /**
    * Zero means music is off: run only builds a player while this is non-zero, and
    * setMusicVolume(0) stops and releases the player.
    */
   public static byte musicVolume;
   private static VolumeControl volumeControl;
   /**
    * Passed to Player.setLoopCount; playMusic always sets -1, which makes the track loop without
    * end.
    */
   private static byte musicLoops;
   public static boolean keyEnabled;
   public static boolean savedMusicFlag;
   /**
    * Set by resetViewList so that paint stops walking the old view list in the frame in which it
    * was replaced.
    */
   private static boolean viewsReset;
   /**
    * When a say dialog names an NPC, speakerNpc keeps its id (0 is the player) so the look sprite
    * can be cleared once the dialog ends.
    */
   private static boolean speakerActive;
   private static short speakerNpc;
   /**
    * Inventory and money that saveProp stashes and revertProp puts back; they stay null at all
    * other times.
    */
   private GameEvent[] savedProps;
   private GameEvent[] savedEquips;
   private GameEvent[] savedBag;
   private int savedMoney;
   private int savedSecondaryMoney;
   private int savedMinMoney;
   private int savedSecondaryMinMoney;
   /**
    * Script stopped by a toCue action; advanceDialog sets it running again.
    */
   private static DataStream toCueDialog;
   private static SpriteFrame panelFrame;
   /**
    * Flat list of pairs: entry k has its text at index 2k and its estimated pixel height, stored
    * as a String, at index 2k + 1.
    */
   public static Vector popupPairs;
   private static byte popupIndex;
   public static boolean popupVisible;
   private static short popupWidth;
   private static short popupY;
   private static short popupX;
   private int popupTextColor;
   /**
    * lastTickTime marks the last popup advance; autoTickInterval (0 means off) advances the popup
    * on its own, and tickInterval is the shortest gap in milliseconds before a key may advance it,
    * which run also uses as a frame countdown while paused.
    */
   private static long lastTickTime;
   private static int autoTickInterval;
   private static int tickInterval;
   public static boolean confirmVisible;
   public static boolean gameMusicMuted;
   /**
    * Text and measured height of the confirm box that drawConfirm shows while confirmVisible is
    * set.
    */
   private static String confirmText;
   private static short confirmHeight;
   /**
    * Key-repeat window: keyFrame counts frames since the last press, and once it reaches
    * keyFrameLimit lastKey is forgotten, so repeatKey is true only when the same key comes again
    * within that many frames.
    */
   private static int lastKey;
   private static int keyFrame;
   private static int keyFrameLimit;
   public static boolean repeatKey;

   /**
    * Order matters here: loadConfig fills the key slots first, the handlers and views must exist
    * and instance must be set before begin.s runs its main method, because the script's actions
    * reach them through onAction.
    */
   public MainCanvas() {
      this.scrollSpeed = 2;
      this.subtitleColor = 16777215;
      this.popupTextColor = 16777215;
      this.setFullScreenMode(true);
      // The layout size is fixed before any view is built, since each view takes it as its own
      // size.
      canvasWidth = 240;
      canvasHeight = 320;
      loadConfig();
      viewManager = ScriptLoader.getInstance();
      viewManager.registerHandler(this, "main");
      tempView = new ScriptHandler();
      viewManager.registerHandler(tempView, "temp");
      mapView = new GameWorld(canvasWidth, canvasHeight);
      viewManager.registerHandler(mapView, "map");
      mapView.eventId = 1201;
      mapView.screen = this;
      labelStore = new LabelStore();
      viewManager.registerHandler(labelStore, "event");
      buyView = new PopupPanel(canvasWidth, canvasHeight, this);
      depotView = new PauseMenu(canvasWidth, canvasHeight, this);
      buyView.setSize(176, 208);
      depotView.layout(176, 220);
      buyView.eventId = 1701;
      buyView.screen = this;
      viewManager.registerHandler(buyView, "note");
      sayView = new DialogBox(canvasWidth, canvasHeight);
      sayView.eventId = 1301;
      sayView.screen = this;
      views = new Vector();
      instance = this;
      initPanelFrame();
      // The startup script runs synchronously in the constructor, before startThread starts the
      // frame loop.
      DataStream beginScript = SpriteRenderer.loadScript("/gamess/begin.s", this);
      beginScript.callMethodByName("main");
      GameWorld.loadGame();
      PopupPanel.initialize();
   }

   /**
    * Reads the key slot table and feature switches from /config.ini.
    */
   private static void loadConfig() {
      Config config = SpriteRenderer.getConfig("/config.ini");
      // Key "0" gives the slot count (default 20), and 0 is taken as 20; the loop below also reads
      // key "0" for slot 0, so slot 0 holds that same count, and the key handlers never test index
      // 0.
      int slotCount = config.getInt("0", 20);
      FlagSet.slots = new int[slotCount == 0?20:slotCount];

      for(int i = FlagSet.slots.length - 1; i > -1; --i) {
         // Slot i is read from the key named by its index ("1", "2", …) and defaults to 0.
         FlagSet.slots[i] = config.getInt(String.valueOf(new StringBuffer().append("").append(i)), 0);
      }

      // Each switch is on unless its config value is something other than 1; the debug switch is
      // always on.
      Util.sayEnabled = config.getInt("isSay", 1) == 1;
      Util.deathEnabled = config.getInt("isDead", 1) == 1;
      Util.mpCostEnabled = config.getInt("isMinus", 1) == 1;
      Util.debugEnabled = true;
   }

   /**
    * Loads the shared panel frame used by the popup, the confirm box and the depot view.
    */
   private static void initPanelFrame() {
      panelFrame = new SpriteFrame();
      panelFrame.load("/ui/k3.ini");
      panelFrame.groundType = 3;

      // Fills Util.digitImages indices 0 to 9 with image ids: 58, 59 and 60 for the first three
      // and fixed ids for the rest.
      for(int i = 0; i < 3; ++i) {
         Util.digitImages[i] = i + 58;
      }

      Util.digitImages[3] = 150;
      Util.digitImages[4] = 151;
      Util.digitImages[5] = 123;
      Util.digitImages[6] = 122;
      Util.digitImages[7] = 128;
      Util.digitImages[8] = 126;
      Util.digitImages[9] = 127;
   }

   public static MainCanvas getInstance() {
      return instance;
   }

   /**
    * thread is static and never cleared, so only the first call starts a frame loop and later
    * calls do nothing.
    */
   public final void startThread() {
      if(thread == null) {
         thread = new Thread(this);
         thread.start();
      }

   }

   public static void showMessage(String text) {
      // Wraps text into the shared wrapLines vector, using the canvas width as both width
      // arguments.
      Util.wrapText(text, font, canvasWidth, canvasWidth, wrapLines);
   }

   /**
    * Draws one frame: black background, views bottom to top, popup, confirm box, crawl, then
    * whatever SpriteRenderer queued, then the say dialog, the wipe effect and the pause cover.
    */
   protected final void paint(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, canvasWidth, canvasHeight);
      graphics.setFont(font);

      for(int i = views.size() - 1; i >= 0; --i) {
         Component view = (Component)views.elementAt(i);
         if(view.visible) {
            view.renderState(graphics);
         }

         // A view's render can call resetViewList; the loop index then refers to the old list, so
         // the walk stops and the flag is consumed.
         if(viewsReset) {
            viewsReset = false;
            break;
         }
      }

      // The popup box height comes from the height string stored next to the current entry, plus
      // 10 pixels of padding; with no panel frame a black one-line box is drawn.
      if(popupVisible && popupPairs.size() > 0) {
         if(panelFrame != null) {
            int textHeight = Integer.parseInt((String)popupPairs.elementAt((popupIndex << 1) + 1));
            panelFrame.drawFrame(popupX, popupY, popupWidth, textHeight + 10, 2000);
         } else {
            graphics.setColor(0);
            graphics.fillRect(popupX, popupY, popupWidth, fontHeight + 10);
         }

         // Entry text sits at the even index popupIndex * 2, centred on the canvas, 5 pixels below
         // the box top and wrapped at 170 pixels.
         Util.drawText((String)popupPairs.elementAt(popupIndex << 1), canvasWidth / 2, popupY + 5, 170, 17, this.popupTextColor);
      }

      drawConfirm();
      if(startVisible) {
         boolean finished = false;
         // A skip ends the crawl only while skipping is allowed; the || tests flag 524288 only
         // when flag 2 was not set.
         if(!skipDisabled && (FlagSet.testAndClear(2) || FlagSet.testAndClear(524288))) {
            finished = true;
         }

         // The crawl moves up by scrollSpeed pixels on every paint, so its speed depends on the
         // frame rate.
         this.scrollY = (short)(this.scrollY - this.scrollSpeed);
         int lineCount = dialogLines.size();
         // The step ends once the bottom of the text block is above scrollBase + fontHeight. For
         // example, with fontHeight 12, three lines and scrollBase 20, that happens once scrollY
         // drops below -4.
         if(this.scrollY + lineCount * fontHeight < this.scrollBase + fontHeight) {
            if(subtitleOnly) {
               finished = true;
            } else {
               // In the boxed crawl a finished text step either ends the crawl, once the sprite
               // has reached lastLine, or hands over to the box animation.
               if(startBox.getSequence() == this.lastLine) {
                  finished = true;
               } else {
                  // Moving scrollBase to -1000 keeps the end test above false while the box
                  // animation plays, so lineIndex moves on only once per step.
                  this.scrollBase = -1000;
                  ++this.lineIndex;
                  if(this.lineIndex != 1) {
                     startBox.setSequence(startBox.getSequence() + 1);
                  } else {
                     // The lineIndex 1 case is reached only when lineIndex was 0 without
                     // subtitleOnly; it loads the text straight away instead of playing a box
                     // animation.
                     this.setDialogLines(this.lineIndex, startLines[this.lineIndex]);
                  }
               }
            }
         }

         if(finished) {
            // The waiting script is resumed before resetDialogs clears startDialog, since
            // resetDialogs alone does not resume it.
            if(startDialog != null) {
               startDialog.running = true;
               startDialog = null;
            }

            resetDialogs();
         } else {
            if(keepBackdrop) {
               // The backdrop rectangle is queued with 2000 as its last argument, below the 2001
               // used for the crawl's box and white text.
               SpriteRenderer.queueRect((byte)1, 0, 0, canvasWidth, canvasHeight, true, 20, 0, 2000);
            }

            if(this.lineIndex > 0 && startBox != null) {
               // The box panel is centred horizontally and covers the 95 pixels above the canvas
               // middle.
               SpriteRenderer.queueRect((byte)1, canvasWidth / 2, canvasHeight / 2 - 95, 160, 95, true, 17, 14007390, 2001);
               startBox.tick();
               startBox.draw(canvasWidth / 2, canvasHeight / 2 + 15, 2001, null);
               // Odd sequences are transition animations: once one plays its last frame, the
               // sprite moves to the next even sequence and the text for the current step is
               // loaded.
               if(startBox.getSequence() % 2 == 1 && startBox.isLastFrame()) {
                  startBox.setSequence(startBox.getSequence() + 1);
                  this.setDialogLines(this.lineIndex, startLines[this.lineIndex]);
               }
            }

            int size = dialogLines.size();
            // White lines start to fade when they come within three line heights of the band's
            // top.
            int fadeLimit = this.scrollBase + (fontHeight + 1) * 3;

            for(int i = size - 1; i >= 0; --i) {
               String line = (String)dialogLines.elementAt(i);
               int y = this.scrollY + (fontHeight + 1) * i;
               if(this.subtitleColor == 16777215) {
                  int color;
                  // white lines darken as they scroll near the top edge
                  if(y <= fadeLimit) {
                     color = this.subtitleColor - 1118481 * Math.min((fadeLimit - y) / 3, 15);
                  } else {
                     color = this.subtitleColor;
                  }

                  SpriteRenderer.queueClippedText(line, canvasWidth / 2, y, 0, this.scrollBase, canvasWidth, this.clipHeight, 17, color, 2001);
               } else {
                  // Lines in any other colour are drawn unfaded, with 1999 as the last argument.
                  SpriteRenderer.queueClippedText(line, canvasWidth / 2, y, 0, this.scrollBase, canvasWidth, this.clipHeight, 17, this.subtitleColor, 1999);
               }
            }

            if(!skipDisabled) {
               // Skip hint at the bottom-right corner, shown only while a key can skip.
               SpriteRenderer.queueText("0\u952e\u8df3\u8fc7", canvasWidth - 2, canvasHeight - 2, 40, 16777215, 2001);
            }
         }
      }

      // Everything queued this frame, by the views and by the code above, is drawn here in one
      // pass, so it lands above the views.
      SpriteRenderer.renderQueue(graphics);
      painted = false;
      // The say dialog is drawn after the queue, so it covers the views, popups and crawl.
      if(DialogBox.showing) {
         sayView.renderState(graphics);
      }

      // The wipe moves on only while it is not paused and the map's state is 1; the script that
      // started it is resumed once, when DotWipe reports it finished.
      if(effectView != null && !DotWipe.paused && mapView.state == 1) {
         effectView.update();
         effectView.paint(graphics);
         if(DotWipe.finished) {
            if(effectDialog != null) {
               effectDialog.running = true;
               effectDialog = null;
               resumeGameMusic();
            }

            // The effect object is dropped only after a finished wipe in its shrinking phase;
            // otherwise toEffect reuses it.
            if(effectView.shrinking) {
               effectView = null;
            }
         }
      }

      // While the game is paused, a black cover with a centred fixed label hides the whole frame;
      // half of fontHeight is taken off so that the top-anchored text sits on the vertical centre.
      if(BeginMidlet.paused) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, canvasWidth, canvasHeight);
         graphics.setColor(-1);
         graphics.drawString("\u6682\u505c", canvasWidth / 2, canvasHeight / 2 - fontHeight / 2, 17);
      }

   }

   /**
    * Makes the next drawFadeBackground or drawBackground call read image 140 again and rebuild its
    * pixel arrays.
    */
   public static void clearBackgroundCache() {
      bgPixels = null;
      bgPixelsCopy = null;
   }

   // Fades image 140 in step by step; returns true while any pixel is still fading.
   public static boolean drawFadeBackground(Graphics graphics, int mode, int x, int y, int width, int height) {
      // bgPixels is shared with drawBackground, which fills it with a fixed alpha instead; this
      // method builds bgPixelsCopy only when it builds bgPixels itself.
      if(bgPixels == null) {
         int imageId = 140;
         if(bgPixels == null) {
            Image image = SpriteRenderer.getImageAt(imageId);
            int imageWidth = image.getWidth();
            int imageHeight = image.getHeight();
            bgPixels = new int[imageWidth * imageHeight];
            image.getRGB(bgPixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
            bgPixelsCopy = new int[bgPixels.length];
            System.arraycopy(bgPixels, 0, bgPixelsCopy, 0, bgPixels.length);

            for(int i = 0; i < bgPixels.length; ++i) {
               // Zeroing the alpha bytes makes the copy start fully transparent while its colours
               // stay.
               bgPixelsCopy[i] &= 16777215;
            }
         }
      }

      boolean changed = false;
      int drawWidth = SpriteRenderer.getImageWidth(140);
      int drawHeight = SpriteRenderer.getImageHeight(140);

      // Each call raises every pixel's alpha by 15 until it reaches the image's own alpha: an
      // opaque pixel goes 0, 15, …, 255 over 17 calls, while a pixel with alpha 100 stops at 105,
      // the first step that is not below it.
      for(int i = 0; i < bgPixels.length; ++i) {
         int alpha = (bgPixelsCopy[i] & -16777216) >>> 24;
         int targetAlpha = (bgPixels[i] & -16777216) >>> 24;
         if(alpha < targetAlpha) {
            bgPixelsCopy[i] = (alpha + 15) << 24 | bgPixelsCopy[i] & 16777215;
            changed = true;
         }
      }

      if(bgPixelsCopy != null) {
         // The copy is drawn with alpha processing, with its left edge at x and its top at row 0.
         graphics.drawRGB(bgPixelsCopy, 0, drawWidth, x, 0, drawWidth, drawHeight, true);
      }

      return changed;
   }

   /**
    * Draws image 140 at column x and row 0 with every pixel's alpha forced to 90 out of 255, so
    * the image is partly see-through.
    */
   public static void drawBackground(Graphics graphics, int mode, int x, int y, int width) {
      int drawWidth = SpriteRenderer.getImageWidth(140);
      int drawHeight = SpriteRenderer.getImageHeight(140);
      if(bgPixels == null) {
         Image image = SpriteRenderer.getImageAt(140);
         bgPixels = new int[drawWidth * drawHeight];
         image.getRGB(bgPixels, 0, drawWidth, 0, 0, drawWidth, drawHeight);

         for(int i = 0; i < bgPixels.length; ++i) {
            bgPixels[i] = 90 << 24 | bgPixels[i] & 16777215;
         }
      }

      if(bgPixels != null) {
         graphics.drawRGB(bgPixels, 0, drawWidth, x, 0, drawWidth, drawHeight, true);
      }

   }

   /**
    * Hides the crawl and drops its sprite and lines without resuming startDialog; callers that
    * need the script resumed set it running first.
    */
   public static void resetDialogs() {
      startDialog = null;
      startVisible = false;
      subtitleOnly = false;
      startBox = null;
      if(dialogLines != null) {
         dialogLines.removeAllElements();
      }

   }

   /**
    * Index 0 is the full-screen subtitle layout: on a 320-pixel canvas the band runs from y 20
    * with height 280. Any other index uses the lower band from y 190 with height 110. Both start
    * the text at y 300, so it scrolls up into the band.
    */
   private void setDialogLines(int index, String text) {
      if(index == 0) {
         this.scrollBase = 20;
         this.scrollY = (short)(canvasHeight - 20);
         this.clipHeight = (short)(canvasHeight - 40);
      } else {
         this.scrollBase = (short)(canvasHeight / 2 + 30);
         this.scrollY = (short)(canvasHeight - 20);
         this.clipHeight = (short)(canvasHeight / 2 - 50);
      }

      dialogLines = new Vector();
      // A fresh Vector is used, so the old lines stay with anyone still holding the previous one.
      Util.splitLines(text, canvasWidth, dialogLines);
   }

   /**
    * Only records the track; run builds and starts the new player on its next frame. A null or
    * empty path leaves the current music playing untouched.
    */
   public static void playMusic(String path, int option) {
      if(path != null && !path.equals("")) {
         if(player != null) {
            try {
               // Stop and deallocate come before close.
               if(player.getState() == Player.STARTED) {
                  player.stop();
               }

               if(player.getState() == Player.PREFETCHED) {
                  player.deallocate();
               }

               player.close();
               player = null;
            } catch (MediaException e) {
               e.printStackTrace();
            }
         }

         musicPath = path;
         // Every track asks for endless looping.
         musicLoops = -1;
         musicPending = true;
      }
   }

   /**
    * Restarts a stopped but still open player; any failure is ignored, so a missing player just
    * means silence.
    */
   private static void resumeMusic() {
      try {
         if(player != null) {
            player.start();
         }
      } catch (Exception e) {
         ;
      }

   }

   public static void setMusicVolume(int volume) {
      // With a live player the level changes at once; with none yet, musicPending makes run start
      // musicPath at the new volume.
      if(volume != 0) {
         musicVolume = (byte)volume;
         if(volumeControl != null) {
            volumeControl.setLevel(volume);
         } else {
            musicPending = true;
         }
      } else {
         stopMusic(true);
      }

   }

   /**
    * With release the player is stopped, freed and closed, and both it and its volume control are
    * cleared; without it the player is only stopped and can be restarted by resumeMusic. Either
    * way a track waiting in musicPending is dropped.
    */
   public static void stopMusic(boolean release) {
      try {
         if(player != null) {
            if(release) {
               if(player.getState() == Player.STARTED) {
                  player.stop();
               }

               if(player.getState() == Player.PREFETCHED) {
                  player.deallocate();
               }

               player.close();
               player = null;
               volumeControl = null;
            } else {
               player.stop();
            }
         }
      } catch (Exception e) {
         ;
      }

      musicPending = false;
   }

   /**
    * The frame loop: start queued music, update the game or count down the pause, repaint, age the
    * key-repeat window, sleep for what is left of frameDelay, then handle exit requests.
    */
   public final void run() {
      while(true) {
         long frameStart = System.currentTimeMillis();

         try {
            if(musicPending && musicVolume != 0) {
               // The player is built on this thread from a class-path resource and taken through
               // realize and prefetch before it starts, then set to the stored volume.
               InputStream stream = this.getClass().getResourceAsStream(musicPath);
               player = Manager.createPlayer(stream, "audio/midi");
               if(player.getState() == Player.UNREALIZED) {
                  player.realize();
               }

               if(player.getState() == Player.REALIZED) {
                  player.prefetch();
               }

               player.setLoopCount(musicLoops);
               player.start();
               volumeControl = (VolumeControl)player.getControl("VolumeControl");
               volumeControl.setLevel(musicVolume);
               musicPending = false;
            }
         } catch (MediaException e) {
            // A music file that cannot be played is not tried again every frame.
            musicPending = false;
         } catch (IOException e) {
            musicPending = false;
         }

         // While paused, tickInterval counts frames down; pauseGame sets it to 5, so from the
         // sixth paused frame on, any key bit resumes play.
         if(BeginMidlet.paused) {
            --tickInterval;
            if(tickInterval < 0 && FlagSet.hasAnyFlag()) {
               BeginMidlet.paused = false;
               resumeMusic();
               // advanceDialog closes the single-entry pause popup, and clearing the flags keeps
               // that key press from reaching the game.
               advanceDialog();
               FlagSet.flags = 0;
            }
         } else {
            ScriptLoader.runStates();
            // Views run only once any wipe has finished. An active view in state 1 gets onStart
            // and then falls through to the update check, but only the top view (index 0) is
            // updated, and only while it is enabled and no say dialog shows.
            if(DotWipe.finished) {
               for(int i = views.size() - 1; i >= 0; --i) {
                  Component view = (Component)views.elementAt(i);
                  if(view.active) {
                     switch (view.state) {
                     case 1:
                        view.onStart();
                     default:
                        if(i == 0 && view.enabled && !DialogBox.showing) {
                           view.onUpdate();
                        }
                     }
                  } else if(i == 0 && view.enabled && !DialogBox.showing) {
                     view.onUpdate();
                  }
               }
            }

            if(popupVisible) {
               updateAutoTick();
            }

            // A showing say dialog runs its own start and update every frame, and the check above
            // keeps the top view from updating meanwhile.
            if(DialogBox.showing) {
               sayView.onStart();
               sayView.onUpdate();
            }
         }

         this.repaint();
         // keyPressed resets keyFrame; after keyFrameLimit frames with no press (5 frames, about
         // 400 ms at 80 ms each) the last key is forgotten.
         ++keyFrame;
         if(keyFrame >= keyFrameLimit) {
            lastKey = 0;
            keyFrame = 0;
         }

         frameElapsed = System.currentTimeMillis() - frameStart;
         if(frameElapsed < (long)frameDelay) {
            try {
               // Two milliseconds are kept back as margin: a frame whose work took 30 ms with
               // frameDelay 80 sleeps 48 ms.
               sleepTime = (long)frameDelay - frameElapsed - 2L;
               if(sleepTime < 0L) {
                  sleepTime = 0L;
               }

               Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
               e.printStackTrace();
            }
         }

         // Pending midlet actions run after the frame's sleep. Exit always stops and releases
         // music before destroy, and the loop ends with the destroyed MIDlet.
         if(BeginMidlet.urlPending) {
            if(BeginMidlet.exitRequested) {
               Thread.yield();
            }

            BeginMidlet.getInstance().launchUrl();
            if(BeginMidlet.exitRequested) {
               stopMusic(true);
               BeginMidlet.destroy();
               return;
            }
         } else if(BeginMidlet.exitRequested) {
            stopMusic(true);
            Thread.yield();
            BeginMidlet.destroy();
            return;
         }
      }
   }

   /**
    * Ignored while keyEnabled is false; otherwise a press replaces every flag bit with just the
    * bit of the matched slot.
    */
   public final void keyPressed(int keyCode) {
      if(keyEnabled) {
         repeatKey = false;
         keyFrame = 0;
         if(keyCode == lastKey) {
            repeatKey = true;
         }

         lastKey = keyCode;
         FlagSet.flags = 0;
         FlagSet.flags &= ~1;

         // Slots are searched from the highest index down and the first match wins. Slot i sets
         // bit i % 20, so slot 3 sets 8, while slot 21 sets 2, the same bit as slot 1; slot 0 is
         // never tested.
         for(int i = FlagSet.slots.length - 1; i > 0; --i) {
            if(FlagSet.slots[i] == keyCode) {
               FlagSet.flags |= 1 << i % 20;
               break;
            }
         }

      }
   }

   /**
    * A release sets bit 0 and clears the bit of the first slot that matches, searched in the same
    * order as keyPressed.
    */
   public final void keyReleased(int keyCode) {
      if(keyEnabled) {
         FlagSet.flags |= 1;

         for(int i = FlagSet.slots.length - 1; i > 0; --i) {
            if(FlagSet.slots[i] == keyCode) {
               FlagSet.flags &= ~(1 << i % 20);
               break;
            }
         }

      }
   }

   /**
    * Advances the popup in two ways: by time alone when autoTickInterval is non-zero, and by key
    * bits 6 or 17 (mask 131136) once tickInterval ms have passed since the last advance. Each
    * advance restarts the timer.
    */
   public static void updateAutoTick() {
      if(autoTickInterval != 0 && System.currentTimeMillis() - lastTickTime >= (long)autoTickInterval) {
         lastTickTime = System.currentTimeMillis();
         advanceDialog();
      }

      if(System.currentTimeMillis() - lastTickTime >= (long)tickInterval && FlagSet.testAndClear(131136)) {
         lastTickTime = System.currentTimeMillis();
         advanceDialog();
      }

   }

   public static void removeView(Component view) {
      views.removeElement(view);
   }

   /**
    * Moving an existing view instead of adding it again keeps each view in the list at most once.
    */
   public static void showViewOnTop(Component view) {
      if(views.contains(view)) {
         views.removeElement(view);
      }

      views.insertElementAt(view, 0);
   }

   public static boolean containsView(Component view) {
      return views.contains(view);
   }

   /**
    * Opens the buy panel in mode 1 on top and mutes game sound until handleEvent gets event 1701.
    */
   public static void showBuyMenu() {
      buyView.open();
      PopupPanel.mode = 1;
      pauseGameMusic();
      showViewOnTop(buyView);
   }

   /**
    * Replaces the list instead of clearing it, and raises viewsReset so that a paint already
    * walking the old list stops.
    */
   public static void resetViewList() {
      views = new Vector();
      viewsReset = true;
   }

   /**
    * Builds a select panel from comma-separated options: its width is the widest option plus 16
    * and each row is at least 20 pixels. The panel is centred vertically by rowHeight times the
    * option count; with 3 rows of 20 on a 320 canvas the top is at 130.
    */
   private static void showSelectMenu(String text) {
      DialogBox.initSelectPanel();
      String[] options = Util.split(text, ',');
      sayView.setPanelSize(Util.maxStringWidth(options) + 16, Math.max(20, fontHeight + 2));
      sayView.setPanelPosition((canvasWidth - sayView.panelWidth) / 2, (canvasHeight - sayView.rowHeight * options.length) / 2);
      DialogBox.showOptions(options);
      DialogBox.padding = 8;
      DialogBox.mode = 2;
   }

   /**
    * An npcId of -1 means no speaker; any other id shows the emote given by look and is remembered
    * so that handleEvent can clear the look sprite later.
    */
   private static void showSayDialog(String text, int npcId, int look, boolean top) {
      if(npcId != -1) {
         speakerActive = true;
         GameWorld.showEmote(speakerNpc = (short)npcId, look);
      } else {
         speakerActive = false;
      }

      DialogBox.loadBubblePanel();
      if(DialogBox.portrait == null) {
         DialogBox.portrait = SpriteRenderer.getKSprite("/ui/next.sprite", "/ui/next.png");
      }

      int boxY;
      if(top) {
         boxY = 5;
      } else {
         // The bottom box is three lines plus 16 pixels tall with a 5-pixel margin: with
         // lineHeight 14 it starts at y 257 and ends at 315.
         boxY = canvasHeight - DialogBox.lineHeight * 3 - 5 - 16;
      }

      sayView.setBounds(4, boxY, canvasWidth - 8, DialogBox.lineHeight * 3 + 16, 3);
      sayView.setText(text);
      DialogBox.padding = 8;
      DialogBox.mode = 1;
      GameWorld.resetPlayerAnim();
      pauseGameMusic();
   }

   /**
    * Unloads the world, builds and registers the menu view the first time only (toMenu clears it
    * to force a rebuild), starts the menu track and leaves the menu as the only view.
    */
   public final void showMainMenu() {
      GameWorld.unload();
      if(menuView == null) {
         menuView = new MainMenuScreen(canvasWidth, canvasHeight);
         menuView.eventId = 1101;
         menuView.screen = this;
         viewManager.registerHandler(menuView, "menu");
      }

      if(menuView.script == null) {
         Util.clearScreens();
      } else {
         Util.setScreen(menuView.script);
      }

      playMusic("/music/menu.mid", -1);
      menuView.enter();
      resetViewList();
      showViewOnTop(menuView);
   }

   /**
    * Called when a view finishes; eventId tells which view, and result and selection are that
    * view's outcome.
    */
   public final void handleEvent(int eventId, int result, int selection) {
      if(eventId == 1001) {
         // 1001 resumes the logo script but keeps it, so that 1002 can resume it again and then
         // free the logo images.
         if(logoDialog != null) {
            logoDialog.running = true;
         }

      } else if(eventId == 1002) {
         if(logoDialog != null) {
            logoDialog.running = true;
            logoDialog = null;
         }

         removeView(logoView);
         DialogScreen.image = null;
         DialogScreen.animation = null;
         System.gc();
         logoView = null;
      } else if(eventId == 1101) {
         // 1101 refreshes the buy panel and removes the menu only for result 0.
         buyView.refresh();
         if(result == 0) {
            removeView(menuView);
         }

      } else if(eventId == 1301) {
         if(sayDialog != null) {
            sayDialog.running = true;
         }

         // Result 1 clears the speaker's look sprite, where 0 is the player and other ids are
         // looked up among the NPCs; any other result stores selection for getSelect.
         if(result == 1) {
            if(speakerActive) {
               if(speakerNpc == 0) {
                  GameWorld.player.setLookSprite(null);
               } else {
                  Npc npc = (Npc)GameWorld.findById(speakerNpc, GameWorld.npcList);
                  if(npc != null) {
                     npc.setLookSprite(null);
                  }
               }

               speakerActive = false;
            }
         } else {
            selectResult = (short)selection;
         }

         resumeGameMusic();
         DialogBox.reset();
      } else if(eventId == 1501) {
         if(effectDialog != null) {
            effectDialog.running = true;
         }

      } else if(eventId == 1701) {
         // 1701 closes the buy panel; result 1 returns to the main menu, and result 16 resumes a
         // script that was waiting on the shop.
         removeView(buyView);
         buyView.close();
         if(result == 1) {
            this.showMainMenu();
         } else if(result == 16 && buyDialog != null) {
            buyDialog.running = true;
            buyDialog = null;
         }

         resumeGameMusic();
      } else if(eventId == 2010) {
         // 2010 closes the depot view and drops its overlay; result 1 returns to the main menu.
         removeView(depotView);
         depotView.overlay = null;
         if(result == 1) {
            this.showMainMenu();
         }

         resumeGameMusic();
      }
   }

   /**
    * Runs one script action by name: actions that pop arguments take them off the script in the
    * order shown, and actions that return a value set it on the script with setResultInt or
    * setResultBool. Unknown names, and "print", do nothing.
    */
   public final void onAction(DataStream script, String action) {
      if(!action.equals("print")) {
         if(action.equals("say")) {
            // With say turned off in the config the action returns before the script is stopped,
            // so the script just carries on.
            if(!Util.sayEnabled) {
               return;
            }

            // The script waits here until handleEvent receives event 1301.
            sayDialog = script;
            script.running = false;
            int look = script.popInt();
            int npcId = script.popInt();
            String text = script.popString();
            showSayDialog(text, npcId, look, false);
         } else if(action.equals("sayUp")) {
            if(!Util.sayEnabled) {
               return;
            }

            sayDialog = script;
            script.running = false;
            int look = script.popInt();
            int npcId = script.popInt();
            String text = script.popString();
            showSayDialog(text, npcId, look, true);
         } else if(action.equals("sayHavePerson")) {
            // Sets DialogBox.parseSpeakers from the popped flag; the say action does not touch it.
            DialogBox.parseSpeakers = script.popBoolean();
         } else if(action.equals("return")) {
            if(mapView != null) {
               GameWorld.closeMapState();
            }
         } else if(action.equals("showMap")) {
            mapView.frame = 10;
            showViewOnTop(mapView);
            frameDelay = 80;
         } else if(action.equals("toSelect")) {
            sayDialog = script;
            script.running = false;
            String options = script.popString();
            showSelectMenu(options);
            pauseGameMusic();
         } else if(action.equals("toSelectSay")) {
            sayDialog = script;
            script.running = false;
            String options = script.popString();
            String text = script.popString();
            showSelectMenu(options);
            showSayDialog(text, -1, 0, false);
            DialogBox.mode = 3;
         } else if(action.equals("getSelect")) {
            script.setResultInt(selectResult);
         } else if(action.equals("toEffect")) {
            effectDialog = script;
            script.running = false;
            int effectType = script.popInt();
            if(effectView == null) {
               effectView = new DotWipe();
            }

            // A single wipe object is reused across calls, and each call restarts it with the
            // popped type and 8000.
            effectView.start(effectType, 8000);
            pauseGameMusic();
         } else if(action.equals("clearScript")) {
            Util.setScreen(script);
         } else if(action.equals("initGame")) {
            mapView.initActor();
            GameWorld.loadGame();
            GameEvent.resetInventory();
            Enemy.rageLevel = 0;
            GameWorld.slotKinds = new byte[4];
            GameWorld.slotIds = new byte[4];
            PopupPanel.templates = null;
            PopupPanel.clearData();
            GameWorld.missions.removeAllElements();
            GameWorld.onlyMissionIds.removeAllElements();
            GameWorld.frameCounter = 0;
            LabelStore.reset();
         } else if(action.equals("addSpriteLogo")) {
            // logoView is only created by toLogo, so toLogo has to run before any of the logo
            // actions that write to it.
            logoView.eventId = script.popInt();
            String imagePath = script.popString();
            String spritePath = script.popString();
            Sprite sprite = SpriteRenderer.getKSprite(spritePath, imagePath);
            DialogScreen.animation = sprite;
            DialogScreen.imageX = (short)(canvasWidth / 2);
            DialogScreen.imageY = (short)(canvasHeight / 2);
            // A sprite that failed to load (null) has no frames to count and sets mode 0 instead.
            if(sprite != null) {
               // endFrame is the index of the last frame of the logo sprite.
               DialogScreen.endFrame = (byte)(DialogScreen.animation.getFrameCount() - 1);
            }

            DialogScreen.mode = 2;
            if(sprite == null) {
               DialogScreen.mode = 0;
            }

            script.running = false;
            logoDialog = script;
         } else if(action.equals("addImageLogo")) {
            logoView.eventId = script.popInt();
            int duration = script.popInt();
            String imagePath = script.popString();
            Image image = SpriteRenderer.getImage(imagePath);
            DialogScreen.mode = 1;
            DialogScreen.image = image;
            DialogScreen.imageX = (short)(canvasWidth / 2);
            DialogScreen.imageY = (short)(canvasHeight / 2);
            DialogScreen.timer = (short)duration;
            if(image == null) {
               DialogScreen.mode = 0;
            }

            script.running = false;
            logoDialog = script;
         } else if(action.equals("addMusicLogo")) {
            logoView.eventId = script.popInt();
            DialogScreen.mode = 3;
            script.running = false;
            logoDialog = script;
         } else if(action.equals("setLogoBgColor")) {
            int blue = script.popInt();
            int green = script.popInt();
            int red = script.popInt();
            logoView.bgRed = (short)red;
            logoView.bgGreen = (short)green;
            logoView.bgBlue = (short)blue;
         } else if(action.equals("toLogo")) {
            logoDialog = script;
            if(logoView == null) {
               logoView = new DialogScreen(canvasWidth, canvasHeight);
               logoView.eventId = 1001;
               logoView.screen = this;
            }

            showViewOnTop(logoView);
         } else if(action.equals("toMenu")) {
            menuView = null;
            MainMenuScreen.scriptPath = script.popString();
            this.showMainMenu();
         } else if(action.equals("loadMusic")) {
            playMusic(script.popString(), -1);
         } else if(action.equals("gameExit")) {
            BeginMidlet.requestExit();
         } else if(action.equals("toCue")) {
            // Unless keepRunning is set, the script waits until advanceDialog moves the popup on.
            boolean keepRunning = script.popBoolean();
            int keyDelay = script.popInt();
            int autoDelay = script.popInt();
            String text = script.popString();
            showSubtitle(text, autoDelay, keyDelay);
            if(!keepRunning) {
               script.running = false;
               toCueDialog = script;
            }
         } else if(action.equals("gainProp")) {
            // Adds the item count times and returns how many adds succeeded; each failed add is
            // reported through PopupPanel.onBagFull.
            int count = script.popInt();
            int amount = script.popInt();
            int itemId = script.popInt();
            int itemType = script.popInt();
            GameEvent item = GameEvent.create(itemType, itemId, amount);
            int gained = 0;

            for(int i = 0; i < count; ++i) {
               if(GameEvent.addToBag(item)) {
                  GameWorld.onItemChanged(item, true);
                  ++gained;
               } else {
                  PopupPanel.onBagFull(item);
               }
            }

            script.setResultInt(gained);
         } else if(action.equals("removeProp")) {
            int count = script.popInt();
            int itemId = script.popInt();
            int itemType = script.popInt();

            for(int i = 0; i < count; ++i) {
               GameEvent.removeItem(itemType, itemId);
            }
         } else if(action.equals("addEquip")) {
            // The first value popped is not used.
            script.popInt();
            int amount = script.popInt();
            int itemId = script.popInt();
            int itemType = script.popInt();
            GameEvent equip = GameEvent.create(itemType, itemId, amount);
            if(!GameEvent.tryEquip(equip)) {
               PopupPanel.onBagFull(equip);
            }
         } else if(action.equals("addMoney")) {
            int amount = script.popInt();
            GameEvent.addGold(amount);
         } else if(action.equals("minusMoney")) {
            int amount = script.popInt();
            GameEvent.addGold(-amount);
         } else if(action.equals("getMoney")) {
            script.setResultInt(GameEvent.totalGold);
         } else if(action.equals("bagIsFull")) {
            script.setResultBool(GameEvent.isBagFull());
         } else if(action.equals("getPropSurplus")) {
            script.setResultInt(GameEvent.countEmptySlots());
         } else if(action.equals("getPropNum")) {
            int itemId = script.popInt();
            // The item id is popped first and the item type second.
            script.setResultInt(GameEvent.countItems(script.popInt(), itemId));
         } else if(action.equals("randomNum")) {
            int limit = script.popInt();
            // The upper bound is popped first, then the lower bound.
            script.setResultInt(Util.randomRange(script.popInt(), limit));
         } else if(action.equals("toBuyMenu")) {
            boolean keepRunning = script.popBoolean();
            // The values are popped in reverse and passed back in push order.
            int first = script.popInt();
            int second = script.popInt();
            int third = script.popInt();
            buyView.open();
            buyView.setupShop(third, second, first);
            pauseGameMusic();
            showViewOnTop(buyView);
            if(!keepRunning) {
               buyDialog = script;
               script.running = false;
            } else {
               buyDialog = null;
            }
         } else if(action.equals("toDepotMenu")) {
            ;
         } else if(action.equals("toNoteMenu")) {
            showNoteMenu();
         } else if(action.equals("addDepot")) {
            int amount = script.popInt();
            int itemId = script.popInt();
            int itemType = script.popInt();
            GameEvent item = GameEvent.create(itemType, itemId, amount);
            GameEvent.addToSecondaryBag(item);
         } else if(action.equals("isHaveEquip")) {
            int itemId = script.popInt();
            int itemType = script.popInt();

            for(int i = 0; i < GameEvent.equipped.length; ++i) {
               if(GameEvent.equipped[i] != null && GameEvent.equipped[i].kind == itemType && GameEvent.equipped[i].frameIndex == itemId) {
                  script.setResultBool(true);
                  return;
               }
            }

            script.setResultBool(false);
         } else if(action.equals("saveProp")) {
            GameEvent.noEffects = true;
            this.savedProps = GameEvent.bag;
            this.savedEquips = GameEvent.equipped;
            this.savedBag = GameEvent.secondaryBag;
            this.savedMoney = GameEvent.totalGold;
            this.savedMinMoney = GameEvent.partialFill;
            this.savedSecondaryMoney = GameEvent.secondaryGold;
            this.savedSecondaryMinMoney = GameEvent.secondaryPartial;
            GameEvent.bag = new GameEvent[GameEvent.totalSlots];
            GameEvent.equipped = new GameEvent[GameEvent.equipSlots];
            GameEvent.secondaryBag = new GameEvent[18];
            GameEvent.totalGold = 0;
            GameEvent.partialFill = 0;
            GameEvent.secondaryGold = 0;
            GameEvent.secondaryPartial = 0;
         } else if(action.equals("revertProp")) {
            GameEvent.noEffects = false;
            GameEvent.bag = this.savedProps;
            GameEvent.equipped = this.savedEquips;
            GameEvent.secondaryBag = this.savedBag;
            GameEvent.totalGold = this.savedMoney;
            GameEvent.partialFill = this.savedMinMoney;
            GameEvent.secondaryGold = this.savedSecondaryMoney;
            GameEvent.secondaryPartial = this.savedSecondaryMinMoney;
            this.savedProps = null;
            this.savedEquips = null;
            this.savedBag = null;
         } else if(action.equals("clearProp")) {
            GameEvent.secondaryBag = new GameEvent[GameEvent.secondaryCapacity];
            GameEvent.bag = new GameEvent[GameEvent.totalSlots];
            GameEvent.equipped = new GameEvent[GameEvent.equipSlots];
            GameEvent.totalGold = 0;
            GameEvent.secondaryGold = 0;
            GameEvent.partialFill = 0;
            GameEvent.secondaryPartial = 0;
         } else if(action.equals("enlargeProp")) {
            GameEvent.expandBag(script.popInt());
            GameWorld.saveGame();
         } else if(action.equals("addGameNum")) {
            // gameNum grows by 6 for each unit, the same factor that getGameNum divides out:
            // amount 2 adds 12 and expands the bag by 2.
            int amount = script.popInt();
            GameEvent.gameNum += amount * 6;
            GameEvent.expandBag(amount);
            GameWorld.saveGame();
         } else if(action.equals("setMoneyLimit")) {
            // Clears every bag entry of kind 4 and adds the old total back through addGold, so the
            // total is stored again under the new limit, then saves.
            GameEvent.stackLimit = script.popInt();

            for(int i = 0; i < GameEvent.totalSlots; ++i) {
               if(GameEvent.bag[i] != null && GameEvent.bag[i].kind == 4) {
                  GameEvent.bag[i] = null;
               }
            }

            int money = GameEvent.totalGold;
            GameEvent.totalGold = 0;
            GameEvent.partialFill = 0;
            GameEvent.addGold(money);
            GameWorld.saveGame();
         } else if(action.equals("getMoneyLimit")) {
            script.setResultInt(GameEvent.stackLimit);
         } else if(action.equals("setStart")) {
            // Lines are popped from the last index down, so they end up in push order; the crawl
            // starts in the boxed layout at step 1 and ends at sprite sequence 4.
            int lineCount = script.popInt();
            startLines = new String[lineCount];

            for(int i = lineCount - 1; i >= 0; --i) {
               startLines[i] = script.popString();
            }

            String imagePath = script.popString();
            String spritePath = script.popString();
            startBox = SpriteRenderer.getKSprite(spritePath, imagePath);
            this.lastLine = 4;
            this.lineIndex = 1;
            this.setDialogLines(this.lineIndex, startLines[this.lineIndex]);
            startVisible = true;
            skipDisabled = false;
            startDialog = script;
            script.running = false;
         } else if(action.equals("subtitles")) {
            startLines = new String[1];
            startLines[0] = script.popString();
            // The colour arrives as a hexadecimal string; pure white (ffffff) turns on the fade
            // near the top of the band.
            this.subtitleColor = Integer.parseInt(script.popString(), 16);
            // When the popped flag is false the script waits for the subtitles to finish.
            if(!script.popBoolean()) {
               startDialog = script;
               script.running = false;
            }

            this.scrollSpeed = (byte)script.popInt();
            skipDisabled = script.popBoolean();
            keepBackdrop = script.popBoolean();
            this.lineIndex = 0;
            this.setDialogLines(0, startLines[0]);
            startVisible = true;
            subtitleOnly = true;
         } else if(action.equals("setOver")) {
            int lineCount = script.popInt();
            startLines = new String[lineCount];

            for(int i = lineCount - 1; i >= 0; --i) {
               startLines[i] = script.popString();
            }

            String imagePath = script.popString();
            String spritePath = script.popString();
            startBox = SpriteRenderer.getKSprite(spritePath, imagePath);
            // The ending crawl starts at sequence 6, runs to the sprite's last sequence and cannot
            // be skipped.
            startBox.setSequence(6);
            this.lastLine = (byte)(startBox.getSequenceCount() - 1);
            skipDisabled = true;
            this.lineIndex = 1;
            this.setDialogLines(this.lineIndex, startLines[this.lineIndex]);
            startVisible = true;
            startDialog = script;
            script.running = false;
         } else if(action.equals("gridNum")) {
            // Reports the bag size in rows of 6 slots.
            script.setResultInt(GameEvent.totalSlots / 6);
         } else if(action.equals("getGameNum")) {
            script.setResultInt(GameEvent.gameNum / 6);
         } else if(action.equals("setMoneyMultiple")) {
            GameEvent.moneyMultiple = (byte)script.popInt();
            GameWorld.saveGame();
         } else if(action.equals("setExpMultiple")) {
            GameEvent.expMultiple = (byte)script.popInt();
            GameWorld.saveGame();
         } else if(action.equals("getMoneyMultiple")) {
            script.setResultInt(GameEvent.moneyMultiple);
         } else if(action.equals("getExpMultiple")) {
            script.setResultInt(GameEvent.expMultiple);
         } else if(action.equals("setDropMultiple")) {
            GameEvent.dropMultiple = (byte)script.popInt();
            GameWorld.saveGame();
         } else if(action.equals("getDropMultiple")) {
            script.setResultInt(GameEvent.dropMultiple);
         } else if(action.equals("getMoneyMax")) {
            script.setResultInt(GameEvent.maxGold);
         } else if(action.equals("getMinMoney")) {
            script.setResultInt(GameEvent.partialFill);
         } else if(action.equals("getNum")) {
            script.setResultInt(99999);
         } else if(action.equals("initSkillButton")) {
            if(PopupPanel.templates != null) {
               PopupPanel.initSkillButtons();
            }
         } else if(!action.equals("getModel")) {
            if(action.equals("getChannel")) {
               script.setResultInt(0);
            } else if(action.equals("isChuMo")) {
               script.setResultBool(false);
            }
         }
      }
   }

   /**
    * Opens the notes page of the buy panel only when that panel is not shown already, so repeated
    * calls do not mute game sound twice.
    */
   public static void showNoteMenu() {
      if(!views.contains(buyView)) {
         buyView.open();
         PopupPanel.openNotes();
         showViewOnTop(buyView);
         pauseGameMusic();
      }

   }

   /**
    * Shows the pause menu (PauseMenu) over the map; event 2010 closes it and drops its overlay.
    */
   public static void showDepotMenu() {
      depotView.overlay = panelFrame;
      showViewOnTop(depotView);
      pauseGameMusic();
   }

   /**
    * Adds a popup entry unless its text equals the last entry queued. The box is 176 wide and
    * centred: on a 240 by 320 canvas it sits at x 32 and y 136.
    */
   public static void showSubtitle(String text, int autoInterval, int keyInterval) {
      if(popupPairs.size() > 1) {
         String lastText = (String)popupPairs.elementAt(popupPairs.size() - 2);
         if(lastText.equals(text)) {
            return;
         }
      }

      popupVisible = true;
      popupY = (short)(canvasHeight / 2 - 24);
      popupX = (short)((canvasWidth - popupWidth) / 2);
      if(panelFrame == null) {
         panelFrame = new SpriteFrame();
         panelFrame.load("/ui/k3.ini");
         panelFrame.groundType = 3;
      }

      popupPairs.addElement(text);
      // The height is estimated from character count: 20 characters of width 12 give 240 pixels,
      // which is 2 lines of 170, so the height stored is 2 * (fontHeight + 1).
      int textWidth = text.length() * charWidth;
      int lineCount = textWidth / 170 + (textWidth % 170 == 0?0:1);
      popupPairs.addElement(String.valueOf(new StringBuffer().append("").append(lineCount * (fontHeight + 1))));
      // Each new entry restarts the timer and sets the advance intervals used for the whole popup.
      lastTickTime = System.currentTimeMillis();
      autoTickInterval = autoInterval;
      tickInterval = keyInterval;
   }

   /**
    * Shows the next popup entry; moving past the last one hides the popup and empties the list.
    * With two entries (four elements), index 0 goes to 1, and then 2 closes it.
    */
   private static void advanceDialog() {
      ++popupIndex;
      if(popupIndex >= popupPairs.size() / 2) {
         popupVisible = false;
         popupIndex = 0;
         popupPairs.removeAllElements();
      }

      // The script that issued toCue is resumed on the next advance, not only when the last
      // entry closes, and is then forgotten so a later advance cannot resume it again.
      if(toCueDialog != null) {
         toCueDialog.running = true;
         toCueDialog = null;
      }

   }

   /**
    * Only the first call saves GameWorld.soundEnabled, so a nested pause keeps the original
    * setting for resumeGameMusic to restore.
    */
   public static void pauseGameMusic() {
      if(!gameMusicMuted) {
         savedMusicFlag = GameWorld.soundEnabled;
         GameWorld.soundEnabled = false;
         gameMusicMuted = true;
      }

   }

   private static void resumeGameMusic() {
      if(gameMusicMuted) {
         GameWorld.soundEnabled = savedMusicFlag;
         gameMusicMuted = false;
      }

   }

   /**
    * Places the confirm box where the popup sits and measures its text height.
    */
   public static void showConfirm(String text) {
      popupY = (short)(canvasHeight / 2 - 24);
      popupX = (short)((canvasWidth - popupWidth) / 2);
      if(panelFrame == null) {
         panelFrame = new SpriteFrame();
         panelFrame.load("/ui/k3.ini");
         panelFrame.groundType = 3;
      }

      confirmText = text;
      int length = text.length();
      int lineWidth = 0;
      int lineCount = 0;

      // counts the wrapped lines at 170 pixels; "/n" and "/m" start a new line
      for(int i = 0; i < length; ++i) {
         // Each marker skips its two characters, counts a line and restarts the running width.
         if(i < length - 2) {
            if(text.substring(i, i + 2).equals("/n")) {
               i += 2;
               if(i < length - 3) {
                  lineWidth = font.stringWidth(text.substring(i + 2, i + 3));
               }

               ++lineCount;
            }

            if(i < length - 2 && text.substring(i, i + 2).equals("/m")) {
               i += 2;
               if(i < length - 3) {
                  lineWidth = font.stringWidth(text.substring(i + 2, i + 3));
               }

               ++lineCount;
            }
         }

         if(i < length - 1) {
            lineWidth += font.stringWidth(text.substring(i, i + 1));
         }

         // Every 170 pixels of width count a line and restart the width at the current character;
         // the last character adds the final line. Thirty characters of 12 pixels count 3 lines.
         if(lineWidth >= 170) {
            if(i < length - 1) {
               lineWidth = font.stringWidth(text.substring(i, i + 1));
            }

            ++lineCount;
         }

         if(i == length - 1) {
            ++lineCount;
            break;
         }
      }

      confirmHeight = (short)(lineCount * (fontHeight + 1));
      confirmVisible = true;
      pauseGameMusic();
   }

   /**
    * With resume false game sound stays muted, and the caller must restore it.
    */
   public static void hideConfirm(boolean resume) {
      confirmVisible = false;
      confirmText = null;
      if(resume) {
         resumeGameMusic();
      }

   }

   public static void drawConfirm() {
      if(confirmVisible) {
         int top = popupY;
         // The box holds the measured text, 10 pixels of padding, one more line for the two button
         // labels and 4 extra pixels.
         int height = confirmHeight + 10 + fontHeight + 4;
         if(panelFrame != null) {
            panelFrame.draw(popupX, top, popupWidth, height);
         }

         Util.drawText(confirmText, canvasWidth / 2, top + 5, 170, 17, 16777215);
         // Two fixed labels sit at the bottom-left and bottom-right corners of the box, 3 pixels
         // above its lower edge.
         SpriteRenderer.queueText("\u786e\u5b9a", popupX + 5, top + height - 3, 36, 16777215, 2000);
         SpriteRenderer.queueText("\u53d6\u6d88", popupX + popupWidth - 5, top + height - 3, 40, 16777215, 2000);
      }
   }

   /**
    * Does nothing while the panel blocks pausing or the game is already paused. Otherwise it
    * clears any popups and key bits, shows a single fixed-label popup with a countdown of 5 and
    * stops the music without releasing it, so that run can resume it later.
    */
   public static void pauseGame() {
      if(!PopupPanel.pauseBlocked && !BeginMidlet.paused) {
         BeginMidlet.paused = true;
         popupIndex = 0;
         popupPairs.removeAllElements();
         FlagSet.flags = 0;
         showSubtitle("\u6682\u505c", 0, 5);
         stopMusic(false);
      }
   }

   public final void showNotify() {
      ;
   }

   public final void hideNotify() {
      // Hiding the canvas pauses the game; showNotify does nothing, so only a key press after the
      // countdown resumes play.
      pauseGame();
   }

   static {
      font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      fontHeight = (byte)font.getHeight();
      // charWidth is measured on a single wide character, which is what the popup line estimate
      // assumes for every character.
      charWidth = (byte)font.stringWidth("\u5bbd");
      wrapLines = new Vector();
      painted = false;
      cursorDelay = 200;
      keepBackdrop = true;
      subtitleOnly = false;
      musicPath = "";
      musicPending = false;
      keyEnabled = true;
      viewsReset = false;
      popupPairs = new Vector();
      // Popup and confirm boxes are 176 pixels wide, the same width the constructor gives the buy
      // panel.
      popupWidth = 176;
      popupY = 0;
      popupX = 0;
      gameMusicMuted = false;
      lastKey = -1;
      // With 80 ms frames a repeated key counts only within 5 frames of the previous press.
      keyFrameLimit = 5;
   }
}
