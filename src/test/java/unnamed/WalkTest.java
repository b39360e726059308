package unnamed;

import static org.junit.Assert.*;
import static unnamed.Host.*;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Issue 12: the main menu's new game brings up the map m1; the player walks with the arrows and
 * 2/4/6/8, a quick second press runs, walls stop the player, the camera follows, and walking into
 * the sign event at 3,6 runs /ev1.s, whose say box comes up.
 */
@RunWith(Host.class)
public class WalkTest {

    @Test
    public void newGameWalksTheMap() throws Exception {
        Host.newGame();
        final Enemy player = GameWorld.player;
        // start.s: setPlayerTo 3,3 (the feet at the bottom centre of the tile)
        assertEquals(3 * 16 + 8, player.posX);
        assertEquals(4 * 16, player.posY);
        assertEquals(0, GameWorld.camera.getViewX());

        final int startY = player.posY;
        // KEY0 + 8 is the key code of '8'.
        Host.press(KEY0 + 8); // '8' walks down, as the down arrow does
        assertTrue("walked down", Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return player.posY > startY;
            }
        }));
        assertEquals(3 * 16 + 8, player.posX);

        // Down into the sign at 3,6: it stops the player and its script says its text.
        for (int i = 0; i < 12 && !DialogBox.showing; i++) {
            // The 500 ms gap keeps each press from counting as a quick second press, which would
            // run.
            Thread.sleep(500);
            Host.press(DOWN);
        }
        assertTrue("say box of /ev1.s", Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return DialogBox.showing;
            }
        }));
        assertTrue(new String((char[]) Host.get(DialogBox.class, "text")).indexOf("signpost") >= 0);
        // Row 6 starts at 96, so the feet must stop at or above it.
        assertTrue("stopped above the sign", player.posY <= 6 * 16);
        for (int i = 0; i < 5 && DialogBox.showing; i++) {
            Host.press(FIRE);
            Thread.sleep(300);
        }
        assertFalse("fire closes the say box", DialogBox.showing);
        assertTrue("input back after main_return", Host.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Host.get(GameWorld.class, "loadState").equals((byte) 1);
            }
        }));

        // A quick second press runs (action 9).
        Thread.sleep(500);
        Host.press(RIGHT);
        MainCanvas canvas = (MainCanvas) Display.getDisplay(Host.start()).getCurrent();
        // A second press right after the first, within the run window.
        canvas.keyPressed(RIGHT);
        boolean ran = Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return player.actionId == 9;
            }
        });
        // Released so the player stops running before the wall walk.
        canvas.keyReleased(RIGHT);
        assertTrue("second press runs", ran);

        // On to the right: the wall at column 12 stops the player and the camera follows.
        int lastX = -1;
        // The loop ends once a press no longer changes posX, that is, when the player is blocked.
        for (int i = 0; i < 30 && player.posX != lastX; i++) {
            lastX = player.posX;
            Host.press(RIGHT);
            Thread.sleep(300);
        }
        // Right edge = posX + half the box width. It must fall in column 11, before the wall's
        // 192.
        int right = player.posX + player.boxWidth / 2;
        assertTrue("stopped at the wall, right edge " + right, right > 11 * 16 && right <= 12 * 16);
        assertTrue("camera follows", Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The camera keeps the player at the centre: viewX = posX - canvasWidth / 2.
                return GameWorld.camera.getViewX() == player.posX - MainCanvas.canvasWidth / 2;
            }
        }));
    }

    /** Issue 30: the map's buffer is drawn only inside its clip (here 240 wide) and the asked rectangle. */
    @Test
    public void mapBufferDrawsOnlyInsideItsClip() throws Exception {
        Host.toMap();
        TileRenderer buffer = new TileRenderer(GameWorld.camera);
        buffer.setClip(0, 0, 240, 320);
        buffer.createBuffer(240, 320); // black
        Image screen = Image.createImage(260, 40);
        Graphics g = screen.getGraphics();
        g.setColor(0xFF00FF);
        g.fillRect(0, 0, 260, 40);
        // The 20x20 rectangle at 230,0 crosses the clip edge at 240, so only x 230 to 239 and y 0
        // to 19 are drawn.
        buffer.drawClipped(g, 230, 0, 20, 20, 0, 0); // partly right of the clip
        // 235,5 lies inside both and turns black. 245,5 is past the clip and 235,30 is below the
        // rectangle, so both stay magenta.
        int[][] expected = {{235, 5, 0}, {245, 5, 0xFF00FF}, {235, 30, 0xFF00FF}};
        int[] rgb = new int[1];
        for (int i = 0; i < expected.length; i++) {
            screen.getRGB(rgb, 0, 1, expected[i][0], expected[i][1], 1, 1);
            // The alpha byte is masked off.
            assertEquals("pixel " + expected[i][0] + "," + expected[i][1], expected[i][2], rgb[0] & 0xFFFFFF);
        }
    }
}
