package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;

import org.microemu.MIDletBridge;

import basic.BeginMidlet;

/**
 * Runs each test method inside MicroEmulator (@RunWith(Host.class)): the emulator starts once,
 * headless, with the program's classes on its own class loader, as it runs the game, so that
 * resources, RecordStore, Image and Graphics are the host's. The program itself runs there from
 * its MIDlet. The test class is loaded again by that loader and its method is called there.
 */
public class Host extends BlockJUnit4ClassRunner {
    /**
     * Compared with the running MIDlet's class name to tell the game from the emulator's launcher.
     */
    static final String MIDLET = "basic.BeginMidlet";
    /** The host's key codes: arrows, fire, the soft keys, and key 0 (the digits follow it). */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7, KEY0 = 48;

    public Host(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    protected Statement methodInvoker(final FrameworkMethod method, Object test) {
        return new Statement() {
            public void evaluate() throws Throwable {
                // Loading the test class through the game's class loader makes its static fields
                // the running game's. The instance JUnit built outside is not used.
                Class<?> inside = Class.forName(method.getDeclaringClass().getName(), true, start().getClass().getClassLoader());
                Method m = inside.getMethod(method.getName());
                try {
                    // This requires a public no-argument test method and a public no-argument
                    // constructor.
                    m.invoke(inside.newInstance());
                } catch (InvocationTargetException e) {
                    // Unwrapped so an AssertionError from the test is reported as a failure and
                    // not as a reflection error.
                    throw e.getCause();
                }
            }
        };
    }

    /**
     * Starts the emulator on first use and returns the program's MIDlet once it runs (until then
     * the emulator's current MIDlet is its launcher). Inside the emulator's class loader, which
     * has its own copies of the org.microemu classes, the program's own instance is returned.
     */
    public static synchronized MIDlet start() throws InterruptedException {
        // Once the program runs, its own instance is returned without touching the emulator.
        if (BeginMidlet.getInstance() != null) {
            return BeginMidlet.getInstance();
        }
        // The emulator is launched only once per JVM. Its thread keeps running for all later
        // tests.
        if (MIDletBridge.getMicroEmulator() == null) {
            String path = new File("target/classes").getAbsolutePath() + File.pathSeparator
                    + new File("target/test-classes").getAbsolutePath();
            // Headless 240 × 320 device running the game's MIDlet, with both main and test classes
            // on its class path.
            final String[] args = {"--appclasspath", path, "--resizableDevice", "240", "320", MIDLET};
            new Thread(new Runnable() {
                public void run() {
                    org.microemu.app.Headless.main(args);
                }
            }).start();
        }
        // Waits at most 300 × 100 ms, about thirty seconds. If the game is still not running after
        // that, the launcher MIDlet is returned.
        for (int i = 0; i < 300 && !running(); i++) {
            Thread.sleep(100);
        }
        return MIDletBridge.getCurrentMIDlet();
    }

    private static boolean running() {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        return midlet != null && midlet.getClass().getName().equals(MIDLET);
    }

    /** Puts a data file that a test builds on the class path, where the program finds it. */
    public static void writeResource(String path, byte[] data) throws IOException {
        // The parent directory must already exist, or the stream throws before writing.
        FileOutputStream out = new FileOutputStream(new File("target/test-classes", path));
        out.write(data);
        out.close();
    }

    /**
     * Presses a key on the current canvas as the player does: held for about two frames of the
     * game's 80 ms loop, which reads a key only while it is down, then released.
     */
    public static void press(int keyCode) throws InterruptedException {
        MainCanvas canvas = (MainCanvas) Display.getDisplay(start()).getCurrent();
        canvas.keyPressed(keyCode);
        // 200 ms covers at least two 80 ms frames, so the loop sees the key down.
        Thread.sleep(200);
        canvas.keyReleased(keyCode);
    }

    /** The game's top view, index 0 of MainCanvas.views (read in one step; the loop may replace it). */
    public static Object topView() throws ReflectiveOperationException {
        // Copied to an array in one call, so a concurrent change by the game loop cannot leave
        // index 0 out of range between the size check and the read.
        Object[] views = ((Vector) get(MainCanvas.class, "views")).toArray();
        return views.length > 0 ? views[0] : null;
    }

    /**
     * Polls the condition every 100 ms for up to five seconds; returns whether it came true. (An
     * anonymous class, not a lambda: the emulator's class loader cannot read invokedynamic.)
     */
    public static boolean waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 50; i++) {
            if (condition.call()) {
                return true;
            }
            Thread.sleep(100);
        }
        // One last check after the final sleep, so a condition that turns true in the last
        // interval still counts.
        return condition.call();
    }

    /**
     * Brings the shared game from wherever it is to the main menu's list, the way a player does
     * (the music question's "no", the map's pause menu and its back-to-menu option, a panel's
     * back key), and returns the menu. Should that not get there, the game's own showMainMenu does.
     */
    public static MainMenuScreen toMenu() throws Exception {
        start();
        // Each round sleeps 300 ms plus any key hold. From round 60 the game's own showMainMenu is
        // called, leaving twenty rounds to settle.
        for (int i = 0; i < 80; i++) {
            Object top = topView();
            if (top instanceof MainMenuScreen) {
                // No keys are sent while the menu slides, since presses then could be lost or skip
                // a state.
                if (!(Boolean) get(top, "sliding")) {
                    if ((Byte) get(top, "state") == 2) {
                        return (MainMenuScreen) top;
                    }
                    // State 1 takes fire; any state other than 1 or 2 takes the back key.
                    press((Byte) get(top, "state") == 1 ? FIRE : RSK); // the title prompt; back from a panel
                }
            } else if (top instanceof GameWorld && DialogBox.showing) {
                press(FIRE); // a say box
            } else if (top instanceof DialogScreen && DialogScreen.mode == 3 || top instanceof PopupPanel || mapReady()) {
                press(RSK); // no music; out of the in-game menu; the map's pause menu
            } else if (top instanceof PauseMenu) {
                press(RIGHT);
                press(RIGHT);
                press(LSK);
            }
            if (i == 60) {
                MainCanvas.getInstance().showMainMenu();
            }
            Thread.sleep(300);
        }
        fail("main menu not reached from " + topView());
        return null;
    }

    /** Moves the main menu's selection to the entry (clamped at both ends) and confirms it. */
    public static void choose(MainMenuScreen menu, int entry) throws Exception {
        // Four presses up reach the top entry whatever was selected, so the down presses count
        // from 0.
        for (int i = 0; i < 4; i++) {
            press(UP);
        }
        for (int i = 0; i < entry; i++) {
            press(DOWN);
        }
        // The field is boxed as a Byte, so the expected value must be a byte for equals to match.
        assertEquals((byte) entry, get(menu, "selectedMenu"));
        press(FIRE);
    }

    /** Waits until the main menu has slid into the state. */
    public static void waitState(final MainMenuScreen menu, final int state) throws Exception {
        assertTrue("menu state " + state, waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return (Byte) get(menu, "state") == state && !(Boolean) get(menu, "sliding");
            }
        }));
    }

    /**
     * From wherever the shared game is: the main menu's new game in an empty save slot (when all
     * are used, the last one's "new"), until the map takes input.
     */
    public static void newGame() throws Exception {
        MainMenuScreen menu = toMenu();
        choose(menu, 0);
        waitState(menu, 3);
        int slot = 0;
        // Takes the first empty slot, stopping at 2; if all three are used, slot 2 is chosen and
        // asks the question below.
        while (slot < 2 && !GameWorld.levelMessages[slot].equals("")) {
            slot++;
        }
        // There is no cap here; this relies on the selection reaching the slot.
        while ((Byte) get(menu, "selectedSlot") != slot) {
            press(DOWN);
        }
        press(FIRE);
        if (!GameWorld.levelMessages[slot].equals("")) { // a used slot asks: continue (0) or new (1)
            assertTrue("slot question", waitPopup());
            while (PopupPanel.selectedIndex != 1) {
                press(DOWN);
            }
            press(FIRE);
        }
        assertTrue("map ready", waitMap());
    }

    /** The running map if it takes input, else a new game's. */
    public static void toMap() throws Exception {
        start();
        if (!waitMap()) {
            newGame();
        }
    }

    /** The map is on top, loaded, and takes input. */
    public static boolean mapReady() throws Exception {
        // loadState is a byte field, so it is compared against a boxed Byte.
        return topView() == MainCanvas.mapView && MainCanvas.mapView.state == 1 && GameWorld.locked
                && get(GameWorld.class, "loadState").equals((byte) 1);
    }

    /** Waits (up to ten seconds) until the map takes input. */
    public static boolean waitMap() throws Exception {
        Callable<Boolean> ready = new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return mapReady();
            }
        };
        // Two rounds of waitFor give up to about ten seconds.
        return waitFor(ready) || waitFor(ready);
    }

    /** Waits until a popup is up and settled, so that it takes a confirm. */
    public static boolean waitPopup() throws Exception {
        return waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return PopupPanel.visible && PopupPanel.state == 0;
            }
        });
    }

    /** Runs a map script command with its arguments (numbers or text) pushed as a script does. */
    public static void command(String name, Object... args) {
        // Each command gets a fresh script stack holding only its own arguments.
        MainCanvas.mapView.onAction(push(new DataStream(MainCanvas.mapView), args), name);
    }

    /** Pushes the arguments (numbers or text) on the script's stack as a script does; returns it. */
    public static DataStream push(DataStream script, Object... args) {
        for (int i = 0; i < args.length; i++) {
            Value v = new Value();
            if (args[i] instanceof String) {
                // Type 2 marks text; numbers keep the Value's default type and set only intValue.
                v.type = 2;
                v.stringValue = (String) args[i];
            } else {
                v.intValue = ((Number) args[i]).intValue();
            }
            script.valueStack.addElement(v);
        }
        return script;
    }

    /** Reads a field, private or not, of an object, or a static one when given its class. */
    public static Object get(Object owner, String name) throws ReflectiveOperationException {
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        // Only fields declared on that exact class are found, not inherited ones.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner instanceof Class ? null : owner);
    }

    /** Sets a static field, private or not. */
    public static void set(Class<?> owner, String name, Object value) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
