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
        // The start tile 3,3 puts the feet at 56,64. Label 10 at 0 means the mission is not yet
        // given.
        assertTrue("new game on m1", GameWorld.player.posX == 56 && GameWorld.player.posY == 64
                && LabelStore.labels[10] == 0);
        final Npc elder = (Npc) GameWorld.findById(1, GameWorld.npcList);
        assertNotNull("the start script placed the elder", elder);

        // First talk: both lines, the choice moved down and up, then "No".
        talk(elder);
        assertTrue(pressUntil(DOWN, selected(1)));
        assertTrue(pressUntil(UP, selected(0)));
        // Moving down, up and down again shows the choice moves both ways. It ends on index 1,
        // "No".
        assertTrue(pressUntil(DOWN, selected(1)));
        assertTrue(pressUntil(FIRE, says("Then take care")));
        // Compared as a short, because a boxed Integer never equals a Short.
        assertEquals((short) 1, Host.get(MainCanvas.class, "selectResult"));
        closeAndWalk();
        assertEquals("no mission on refusal", 0, LabelStore.labels[10]);

        // Second talk: "Yes" gives the other reply and the mission label.
        talk(elder);
        // Nothing moves the choice this time, so the new question must start on index 0, "Yes".
        assertTrue(pressUntil(FIRE, says("Thank you!")));
        assertEquals((short) 0, Host.get(MainCanvas.class, "selectResult"));
        closeAndWalk();
        assertEquals("mission given", 1, LabelStore.labels[10]);
    }

    /** The walker patrols R3 and back; walked into from above, it turns up and waits while talking. */
    @Test
    public void theWalkerPatrolsAndFacesThePlayer() throws Exception {
        Host.newGame();
        final Npc walker = (Npc) GameWorld.findById(2, GameWorld.npcList);
        final int x0 = walker.posX;
        // The walker may start heading either way. Reaching x0 + 48, then x0, shows a full patrol
        // leg before the next check.
        assertTrue("walks back to point 0", Host.waitFor(at(walker, x0 + 48)) && Host.waitFor(at(walker, x0)));
        assertTrue("walks right to point 1", Host.waitFor(at(walker, x0 + 48)));
        // Touched from above while it waits there, it turns up to the player and stays put.
        GameWorld.player.setPosition(walker.posX, walker.posY - 14);
        assertTrue("walking down into it opens its box", pressUntil(DOWN, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Thread.sleep(400);
                return DialogBox.showing;
            }
        }));
        assertSame(walker, GameWorld.pendingNpc);
        assertTrue("faces the player", Host.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Direction 0 is up, as the elder test shows with "standing, facing up".
                return walker.direction == 0;
            }
        }));
        Thread.sleep(300);
        // After 300 ms it is still at its patrol point, so it does not move while the box shows.
        assertEquals("waits while talking", x0 + 48, walker.posX);
        assertTrue(pressUntil(FIRE, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !DialogBox.showing;
            }
        }));
    }

    /** Issue 28: a plot script turns the elder to the player, then its back to the player. */
    @Test
    public void theElderTurnsItsBack() throws Exception {
        Host.toMap();
        Npc elder = (Npc) GameWorld.findById(1, GameWorld.npcList);
        elder.onAction(new DataStream(MainCanvas.mapView), "faceToPlayer");
        assertEquals(1, elder.direction);
        // The direction and the sequence change together, so both are checked after each action.
        assertEquals(0, elder.animation.getSequence());
        elder.onAction(new DataStream(MainCanvas.mapView), "backToPlayer");
        assertEquals(0, elder.direction);
        assertEquals("standing, facing up", 2, elder.animation.getSequence());
    }

    private static Callable<Boolean> at(final Npc npc, final int x) {
        return new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return npc.posX == x;
            }
        };
    }

    /** Puts the player two tiles left of the elder, walks right into it: the first line shows. */
    private static void talk(final Npc elder) throws Exception {
        // 40 pixels is two tiles, on the same row.
        GameWorld.player.setPosition(elder.posX - 40, elder.posY);
        assertTrue("walking into the elder opens its box", pressUntil(RIGHT, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Thread.sleep(400); // a second press within 5 frames would run
                return DialogBox.showing;
            }
        }));
        assertSame("the touched NPC", elder, GameWorld.pendingNpc);
        // The first line shows as soon as the box opens, with no press.
        assertTrue(says("Welcome, traveller.").call());
        assertTrue(pressUntil(FIRE, says("They spoil our herbs")));
        assertTrue(pressUntil(FIRE, says("Will you help us?")));
        // Wait until the box takes keys and shows both options. A press before that could be lost.
        assertTrue("options under the question", Host.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return DialogBox.mode == 3 && Host.get(DialogBox.class, "inputArmed").equals(true)
                        && ((java.util.Vector) Host.get(DialogBox.class, "options")).size() == 2;
            }
        }));
    }

    /** The last press closes the box, the script returns the map, and the player walks again. */
    private static void closeAndWalk() throws Exception {
        assertTrue(pressUntil(FIRE, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !DialogBox.showing;
            }
        }));
        assertTrue("play goes on", Host.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // loadState is a byte, so it is compared with a boxed Byte. Until it is back to 1,
                // the walk press below would not move the player.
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
                // text can be null before any say has run.
                return DialogBox.showing && text != null && new String(text).startsWith(start);
            }
        };
    }

    private static Callable<Boolean> selected(final int index) {
        return new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The byte cast matters, because a Byte never equals an Integer.
                return Host.get(DialogBox.class, "selectedIndex").equals((byte) index);
            }
        };
    }

    /** Presses the key until the condition holds (checked before each press), at most 20 times. */
    private static boolean pressUntil(int key, Callable<Boolean> done) throws Exception {
        // The condition is checked before each press, so no extra press lands once it holds. The
        // 150 ms sleep lets the game react first.
        for (int i = 0; i < 20 && !done.call(); i++) {
            Host.press(key);
            Thread.sleep(150);
        }
        // Checked again, so the last of the 20 presses still counts.
        return done.call();
    }

    /**
     * Issue 28 (3): a say text that ends in a colour mark (backslash, digit) shows without the
     * mark. (32): a message wrapped at a blank line keeps the empty line and the next line whole.
     */
    @Test
    public void aSayEndingInAColourMarkShowsAndWrappingKeepsBlankLines() throws Exception {
        Host.toMap();
        MainCanvas.getInstance().onAction(Host.push(new DataStream(MainCanvas.mapView), "Take the \\3red\\0 key.\\3", -1, 0), "say");
        // Every mark is gone, the trailing one included.
        assertTrue(says("Take the red key.").call());
        assertTrue(pressUntil(FIRE, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !DialogBox.showing;
            }
        }));

        java.util.Vector lines = new java.util.Vector();
        // All three words fit the width, so only the newlines split the text. The empty middle
        // line must stay.
        Util.wrapText("One\n\nTwo", MainCanvas.font, MainCanvas.canvasWidth, MainCanvas.canvasWidth, lines);
        assertEquals("[One, , Two]", lines.toString());
    }
}
