package basic;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.MainCanvas;

/**
 * The constructor, not startApp, creates the canvas and shows it, so this runs once per MIDlet
 * instance. The thread starts with the MIDlet (startThread starts it once only), when the host
 * has made this MIDlet current and its resources can be found.
 */
public class BeginMidlet extends MIDlet {

    private static BeginMidlet instance;
    private MainCanvas canvas;
    private static int stateCode = 1;
    public static boolean exitRequested = false;
    public static boolean paused = true;
    private static String pageUrl;
    public static boolean urlPending;

    public BeginMidlet() {
        // Set before anything else so that getInstance and destroy can reach this MIDlet while the
        // canvas is being built.
        instance = this;
        if (this.canvas == null) {
            this.canvas = new MainCanvas();
        }
        paused = false;
        Display.getDisplay(this).setCurrent(this.canvas);
    }

    protected void startApp() {
        this.canvas.startThread();
    }

    protected void pauseApp() {
        MainCanvas.pauseGame();
    }

    protected void destroyApp(boolean unconditional) {
        this.notifyDestroyed();
    }

    public static final BeginMidlet getInstance() {
        return instance;
    }

    public static void requestExit() {
        exitRequested = true; 
    }

    /**
     * Only records the address and raises urlPending; launchUrl is what passes it to
     * platformRequest.
     */
    public static void openUrl(String url) {
        urlPending = true; 
        pageUrl = url;
        exitRequested = true;
    }

    public static void destroy() {
        try {
            // Throws a NullPointerException, which the catch below prints, if no instance has been
            // constructed yet.
            instance.destroyApp(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void launchUrl() {
        // Cleared before the request so that a failing platformRequest does not leave the request
        // pending and repeat it.
        urlPending = false;
        try {
            platformRequest(pageUrl);
        } catch (ConnectionNotFoundException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            ;
        }
    }
}
