package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;

import org.microemu.MIDletBridge;

/**
 * Runs each test method inside MicroEmulator (@RunWith(Host.class)): the emulator starts once,
 * headless, with the program's classes on its own class loader, as it runs the game, so that
 * resources, RecordStore, Image and Graphics are the host's. The test class is loaded again by
 * that loader and its method is called there.
 */
public class Host extends BlockJUnit4ClassRunner {
    static final String MIDLET = "unnamed.Host$Idle";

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

    /** Starts the emulator on first use and returns the running MIDlet. */
    public static synchronized MIDlet start() throws InterruptedException {
        if (MIDletBridge.getCurrentMIDlet() == null) {
            String path = new File("target/classes").getAbsolutePath() + File.pathSeparator
                    + new File("target/test-classes").getAbsolutePath();
            final String[] args = {"--appclasspath", path, "--resizableDevice", "240", "320", MIDLET};
            new Thread(new Runnable() {
                public void run() {
                    org.microemu.app.Headless.main(args);
                }
            }).start();
            for (int i = 0; i < 300 && MIDletBridge.getCurrentMIDlet() == null; i++) {
                Thread.sleep(100);
            }
        }
        return MIDletBridge.getCurrentMIDlet();
    }

    /** Puts a data file that a test builds on the class path, where the program finds it. */
    public static void writeResource(String path, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(new File("target/test-classes", path));
        out.write(data);
        out.close();
    }

    /** The MIDlet that holds the emulator while the program's classes are tested on their own. */
    public static class Idle extends MIDlet {
        protected void startApp() {
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
        }
    }
}
