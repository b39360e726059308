package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen modal showing a single image, an animation, or the music
 * on/off prompt, selected by {@link #mode}.
 */
public final class DialogScreen extends Component
{
    /**
     * Display mode. 1 = show {@link #image} until {@link #timer} runs out.
     * 2 = play {@link #animation} until its frame reaches {@link #endFrame}.
     * 3 = music on/off prompt.
     */
    public static byte mode;
    /** Static image for mode 1. */
    public static Image image;
    /** Draw origin X for mode 1 and animation origin for mode 2. */
    public static short imageX;
    /** Draw origin Y for mode 1 and animation origin for mode 2. */
    public static short imageY;
    /**
     * Mode 1 countdown. It dismisses on the tick where the counter drops below zero, so a value of
     * n lasts n + 1 ticks.
     */
    public static short timer;
    /** Animation instance for mode 2. */
    public static Sprite animation;
    /**
     * Mode 2 closes on the first frame index at or above this value.
     */
    public static byte endFrame;
    public short bgRed, bgGreen, bgBlue;

    public DialogScreen(int w, int h)
    {
        super(w, h);
    }

    /**
     * Input handler. In mode 3, "yes" sets the music volume to 50 and "no"
     * sets it to 0; either answer closes the screen.
     */
    @Override
    public final void onUpdate()
    {
        if (mode == 3)
        {
            // Either answer stores the volume and then closes the screen through its eventId.
            if (FlagSet.testAndClear(0x00040000))
            {
                MainCanvas.musicVolume = 50;
                screen.handleEvent(eventId, 0, 0);
            }
            else if (FlagSet.testAndClear(0x00080000))
            {
                MainCanvas.musicVolume = 0;
                screen.handleEvent(eventId, 0, 0);
            }
        }
    }

    /**
     * Tick: mode 1 counts down {@link #timer} then auto-dismisses; mode 2
     * advances the animation and dismisses once the frame reaches
     * {@link #endFrame}.
     */
    @Override
    public final void onStart()
    {
        // Only modes 1 and 2 close by themselves; mode 3 waits for input in onUpdate.
        if (mode == 1)
        {
            timer--;
            if (timer < 0)
            {
                screen.handleEvent(eventId, 0, 0);
            }
        }
        else if (mode == 2)
        {
            animation.tick();
            if (animation.getFrame() >= endFrame)
            {
                screen.handleEvent(eventId, 0, 0);
            }
        }
    }

    public final void onStop()
    {
    }

    /**
     * Paints a solid screen-size rect. Mode 1 draws {@link #image} at
     * (imageX, imageY). Mode 2 draws the animation there. Mode 3
     * draws the music prompt.
     */
    public final void render(Graphics g)
    {
        // The clip is reset to the full canvas first, so an earlier narrower clip cannot limit the
        // background fill.
        g.setClip(0, 0, MainCanvas.canvasWidth, MainCanvas.canvasHeight);
        g.setColor(bgRed, bgGreen, bgBlue);
        g.fillRect(0, 0, MainCanvas.canvasWidth, MainCanvas.canvasHeight);
        if (mode == 1)
        {
            // Anchor 3 centres the image on imageX and imageY, not its top-left corner.
            g.drawImage(image, imageX, imageY, 3);
            return;
        }
        else if (mode == 2)
        {
            animation.drawAt(imageX, imageY);
            return;
        }
        else if (mode == 3)
        {
            g.setColor(0xffffff);
            // Anchor 33 places the text by its bottom edge, centred horizontally. Below, 36
            // anchors bottom-left and 40 anchors bottom-right, next to the soft keys.
            g.drawString("\u662f\u5426\u5f00\u542f\u97f3\u4e50",
                MainCanvas.canvasWidth / 2, MainCanvas.canvasHeight / 2, 33);
            g.drawString("\u662f", 5, MainCanvas.canvasHeight - 5, 36);
            g.drawString("\u5426", MainCanvas.canvasWidth - 5, MainCanvas.canvasHeight - 5, 40);
            return;
        }
    }

}
