/*
 * Abstract base for screen-like components: subclasses supply render and the lifecycle hooks, and
 * renderState dispatches each paint by the state byte, which setState changes while zeroing the
 * frame counter.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Component {

    public static short screenWidth;

    public static short screenHeight;
    public byte state = 1;
    public byte frame;
    public boolean visible = true;
    public boolean active = true;
    public boolean enabled = true;
    public int eventId;
    public MainCanvas screen;

    public abstract void render(Graphics graphics);

    public abstract void onStop();

    public abstract void onStart();

    public abstract void onUpdate();

    /**
     * Writes the static screen size shared by every component, so the most recently constructed
     * component decides it for all.
     */
    public Component(int width, int height) {
        screenWidth = (short) width;
        screenHeight = (short) height;
    }

    public final void renderState(Graphics graphics) {
        // State 0 calls onStop instead of drawing, and any state other than 0 or 1 draws nothing.
        switch (this.state) {
            case 0:
                onStop();
                return;
            case 1:
                render(graphics);
                return;
        }
        return;
    }

    public final void setState(int state) {
        this.frame = 0;
        this.state = (byte) state;
    }
}
