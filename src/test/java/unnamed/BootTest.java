package unnamed;

import static org.junit.Assert.*;
import static unnamed.Host.*;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Issue 11: the game starts through the logo and the music question to the main menu. */
@RunWith(Host.class)
public class BootTest {

    @Test
    public void logoAndMusicQuestionLeadToTheMainMenu() throws Exception {
        Host.start();
        // The music question is the DialogScreen in mode 3.
        assertTrue("music question on top", Host.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Host.topView() instanceof DialogScreen && DialogScreen.mode == 3;
            }
        }));
        // The logo's image stays set until the question is answered, and its timer has run out.
        assertTrue("logo shown before the question", DialogScreen.image != null && DialogScreen.timer < 0);

        // RSK declines the music, so the volume must be 0.
        Host.press(RSK); // no music
        assertTrue("main menu on top", Host.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Host.topView() instanceof MainMenuScreen;
            }
        }));
        assertEquals(0, MainCanvas.musicVolume);
        final Object menu = Host.topView();
        // selectedMenu is a byte field, so it is compared with a boxed Byte; an Integer 0 would
        // not be equal.
        assertEquals((byte) 0, Host.get(menu, "selectedMenu"));

        Host.press(DOWN);
        assertTrue("selection moved down", Host.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Host.get(menu, "selectedMenu").equals((byte) 1);
            }
        }));

        // Issue 28 (18): a logo sprite that fails to load leaves the logo screen in mode 0 (the
        // logo screen is made aside here, as toLogo makes it, and dropped again).
        byte mode = DialogScreen.mode;
        Host.set(MainCanvas.class, "logoView", new DialogScreen(MainCanvas.canvasWidth, MainCanvas.canvasHeight));
        // /nologo.sprite does not exist, so the logo sprite fails to load.
        MainCanvas.getInstance().onAction(Host.push(new DataStream(MainCanvas.mapView), "/nologo.sprite", "logo", 1001), "addSpriteLogo");
        assertEquals(0, DialogScreen.mode);
        // Dropping the logo screen and its statics again leaves the boot state for later tests.
        Host.set(MainCanvas.class, "logoView", null);
        Host.set(MainCanvas.class, "logoDialog", null);
        DialogScreen.animation = null;
        DialogScreen.mode = mode;
    }

    /**
     * Issue 30: the draw queue draws what its callers ask for, checked in an image drawn through it
     * on the display's thread, between two of the game's own frames. The one-colour goods image
     * (16 x 16) stands for a sprite.
     */
    @Test
    public void queuedDrawingKeepsPlaceSizeAndDepth() throws Exception {
        final Image image = Image.createImage(240, 320);
        final Image goods = SpriteRenderer.getImage("goods");
        final short goodsId = SpriteRenderer.indexOfResource("goods");
        final boolean[] done = {false};
        Display.getDisplay(Host.start()).callSerially(new Runnable() {
            public void run() {
                Graphics g = image.getGraphics();
                // Magenta marks pixels that nothing drew over.
                g.setColor(0xFF00FF);
                g.fillRect(0, 0, 240, 320);
                SpriteRenderer.clearQueue();
                SpriteRenderer.queueRect((byte) 1, 0, 0, 60, 60, true, 20, 0xFFFFFF, 1000);
                // Depth 1500 draws over the white rect at 1000, so (10,20) is red. The next shape,
                // at 500, is under the rect, so (20,20) stays white.
                SpriteRenderer.queueShape(10, -100, 10, 50, 0, 0xFF0000, 1500); // from above the screen
                SpriteRenderer.queueShape(20, 0, 20, 50, 0, 0xFF0000, 500); // under the rect
                SpriteFrame frame = new SpriteFrame();
                frame.load("/ui/k3.ini"); // no corners or edges: its centre fills the whole area
                frame.drawHighlighted(100, 0, 100, 60, 500);
                // Drawn over the frame at depth 500, so (110,10) is white.
                SpriteRenderer.queueRect((byte) 1, 100, 0, 20, 20, true, 20, 0xFFFFFF, 1000);
                short[] region = {0, 0, 8, 2};
                // TOP | RIGHT puts the sprite's right edge at x 100, so (95,101) falls inside it.
                SpriteRenderer.queueSpritePoints(goodsId, 100, 100, region, Graphics.TOP | Graphics.RIGHT, 0, 2100);
                SpriteRenderer.queueSpritePoints(goodsId, 150, 100, region, 20, javax.microedition.lcdui.game.Sprite.TRANS_ROT90, 2100);
                // The queue is drawn once, after everything above was added, on the display's
                // thread.
                SpriteRenderer.renderQueue(g);
                SpriteRenderer.drawRotatingRing(g, goods, 60, 200, 16, 16, 2000); // phase 2000: no sway
                done[0] = true;
            }
        });
        assertTrue("drawn", Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return done[0];
            }
        }));
        int[] rgb = new int[1];
        // The goods image is one colour, so its first pixel is the colour every drawn goods pixel
        // must have. Alpha is masked off below.
        goods.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        int green = rgb[0] & 0xFFFFFF;
        int[][] expected = {{10, 20, 0xFF0000}, {20, 20, 0xFFFFFF}, {110, 10, 0xFFFFFF}, {180, 40, 0x202040},
                {95, 101, green}, {151, 106, green}, {65, 205, green}};
        for (int i = 0; i < expected.length; i++) {
            image.getRGB(rgb, 0, 1, expected[i][0], expected[i][1], 1, 1);
            assertEquals("pixel " + expected[i][0] + "," + expected[i][1], expected[i][2], rgb[0] & 0xFFFFFF);
        }
    }

    /** Issue 30: a sprite file that isn't there gives null, and no caller holds the cached template. */
    @Test
    public void kSpritesAreCopiesOrNull() throws Exception {
        Host.start();
        assertNull("missing sprite file", SpriteRenderer.getKSprite("/nosuch.sprite", "goods"));
        // A change to this copy must not reach the cached template.
        Sprite first = SpriteRenderer.getKSprite("/box", "box");
        int imageId = first.imageId;
        first.imageId += 1; // as a map's difficulty step moves an actor's image (GameWorld, load step 10)
        assertEquals("a later copy keeps the image", imageId, SpriteRenderer.getKSprite("/box", "box").imageId);
    }
}
