package unnamed;

import static org.junit.Assert.*;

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
    static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;

    /** Brings the game to the main menu's list, the way a player does, and returns the menu. */
    static MainMenuScreen menu() throws Exception {
        Host.start();
        for (int i = 0; i < 60; i++) {
            Object top = Host.topView();
            if (top instanceof MainMenuScreen) {
                if (!(Boolean) Host.get(top, "sliding")) {
                    if ((Byte) Host.get(top, "state") == 2) {
                        return (MainMenuScreen) top;
                    }
                    Host.press(RSK); // back from a panel
                }
            } else if (top instanceof DialogScreen && DialogScreen.mode == 3) {
                Host.press(RSK); // no music
            } else if (top instanceof GameWorld && mapReady()) {
                Host.press(RSK); // the pause menu, then its back-to-menu option
            } else if (top instanceof PauseMenu) {
                Host.press(RIGHT);
                Host.press(RIGHT);
                Host.press(LSK);
            }
            Thread.sleep(300);
        }
        fail("main menu not reached from " + Host.topView());
        return null;
    }

    static boolean mapReady() throws Exception {
        return MainCanvas.mapView.state == 1 && (Byte) Host.get(GameWorld.class, "loadState") == 1 && GameWorld.locked;
    }

    /** Moves the menu's selection to the entry (clamped at both ends) and confirms it. */
    static void choose(final MainMenuScreen menu, final int entry) throws Exception {
        for (int i = 0; i < 4; i++) {
            Host.press(UP);
        }
        for (int i = 0; i < entry; i++) {
            Host.press(DOWN);
        }
        assertEquals((byte) entry, Host.get(menu, "selectedMenu"));
        Host.press(FIRE);
    }

    static void waitState(final MainMenuScreen menu, final int state) throws Exception {
        assertTrue("menu state " + state, Host.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return (Byte) Host.get(menu, "state") == state && !(Boolean) Host.get(menu, "sliding");
            }
        }));
    }

    /** Starts a new game in an empty slot and waits until the map takes input. */
    static void newGame() throws Exception {
        MainMenuScreen menu = menu();
        choose(menu, 0);
        waitState(menu, 3);
        int slot = 0;
        while (!GameWorld.levelMessages[slot].equals("")) {
            slot++;
        }
        while ((Byte) Host.get(menu, "selectedSlot") != slot) {
            Host.press(DOWN);
        }
        Host.press(FIRE);
        assertTrue("map ready", Host.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Host.topView() instanceof GameWorld && mapReady();
            }
        }));
    }

    /** Waits until the game's loop has ended with its MIDlet, then starts the program again. */
    static void assertEndedAndRestart() throws Exception {
        final Thread loop = (Thread) Host.get(MainCanvas.class, "thread");
        final Class<?> bridge = MIDlet.class.getClassLoader().loadClass("org.microemu.MIDletBridge");
        final MIDlet game = BeginMidlet.getInstance();
        assertTrue("the program ended", Host.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !loop.isAlive() && bridge.getMethod("getCurrentMIDlet").invoke(null) != game;
            }
        }));
        Object emulator = bridge.getMethod("getMicroEmulator").invoke(null);
        emulator.getClass().getMethod("initMIDlet", boolean.class).invoke(emulator, true);
    }

    @Test
    public void helpShowsItsTextAndGoesBack() throws Exception {
        MainMenuScreen menu = menu();
        choose(menu, 1);
        waitState(menu, 4);
        assertTrue((String) Host.get(menu, "text"), ((String) Host.get(menu, "text")).startsWith("A hero walks"));
        Host.press(RSK);
        waitState(menu, 2);
    }

    @Test
    public void volumeStepsByFiveAndZeroReleasesThePlayer() throws Exception {
        MainMenuScreen menu = menu();
        choose(menu, 2);
        waitState(menu, 8);
        Host.press(UP);
        assertTrue(MainCanvas.musicVolume > 0 && MainCanvas.musicVolume % 5 == 0);
        assertTrue("the menu music plays", Host.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Host.get(MainCanvas.class, "player") != null;
            }
        }));
        while (MainCanvas.musicVolume > 0) {
            Host.press(DOWN);
        }
        assertNull(Host.get(MainCanvas.class, "player"));
        Host.press(RSK);
        waitState(menu, 2);
    }

    @Test
    public void hostPauseShowsThePausedScreenStopsMusicAndAKeyResumes() throws Exception {
        MainMenuScreen menu = menu();
        choose(menu, 2);
        waitState(menu, 8);
        Host.press(UP);
        assertTrue(Host.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Player p = (Player) Host.get(MainCanvas.class, "player");
                return p != null && p.getState() == Player.STARTED;
            }
        }));
        Method pauseApp = MIDlet.class.getDeclaredMethod("pauseApp");
        pauseApp.setAccessible(true);
        pauseApp.invoke(BeginMidlet.getInstance());
        assertTrue("paused screen", BeginMidlet.loading);
        assertEquals(Player.PREFETCHED, ((Player) Host.get(MainCanvas.class, "player")).getState());
        Thread.sleep(800); // the pause takes keys after 5 frames
        Host.press(RSK);
        assertTrue("resumed", Host.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !BeginMidlet.loading;
            }
        }));
        assertEquals(Player.STARTED, ((Player) Host.get(MainCanvas.class, "player")).getState());
        assertEquals((byte) 8, Host.get(menu, "state")); // the resuming key did not go back too
        while (MainCanvas.musicVolume > 0) {
            Host.press(DOWN);
        }
    }

    @Test
    public void pauseMenuShowsHelpAndGoesBackToTheMainMenu() throws Exception {
        newGame();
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
        newGame();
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
        assertTrue(player.frozen);
        assertEquals(10, player.hitBoxWidth);
        assertEquals("/flyb.sprite", player.auxSprite.path);
        assertTrue("landed", Host.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return "/actor1.sprite".equals(player.animation.path) && player.hitBoxWidth == 8 && !player.frozen;
            }
        }));
        assertEquals(56 + 48, player.posX); // three tiles east on the flight's route
    }

    @Test
    public void moreGamesReachesPlatformRequest() throws Exception {
        final Vector<String> messages = new Vector<String>();
        Class<?> listener = MIDlet.class.getClassLoader().loadClass("org.microemu.app.ui.MessageListener");
        MIDlet.class.getClassLoader().loadClass("org.microemu.app.ui.Message").getMethod("addListener", listener).invoke(null,
                Proxy.newProxyInstance(listener.getClassLoader(), new Class<?>[] {listener}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        messages.add(String.valueOf(args[2]));
                        return null;
                    }
                }));
        MainMenuScreen menu = menu();
        choose(menu, 3);
        waitState(menu, 6);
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
        MainMenuScreen menu = menu();
        choose(menu, 4);
        waitState(menu, 5);
        Host.press(LSK);
        assertEndedAndRestart();
    }
}
