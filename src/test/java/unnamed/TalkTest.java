package unnamed;

import static org.junit.Assert.*;
import static unnamed.Host.*;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Issue 13: walking into the elder on m1 runs its touch entry; its lines show one after another,
 * the yes/no choice moves with up and down, each answer has its own reply, play goes on after.
 */
@RunWith(Host.class)
public class TalkTest {
    @Test
    public void walkingIntoTheElderTalksAndAsks() throws Exception {
        Host.newGame();
        assertTrue("new game on m1", GameWorld.player.posX == 56 && GameWorld.player.posY == 64
                && LabelStore.labels[10] == 0);
        final Npc elder = (Npc) GameWorld.findById(1, GameWorld.npcList);
        assertNotNull("the start script placed the elder", elder);

        // First talk: both lines, the choice moved down and up, then "No".
        talk(elder);
        assertTrue(pressUntil(DOWN, selected(1)));
        assertTrue(pressUntil(UP, selected(0)));
        assertTrue(pressUntil(DOWN, selected(1)));
        assertTrue(pressUntil(FIRE, says("Then take care")));
        assertEquals((short) 1, Host.get(MainCanvas.class, "selectResult"));
        closeAndWalk();
        assertEquals("no mission on refusal", 0, LabelStore.labels[10]);

        // Second talk: "Yes" gives the other reply and the mission label.
        talk(elder);
        assertTrue(pressUntil(FIRE, says("Thank you!")));
        assertEquals((short) 0, Host.get(MainCanvas.class, "selectResult"));
        closeAndWalk();
        assertEquals("mission given", 1, LabelStore.labels[10]);
    }

    /** Puts the player two tiles left of the elder, walks right into it: the first line shows. */
    private static void talk(final Npc elder) throws Exception {
        GameWorld.player.setPosition(elder.posX - 40, elder.posY);
        assertTrue("walking into the elder opens its box", pressUntil(RIGHT, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Thread.sleep(400); // a second press within 5 frames would run
                return DialogBox.active2;
            }
        }));
        assertSame("the touched NPC", elder, GameWorld.pendingNpc);
        assertTrue(says("Welcome, traveller.").call());
        assertTrue(pressUntil(FIRE, says("They spoil our herbs")));
        assertTrue(pressUntil(FIRE, says("Will you help us?")));
        assertTrue("options under the question", Host.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return DialogBox.state3 == 3 && Host.get(DialogBox.class, "inputArmed").equals(true)
                        && ((java.util.Vector) Host.get(DialogBox.class, "options")).size() == 2;
            }
        }));
    }

    /** The last press closes the box, the script returns the map, and the player walks again. */
    private static void closeAndWalk() throws Exception {
        assertTrue(pressUntil(FIRE, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !DialogBox.active2;
            }
        }));
        assertTrue("play goes on", Host.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return GameWorld.pendingNpc == null && Host.get(GameWorld.class, "loadState").equals((byte) 1);
            }
        }));
        final int x = GameWorld.player.posX;
        Host.press(LEFT);
        assertTrue("the player walks", Host.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return GameWorld.player.posX < x;
            }
        }));
    }

    private static Callable<Boolean> says(final String start) {
        return new Callable<Boolean>() {
            public Boolean call() throws Exception {
                char[] text = (char[]) Host.get(DialogBox.class, "text");
                return DialogBox.active2 && text != null && new String(text).startsWith(start);
            }
        };
    }

    private static Callable<Boolean> selected(final int index) {
        return new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Host.get(DialogBox.class, "selectedIndex").equals((byte) index);
            }
        };
    }

    /** Presses the key until the condition holds (checked before each press), at most 20 times. */
    private static boolean pressUntil(int key, Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 20 && !done.call(); i++) {
            Host.press(key);
            Thread.sleep(150);
        }
        return done.call();
    }
}
