package unnamed;

/**
 * Actor that can flicker: while {@link #blinkCounter} is positive, every
 * other paint call is skipped.
 */
public final class BlinkingSprite extends Actor
{
    public static byte MODE_NONE     = 0;
    public static byte MODE_SHOW     = 2;
    public static byte MODE_HIDE     = 3;
    public static byte MODE_BLINK    = 4;
    public static byte MODE_DONE     = 5;
    public static byte MODE_LAST     = 6;
    public byte mode;
    public String text = "";
    public boolean triggered;
    public byte blinkCounter;

    public BlinkingSprite(GameWorld world, int frameId)
    {
        super(world);
        super.frameIndex = (short)frameId;
        super.speed = 2;
    }

    /**
     * Respects {@link #blinkCounter} for flicker rendering.
     *
     * <p>Decrements the counter per call and skips the paint whenever the
     * decremented value is even, creating the blink effect.</p>
     *
     * @param x screen x
     * @param y screen y
     */
    public final void paint(int x, int y)
    {
        // A counter of zero or less paints on every call.
        if (blinkCounter > 0)
        {
            blinkCounter--;
            // Even results skip the paint. Example: starting at 4, the values 3, 2, 1, 0 give
            // paint, skip, paint, skip, then the sprite stays visible.
            if (blinkCounter % 2 == 0)
            {
                return;
            }
        }
        super.paint(x, y);
    }

}
