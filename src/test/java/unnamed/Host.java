package unnamed;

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
    static final String MIDLET = "basic.BeginMidlet";

    public Host(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    protected Statement methodInvoker(final FrameworkMethod method, Object test) {
        return new Statement() {
            public void evaluate() throws Throwable {
                Class<?> inside = Class.forName(method.getDeclaringClass().getName(), true, start().getClass().getClassLoader());
                Method m = inside.getMethod(method.getName());
                try {
                    m.invoke(inside.newInstance());
                } catch (InvocationTargetException e) {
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
        if (BeginMidlet.getInstance() != null) {
            return BeginMidlet.getInstance();
        }
        if (MIDletBridge.getMicroEmulator() == null) {
            String path = new File("target/classes").getAbsolutePath() + File.pathSeparator
                    + new File("target/test-classes").getAbsolutePath();
            final String[] args = {"--appclasspath", path, "--resizableDevice", "240", "320", MIDLET};
            new Thread(new Runnable() {
                public void run() {
                    org.microemu.app.Headless.main(args);
                }
            }).start();
        }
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
        Thread.sleep(200);
        canvas.keyReleased(keyCode);
    }

    /** The game's top view, index 0 of MainCanvas.views (read in one step; the loop may replace it). */
    public static Object topView() throws ReflectiveOperationException {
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
        return condition.call();
    }

    /** Reads a field, private or not, of an object, or a static one when given its class. */
    public static Object get(Object owner, String name) throws ReflectiveOperationException {
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner instanceof Class ? null : owner);
    }
}
