package unnamed;

import static org.junit.Assert.*;
import static unnamed.Host.*;

import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Issue 14: the scene of map m1 (tools/scripts/m1/scene.asm, the event tile at 20,3) plays
 * through: black bars, the camera to the NPC and back, the NPC's route, a shake, a subtitle, the
 * intro and the ending, the wipe and a key prompt, then play comes back; the enemies wait till then.
 */
@RunWith(Host.class)
public class SceneTest {
    /**
     * Static so the anonymous callables and waitFor can read it. It holds the scene's script for
     * the whole test.
     */
    static DataStream scene;

    @Test
    public void sceneOfMapM1PlaysThroughAndGivesPlayBack() throws Exception {
        Host.toMap();
        // The player stands three tiles below the event tile, and the tile's script runs as the
        // event starts it (loadState 0, method main).
        GameWorld.player.setPosition(20 * 16 + 8, 6 * 16 + 14);
        final Npc npc = (Npc) GameWorld.findById(1, GameWorld.npcList);
        final int npcX = npc.posX;
        // The camera settles on the player first. A view left edge past the NPC's x means the NPC
        // is off the screen to the left.
        assertTrue("camera on the player, far from the NPC", Host.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return GameWorld.camera.getViewX() > npcX;
            }
        }));
        // The player walks up onto the event tile, which starts its script.
        for (int i = 0; i < 20 && get(GameWorld.class, "loadState").equals((byte) 1); i++) {
            Host.press(UP);
        }
        assertTrue(((String) get(GameWorld.class, "lastScriptPath")).endsWith("scene.s"));
        scene = (DataStream) get(GameWorld.class, "tileScript");

        // Black bars close, then the camera goes to the NPC (at the left of the map).
        assertTrue("bars closing", waitFor(GameWorld.class, "activeScript", scene));
        assertTrue("bars closed", (Short) get(GameWorld.class, "blackScreenTimer") > 0);
        assertTrue("camera at the NPC", Host.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The view is clamped at 0, so an NPC near the left edge gives a view x of 0
                // instead of a negative one.
                return GameWorld.camera.getViewX() == Math.max(0, npc.posX - MainCanvas.canvasWidth / 2);
            }
        }));
        // The NPC walks two tiles right and back.
        assertTrue("NPC walks right", Host.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // 32 is two 16-pixel tiles.
                return npc.posX >= npcX + 32;
            }
        }));
        assertTrue("shake", Host.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return get(GameWorld.class, "tremorType").equals((byte) 1);
            }
        }));
        assertTrue("subtitle", Host.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Boolean.TRUE.equals(Host.get(MainCanvas.class, "subtitleOnly"));
            }
        }));
        // By the time of the subtitle the NPC has walked back to where it started.
        assertEquals(npcX, npc.posX);
        // A second goes by with no key, to show the subtitle has no timeout.
        Thread.sleep(1000);
        assertSame("subtitle stays until skipped", scene, get(MainCanvas.class, "startDialog"));
        Host.press(KEY0); // key 0 skips it
        assertTrue("intro", Host.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Boolean.TRUE.equals(Host.get(MainCanvas.class, "startVisible"))
                        && Boolean.FALSE.equals(Host.get(MainCanvas.class, "subtitleOnly"));
            }
        }));
        assertEquals("the camera is back on the player", GameWorld.player, get(GameWorld.class, "focusSprite"));
        assertTrue("bars open", (Short) get(GameWorld.class, "blackScreenTimer") <= 0);
        Thread.sleep(500);
        // The intro can be skipped. The ending sets skipDisabled.
        assertEquals(Boolean.FALSE, get(MainCanvas.class, "skipDisabled"));
        Host.press(KEY0);
        assertTrue("ending", Host.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Boolean.TRUE.equals(Host.get(MainCanvas.class, "skipDisabled"));
            }
        }));
        Host.press(KEY0); // the ending does not skip
        assertEquals(Boolean.TRUE, get(MainCanvas.class, "startVisible"));
        assertTrue("the wipe", waitFor(MainCanvas.class, "effectDialog", scene));
        assertTrue("key prompt", Host.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return get(MainCanvas.mapView, "hookScript") == scene;
            }
        }));
        // Issue 24: the enemies stand still through the scene, the prompt too. A slime just below
        // the player neither moves nor hits (a hit would push the player onto the event tile,
        // which would start the waiting script again and freeze the prompt).
        Enemy slime = (Enemy) ((Vector) get(GameWorld.class, "enemies")).elementAt(0);
        // Set 20 pixels below the player, close enough to hit if enemies were active.
        slime.setPosition(GameWorld.player.posX, GameWorld.player.posY + 20);
        final int hp = GameWorld.player.hp;
        Thread.sleep(1500);
        assertEquals("no hit during the prompt", hp, GameWorld.player.hp);
        // The slime has not moved.
        assertEquals(GameWorld.player.posY + 20, slime.posY);
        Host.press(KEY0 + 4); // another key only repeats the prompt
        Thread.sleep(300);
        assertSame(scene, get(MainCanvas.mapView, "hookScript"));
        Host.press(KEY0 + 5);
        assertTrue("key 5 ends the prompt", Host.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return get(MainCanvas.mapView, "hookScript") == null && DialogBox.showing;
            }
        }));
        // Bounded at 10 presses, so a box that never closes fails the wait below instead of
        // hanging the test.
        for (int i = 0; i < 10 && DialogBox.showing; i++) {
            Host.press(FIRE); // the closing say box
            Thread.sleep(300);
        }
        assertTrue("play back", Host.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Mode 3 is also what StorageTest waits for once a script has run to its end.
                return scene.mode == 3 && (Byte) get(GameWorld.class, "loadState") == 1 && !DialogBox.showing;
            }
        }));
        // This proves the enemies were held by the scene, not stopped for good.
        assertTrue("the slime fights again", Host.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return GameWorld.player.hp < hp;
            }
        }));
    }

    /** Waits until the static field holds the value (a script parked there), then until it lets go. */
    static boolean waitFor(final Class<?> owner, final String field, final Object value) throws Exception {
        Callable<Boolean> set = new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return get(owner, field) == value;
            }
        };
        // The first wait runs twice to give the script more time to reach the field. A value set
        // and cleared between two polls is missed, and the wait fails.
        return (Host.waitFor(set) || Host.waitFor(set)) && Host.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return get(owner, field) != value;
            }
        });
    }

    /**
     * Issue 28 (5): a script that waited on a cue and now waits on a say box is not woken by a
     * later cue of another script; the closing say resumes it. (15): the subtitle text's last line
     * after a "/n" keeps its short end.
     */
    @Test
    public void aCueWakesOnlyItsOwnWaitingScriptAndSubtitleLinesKeepTheirEnd() throws Exception {
        Host.newGame(); // a fresh m1, so that the walker keeps off the event tile for the next test
        final DataStream waiting = new DataStream(MainCanvas.mapView);
        // The script is parked on the cue, so it stops running at once.
        MainCanvas.getInstance().onAction(Host.push(waiting, "Wait for this cue", 100, 0, 0), "toCue");
        assertFalse(waiting.running);
        assertTrue("the cue's end resumes it", Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return waiting.running;
            }
        }));
        MainCanvas.getInstance().onAction(Host.push(waiting, "Now wait for me.", -1, 0), "say");
        // The new cue is a different script's. When it ends, it must leave the say box's waiter
        // parked.
        MainCanvas.getInstance().onAction(Host.push(new DataStream(MainCanvas.mapView), "Another cue", 100, 0, 1), "toCue");
        assertTrue("the other cue ends", Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !MainCanvas.popupVisible;
            }
        }));
        // Time enough for a wrong wake to show.
        Thread.sleep(300);
        assertFalse("still waits on the say box", waiting.running);
        for (int i = 0; i < 10 && DialogBox.showing; i++) {
            Host.press(FIRE);
            Thread.sleep(300);
        }
        assertTrue("the say box's end resumes it", waiting.running);

        Vector lines = new Vector();
        // The line is cut at "/n", and the short second line "OK." stays whole.
        Util.splitLines("Long ago/nOK.", MainCanvas.canvasWidth, lines);
        assertEquals(2, lines.size());
        assertEquals("OK.", lines.elementAt(1));
    }
}
