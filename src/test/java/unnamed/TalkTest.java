package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Issue 13: walking into the elder on m1 runs its touch entry; its lines show one after another,
 * the yes/no choice moves with up and down, each answer has its own reply, play goes on after.
 */
@RunWith(Host.class)
public class TalkTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, RSK = -7;

    @Test
    public void walkingIntoTheElderTalksAndAsks() throws Exception {
        Host.start();
        newGame();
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

    /** From wherever the shared game is: the music question, the menu's new-game entry. */
    private static void newGame() throws Exception {
        if (Host.topView() instanceof GameWorld) {
            // A map is already running: the new-game entry's own script method starts over.
            Object menu = Host.get(MainCanvas.class, "menuView");
            Method run = MainMenuScreen.class.getDeclaredMethod("runScript", String.class);
            run.setAccessible(true);
            run.invoke(menu, "newGame");
        }
        for (int i = 0; i < 30 && !(Host.topView() instanceof GameWorld); i++) {
            Object top = Host.topView();
            if (top instanceof DialogScreen) {
                Host.press(RSK);
            } else if (top instanceof MainMenuScreen && Host.get(top, "state").equals((byte) 2)
                    && !Host.get(top, "selectedMenu").equals((byte) 0)) {
                Host.press(UP);
            } else if (top instanceof MainMenuScreen) {
                Host.press(FIRE);
            }
            Thread.sleep(300);
        }
        assertTrue("new game on m1", Host.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Host.topView() instanceof GameWorld && Host.get(GameWorld.class, "loadState").equals((byte) 1) && GameWorld.player != null
                        && GameWorld.player.posX == 56 && GameWorld.player.posY == 64 && LabelStore.labels[10] == 0;
            }
        }));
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
