/*
 * Drives the running game through its main menu and pause paths with key presses and reflection,
 * starting each test from the menu or a new game through the Host helpers. Host.choose picks an
 * entry, and the screen's byte "state" field is then awaited to confirm the page it opened. The
 * more-games and exit tests end the program, so they share assertEndedAndRestart, which waits for
 * the old loop and MIDlet to go and then starts the program again for later tests. The volume and
 * host-pause tests step the volume back down to zero before they finish.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Host.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.junit.runner.RunWith;

import basic.BeginMidlet;

/**
 * Issue 18: the main menu's other entries (help, volume, more games, exit), the host's pause,
 * the pause menu and flying, each from wherever the shared game is.
 */
@RunWith(Host.class)
public class MenuTest {
    /** Waits until the game's loop has ended with its MIDlet, then starts the program again. */
    static void assertEndedAndRestart() throws Exception {
        // The loop thread and MIDlet are captured before waiting, so the check compares against
        // the instances that were running before the program ended.
        final Thread loop = (Thread) Host.get(MainCanvas.class, "thread");
        // The bridge class is loaded through the MIDlet's class loader and reached by reflection,
        // so it is the class the running MIDlet sees.
        final Class<?> bridge = MIDlet.class.getClassLoader().loadClass("org.microemu.MIDletBridge");
        final MIDlet game = BeginMidlet.getInstance();
        assertTrue("the program ended", Host.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Both conditions must hold: the old loop thread has died and the bridge reports a
                // MIDlet other than the captured one.
                return !loop.isAlive() && bridge.getMethod("getCurrentMIDlet").invoke(null) != game;
            }
        }));
        // initMIDlet(true) on the emulator starts the program again, so the next test has a game
        // to drive.
        Object emulator = bridge.getMethod("getMicroEmulator").invoke(null);
        emulator.getClass().getMethod("initMIDlet", boolean.class).invoke(emulator, true);
    }

    @Test
    public void helpShowsItsTextAndGoesBack() throws Exception {
        MainMenuScreen menu = Host.toMenu();
        // Entry 1 opens state 4, where the help text shows; RSK goes back to state 2.
        Host.choose(menu, 1);
        Host.waitState(menu, 4);
        assertTrue((String) Host.get(menu, "text"), ((String) Host.get(menu, "text")).startsWith("A hero walks"));
        Host.press(RSK);
        Host.waitState(menu, 2);
    }

    @Test
    public void volumeStepsByFiveAndZeroReleasesThePlayer() throws Exception {
        MainMenuScreen menu = Host.toMenu();
        Host.choose(menu, 2);
        Host.waitState(menu, 8);
        // One UP press must raise the volume from zero in a step of five, and the menu music
        // player then appears.
        Host.press(UP);
        assertTrue(MainCanvas.musicVolume > 0 && MainCanvas.musicVolume % 5 == 0);
        assertTrue("the menu music plays", Host.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Host.get(MainCanvas.class, "player") != null;
            }
        }));
        // Pressing DOWN until zero leaves the volume at zero for later tests; at zero the player
        // field must be null.
        while (MainCanvas.musicVolume > 0) {
            Host.press(DOWN);
        }
        assertNull(Host.get(MainCanvas.class, "player"));
        Host.press(RSK);
        Host.waitState(menu, 2);
    }

    @Test
    public void hostPauseShowsThePausedScreenStopsMusicAndAKeyResumes() throws Exception {
        MainMenuScreen menu = Host.toMenu();
        Host.choose(menu, 2);
        Host.waitState(menu, 8);
        Host.press(UP);
        assertTrue(Host.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Player p = (Player) Host.get(MainCanvas.class, "player");
                return p != null && p.getState() == Player.STARTED;
            }
        }));
        // pauseApp is protected in MIDlet, so it is made accessible and invoked directly, as the
        // host would pause the program.
        Method pauseApp = MIDlet.class.getDeclaredMethod("pauseApp");
        pauseApp.setAccessible(true);
        pauseApp.invoke(BeginMidlet.getInstance());
        assertTrue("paused screen", BeginMidlet.paused);
        // The pause leaves the player PREFETCHED rather than releasing it, so the resume below can
        // start it again.
        assertEquals(Player.PREFETCHED, ((Player) Host.get(MainCanvas.class, "player")).getState());
        Thread.sleep(800); // the pause takes keys after 5 frames
        Host.press(RSK);
        assertTrue("resumed", Host.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !BeginMidlet.paused;
            }
        }));
        assertEquals(Player.STARTED, ((Player) Host.get(MainCanvas.class, "player")).getState());
        assertEquals((byte) 8, Host.get(menu, "state")); // the resuming key did not go back too
        // Steps the volume back to zero, which releases the player before the next test.
        while (MainCanvas.musicVolume > 0) {
            Host.press(DOWN);
        }
    }

    @Test
    public void pauseMenuShowsHelpAndGoesBackToTheMainMenu() throws Exception {
        // In a new game RSK opens the pause menu; RIGHT selects entry 1, which sets the help text,
        // and a second RIGHT with LSK leads to the main menu.
        Host.newGame();
        Host.press(RSK);
        assertTrue(Host.topView() instanceof PauseMenu);
        Host.press(RIGHT);
        assertEquals((byte) 1, Host.get(Host.topView(), "selected"));
        assertTrue(PauseMenu.dialogText, PauseMenu.dialogText.startsWith("Arrows"));
        Host.press(RIGHT);
        Host.press(LSK);
        assertTrue("main menu", Host.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Host.topView() instanceof MainMenuScreen;
            }
        }));
    }

    @Test
    public void flyingSwapsSpriteAndStepAndLandingRestoresThem() throws Exception {
        Host.newGame();
        final Enemy player = GameWorld.player;
        // The fly tile lies two tiles north of the start: two separate presses (not a run) reach it.
        Host.press(UP);
        Thread.sleep(500);
        Host.press(UP);
        assertTrue("flying", Host.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return "/flya.sprite".equals(player.animation.path);
            }
        }));
        assertTrue(player.flying);
        // While flying the hit box is 10 wide; landing must bring it back to 8.
        assertEquals(10, player.hitBoxWidth);
        assertEquals("/flyb.sprite", player.auxSprite.path);
        assertTrue("landed", Host.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return "/actor1.sprite".equals(player.animation.path) && player.hitBoxWidth == 8 && !player.flying;
            }
        }));
        assertEquals(56 + 48, player.posX); // three tiles east on the flight's route
    }

    @Test
    public void moreGamesReachesPlatformRequest() throws Exception {
        // Vector is synchronized, so the listener called by the emulator and the polling callable
        // can share it.
        final Vector<String> messages = new Vector<String>();
        Class<?> listener = MIDlet.class.getClassLoader().loadClass("org.microemu.app.ui.MessageListener");
        // A dynamic proxy is registered as the emulator's message listener; each message's third
        // argument is recorded as text, and the test waits for the platform request's address
        // among them.
        MIDlet.class.getClassLoader().loadClass("org.microemu.app.ui.Message").getMethod("addListener", listener).invoke(null,
                Proxy.newProxyInstance(listener.getClassLoader(), new Class<?>[] {listener}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        messages.add(String.valueOf(args[2]));
                        return null;
                    }
                }));
        MainMenuScreen menu = Host.toMenu();
        // Entry 3 opens state 6, whose LSK confirms the platform request, and the request ends the
        // program.
        Host.choose(menu, 3);
        Host.waitState(menu, 6);
        Host.press(LSK);
        assertTrue("platformRequest", Host.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return messages.toString().contains("http://localhost/");
            }
        }));
        assertEndedAndRestart();
    }

    @Test
    public void exitEndsTheProgram() throws Exception {
        MainMenuScreen menu = Host.toMenu();
        // Entry 4 opens state 5, whose LSK ends the program.
        Host.choose(menu, 4);
        Host.waitState(menu, 5);
        Host.press(LSK);
        assertEndedAndRestart();
    }
}
