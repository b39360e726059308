/*
 * Draws a pause panel with three selectable options and turns key flags from FlagSet into events
 * sent to a shared MainCanvas. onUpdate moves the selection between 0 and 2 and, on confirm, sends
 * event 2010 with argument 0 for option 0, or clears GameWorld.hookKeys and sends it with argument
 * 1 for option 2. render queues option images, labels and text through SpriteRenderer. layout must
 * run before the first render, since it fills the option position arrays and the static origin
 * that render reads.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Pause overlay with three options: continue the game, an information page
 * showing {@link #dialogText}, and return to the main menu.
 */
public final class PauseMenu extends Component
{
    public SpriteFrame overlay;
    private static short originX;
    private static short originY;
    private short[] optionX;
    private short[] optionY;
    private byte selected = 0;
    /**
     * Static, so each new PauseMenu replaces the navigator used by every instance.
     */
    private static MainCanvas navigator;
    public static String dialogText;

    public PauseMenu(int width, int height, MainCanvas nav)
    {
        super(width, height);
        PauseMenu.navigator = nav;
    }

    public final void onUpdate()
    {
        if (FlagSet.testAndClear(65664))
        {
            if (selected < 2) selected++;
        }
        else if (FlagSet.testAndClear(32800))
        {
            if (selected > 0) selected--;
        }
        else if (FlagSet.testAndClear(524288))
        {
            // This flag sends the same event as confirming option 0, whatever option is selected.
            navigator.handleEvent(2010, 0, 0);
        }
        else if (FlagSet.testAndClear(262144))
        {
            // Option 1 has no case, so confirming it leaves the menu showing the information page.
            switch (selected)
            {
                case 0:
                    navigator.handleEvent(2010, 0, 0);
                    break;

                case 2:
                    if (GameWorld.hookKeys != null)
                    {
                        GameWorld.hookKeys.removeAllElements();
                        GameWorld.hookKeys = null;
                    }
                    navigator.handleEvent(2010, 1, 0);
                    break;
            }
        }
    }

    public final void onStart()
    {
    }

    public final void onStop()
    {
    }

    public final void render(Graphics g)
    {
        // The panel is 157 by 162 pixels, drawn 10 pixels right of and 30 below the centred
        // origin.
        int cx = originX + 10;
        int cy = originY + 30;
        int cw = 137 + 20;
        int ch = 142 + 20;
        PopupPanel.drawBackdrop(g);
        overlay.draw(cx, cy, cw, ch);

        int i;
        for (i = 0; i < 3; i++)
        {
            if (selected != i)
            {
                // With option 0 selected, the loop reads slot 3 - i: i = 1 draws slot 2 and i = 2
                // draws slot 1, so each unselected option is still drawn once, and slot 3 is never
                // read because i = 0 is skipped.
                if (selected == 0)
                {
                    SpriteRenderer.queueImage(76, optionX[3 - i], optionY[3 - i], 20);
                    SpriteRenderer.queueDraw(43, optionX[3 - i] + 11, optionY[3 - i] + 4, 0, 13 * (3 - i), 25, 13, 20);
                }
                else
                {
                    SpriteRenderer.queueImage(76, optionX[i], optionY[i], 20);
                    SpriteRenderer.queueDraw(43, optionX[i] + 11, optionY[i] + 4, 0, 13 * i, 25, 13, 20);
                }
            }
        }
        // The selected option is queued last with image 75, 2 pixels higher, so it is drawn over
        // the others; its label is cut from the 13-pixel row 13 * selected of image 43.
        SpriteRenderer.queueImage(75, optionX[selected], optionY[selected] - 2, 20);
        SpriteRenderer.queueDraw(43, optionX[selected] + 11, optionY[selected] + 4, 0, 13 * selected, 25, 13, 20);
        switch (selected)
        {
            case 0:
            case 2:
                if (selected == 0)
                {
                    SpriteRenderer.queueText("\u7ee7\u7eed\u6e38\u620f?", MainCanvas.canvasWidth / 2, originY + 95, 17, 16777215, 2000);
                }
                else
                {
                    SpriteRenderer.queueText("\u8fd4\u56de\u4e3b\u83dc\u5355?", MainCanvas.canvasWidth / 2, originY + 95, 17, 16777215, 2000);
                }
                SpriteRenderer.queueText("\u786e\u5b9a", originX + 18, originY + 190, 36, 16777215, 2000);
                SpriteRenderer.queueText("\u53d6\u6d88", originX + 160, originY + 190, 40, 16777215, 2000);
                break;

            case 1:
                // The information page scrolls dialogText inside a box 137 wide and 148 tall.
                Util.drawScrollingText(dialogText, originX + 20, originY + 37, 137, 148, 20, 0);
                break;
        }
    }

    public final void layout(int w, int h)
    {
        // The origin centres a 176 by 220 area: a 240 by 320 screen gives origin (32, 50), so
        // optionX becomes {48, 78, 110} and every optionY becomes 64.
        originX = (short)((screenWidth - 176) / 2);
        originY = (short)((screenHeight - 220) / 2);
        optionX = new short[]{16, 46, 78};
        optionY = new short[]{14, 14, 14};
        for (int i = 0; i < optionX.length; i++)
        {
            optionX[i] += originX;
            optionY[i] += originY;
        }
    }

}
