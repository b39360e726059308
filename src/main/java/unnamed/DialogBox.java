/*
 * Shows a framed dialogue box that types its text out one character per drawn frame, can follow it
 * with a selectable option list, and reports the outcome to its screen when it closes. setText or
 * showOptions loads content and reopens the box. onUpdate reads input flags from FlagSet to move
 * the text reveal, move the option cursor or start closing. render draws the current state and,
 * once mode reaches 4, calls screen.handleEvent with the closing mode and the selected index. Most
 * state is static, so all instances share one text, one option list and one mode: 1 is text, 2 is
 * options, 3 is text then options.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class DialogBox extends Component {

    private static SpriteFrame bubblePanel;
    public static Sprite portrait;
    /**
     * Horizontal advance per character: the font character width plus a one pixel gap. setText
     * divides the usable width by it.
     */
    private static byte charWidth = (byte)(MainCanvas.charWidth + 1);
    public static final byte lineHeight = (byte)(MainCanvas.fontHeight + 2);
    private short left;
    private short top;
    private short width;
    private short height;
    /**
     * Lines per page; setBounds fixes it at 3.
     */
    private static byte maxStep;
    /**
     * How many lines of the current page are being revealed, from 1 up to maxStep; drawDialog
     * raises it each time a line fills.
     */
    private static byte step;
    /**
     * Index of the first line on the current page; it advances by maxStep when a full page is
     * confirmed.
     */
    private static byte textPos;
    /**
     * Characters revealed so far on each line, one entry per line, capped at charsPerLine.
     */
    private static byte[] charTicks;
    private static char[] text = new char[0];
    private static String speaker;
    private static byte charsPerLine = 8;
    private static byte lineCount;
    public static byte padding = 8;
    /**
     * Updates left during which onUpdate ignores and discards input.
     */
    public static byte waitTicks;
    /**
     * Palette chosen by the colour marks in the text; entry 0 starts every page and colours the
     * speaker name. A mark digit indexes this array directly, so digits 0 to 8 are the usable
     * range.
     */
    private static int[] colors = new int[] {16776396, 16776960, 65535, 65280, 16711935, 12632256, 65535, 16777215, 0};
    /**
     * Colour of each character of the text after marks are removed: an index into colors, or -1
     * where no mark has been seen yet.
     */
    private byte[] colorIndex;
    /**
     * Mode that was active when the box was confirmed or cancelled; handleEvent receives it after
     * mode becomes 4.
     */
    private static byte savedMode;
    public static byte mode;
    /**
     * Set by render the first time the option list appears in mode 3; option input is handled only
     * after that.
     */
    private static boolean inputArmed;
    public static boolean showing;
    public static boolean parseSpeakers = true;
    /**
     * Set by drawDialog once the last character has been drawn, or when there is nothing to draw.
     */
    private boolean finished;
    /**
     * When set, the option list in mode 3 is answered by a synthetic key press after autoSkipCount
     * armed updates.
     */
    private static boolean autoSkip;
    private static byte autoSkipCount;
    private static byte autoSkipKey;
    /**
     * Set once the box has reported its result; render then draws nothing and onUpdate discards
     * input until setText or showOptions clears it.
     */
    private static boolean closed;
    private static Vector options = new Vector();
    private static SpriteFrame selectPanel;
    private short panelX;
    private short panelY;
    public short panelWidth;
    public short rowHeight;
    private static byte selectedIndex;
    /**
     * 1 to 4 for the recognised speaker groups, 0 otherwise; only reset clears it.
     */
    private static byte speakerId;

    /**
     * Uses only y, w and h; x and page are ignored, the left edge is fixed at 4 and each page
     * holds three lines.
     */
    public final void setBounds(int x, int y, int w, int h, int page) {
        left = 4;
        top = (short)y;
        width = (short)w;
        height = (short)h;
        maxStep = 3;
    }

    /**
     * Reopens the box with a new message: splits off an optional speaker prefix, strips colour
     * marks and cuts the rest into fixed-width lines. It must follow setBounds, because the line
     * width comes from width, and charsPerLine must come out above zero because it divides the
     * text length. For example, a width of 160 and a charWidth of 12 give (160 - 16) / 12 = 12
     * characters per line. Mode is not set here.
     */
    public final void setText(String message) {
        closed = false;
        showing = true;
        finished = false;
        charsPerLine = (byte)((width - (padding << 1)) / charWidth);
        int colonIndex;
        // The full-width colon is tried first, so it wins when both kinds of colon appear.
        if ((colonIndex = message.indexOf('：')) == -1) {
            colonIndex = message.indexOf(':');
        }

        if (colonIndex != -1) {
            speaker = message.substring(0, colonIndex);
            message = message.substring(colonIndex + 1, message.length()).trim();
            // Names in four groups map to speakerId 1 to 4. Any nonzero id hides the name bubble,
            // including an id left over from an earlier message.
            if (parseSpeakers) {
                if (!speaker.equals("夜云飞") && !speaker.equals("天尊")) {
                    if (!speaker.equals("凌若雨") && !speaker.equals("冰女")) {
                        if (!speaker.equals("凌若雪") && !speaker.equals("玄女")) {
                            if (speaker.equals("魔尊")) {
                                speakerId = 4;
                            }
                        } else {
                            speakerId = 3;
                        }
                    } else {
                        speakerId = 2;
                    }
                } else {
                    speakerId = 1;
                }

                if (speakerId != 0) {
                    speaker = null;
                }
            }
        } else {
            speaker = null;
        }

        // A backslash followed by a digit selects the colour of the following characters
        StringBuffer buffer = new StringBuffer(message);
        int length;
        int[] marks = new int[length = buffer.length()];

        // Walks backwards, so deleting a backslash and its digit never shifts a position not yet
        // visited. marks keeps one entry per original character: -2 for removed characters, and
        // the digit value on the character after the pair. For a\1bc the marks are -1, -2, -2, 1,
        // -1 and the text becomes abc.
        for (int i = length - 1; i >= 0; --i) {
            marks[i] = -1;
            if (buffer.charAt(i) == '\\') {
                buffer.deleteCharAt(i);
                marks[i] = -2;
                if (i + 1 < marks.length) {
                    marks[i + 1] = -2;
                    // A mark at the very end has no character after it to colour.
                    if (i + 2 < marks.length) {
                        marks[i + 2] = buffer.charAt(i) - 48;
                    }
                    buffer.deleteCharAt(i);
                }
            }
        }

        // Drops the entries of removed characters, so the remaining marks line up with the
        // shortened text.
        Vector indices = new Vector();

        int i;
        for (i = 0; i < marks.length; ++i) {
            if (marks[i] != -2) {
                indices.addElement(new Integer(marks[i]));
            }
        }

        colorIndex = new byte[indices.size()];
        byte lastColor = -1;

        // Carries each colour forward until the next mark; the example above gives -1, 1, 1.
        for (i = 0; i < colorIndex.length; ++i) {
            colorIndex[i] = ((Integer)indices.elementAt(i)).byteValue();
            if (colorIndex[i] != -1) {
                lastColor = colorIndex[i];
            } else {
                colorIndex[i] = lastColor;
            }
        }

        text = buffer.toString().toCharArray();
        // Rounds up: 30 characters at 12 per line give 2 full lines plus a partial one, so 3
        // lines.
        lineCount = (byte)(text.length / charsPerLine);
        if (text.length % charsPerLine != 0) {
            ++lineCount;
        }

        // The reveal starts on the first line, with one line showing and no characters drawn yet.
        step = 1;
        textPos = 0;
        charTicks = new byte[lineCount];
    }

    public DialogBox(int width, int height) {
        super(width, height);
    }

    /**
     * Must run before a message with an unrecognised speaker is drawn, because drawDialog uses the
     * bubble panel without a null check.
     */
    public static void loadBubblePanel() {
        if (bubblePanel == null) {
            bubblePanel = new SpriteFrame();
            bubblePanel.load("/ui/dhmzk.ini");
        }
    }

    /**
     * With a count of 2 the key fires on the third armed update, because the post-decrement test
     * passes only once the count is already 0.
     */
    public static void setAutoSkip(int key, int count) {
        autoSkip = true;
        autoSkipKey = (byte)key;
        autoSkipCount = (byte)count;
    }

    public final void onUpdate() {
        // While waiting or closed, the wait counter decreases down to 0 and all pending input
        // flags are discarded.
        if (waitTicks > 0 || closed) {
            if (waitTicks > 0) {
                --waitTicks;
            }
            FlagSet.flags = 0;
        } else {
            switch(mode) {
            case 1:
                advanceText();
                break;
            case 2:
                navigateOptions();
                break;
            case 3:
                if (!finished) {
                    advanceText();
                } else if (inputArmed) {
                    if (!autoSkip) {
                        navigateOptions();
                    } else if (autoSkipCount-- <= 0) {
                        MainCanvas.getInstance().keyPressed(FlagSet.slots[autoSkipKey]);
                        navigateOptions();
                        autoSkip = false;
                    }
                }
            case 4:
            }

        }
    }

    private void advanceText() {
        if (FlagSet.testAndClear(131136) || FlagSet.testAndClear(16896) || FlagSet.testAndClear(8200) || FlagSet.testAndClear(32800) || FlagSet.testAndClear(65664)) {
            if (finished) {
                if (mode == 3) {
                    waitTicks = 8;
                } else {
                    savedMode = mode;
                    mode = 4;
                }
            } else {
                try {
                    int lastLine;
                    // lastLine is the last line being revealed; with no lines at all the press is
                    // ignored.
                    if ((lastLine = textPos + step - 1) < 0 || lastLine >= lineCount) {
                        return;
                    }

                    // A full page turns only while lines remain after it; on the last page the
                    // press does nothing, and drawDialog sets finished.
                    if (step == maxStep && charTicks[lastLine] >= charsPerLine) {
                        if (textPos + maxStep < lineCount) {
                            textPos += maxStep;
                            step = 1;
                        }
                    } else if (step != maxStep) {
                        // Shows the rest of the page at once by marking each of its lines fully
                        // revealed; the last line of the text may be partial, but drawDialog stops
                        // at the end of the text.
                        step = maxStep;
                        int end = Math.min(textPos + step, lineCount);

                        for (int i = textPos; i < end; ++i) {
                            charTicks[i] = charsPerLine;
                        }
                    }
                } catch (Exception e) {
                    MainCanvas.showMessage(e.toString());
                }
            }
        } else if (FlagSet.testAndClear(524288)) {
            savedMode = mode;
            mode = 4;
        }

    }

    /**
     * Moves the cursor with wrap-around: 16896 from the last option goes to 0, and 8200 from 0
     * goes to size - 1. 131136 confirms, setting mode 4 and keeping selectedIndex for handleEvent.
     */
    private static void navigateOptions() {
        if (FlagSet.testAndClear(16896)) {
            ++selectedIndex;
            if (selectedIndex >= options.size()) {
                selectedIndex = 0;
            }
        } else if (FlagSet.testAndClear(8200)) {
            --selectedIndex;
            if (selectedIndex < 0) {
                selectedIndex = (byte)(options.size() - 1);
            }
        } else if (FlagSet.testAndClear(131136)) {
            savedMode = mode;
            mode = 4;
        }

    }

    /**
     * Clears the shared dialogue state; with text null, drawDialog treats the page as finished.
     */
    public static void reset() {
        text = null;
        options.removeAllElements();
        showing = false;
        charsPerLine = 0;
        speaker = null;
        lineCount = 0;
        charTicks = new byte[0];
        step = 0;
        textPos = 0;
        inputArmed = false;
        mode = 0;
        speakerId = 0;
    }

    public final void onStart() {
    }

    public final void onStop() {
        state = 1;
    }

    /**
     * Draws the current mode, then completes a close: mode 4 marks the box closed and calls
     * handleEvent. Later calls return at the top until the box is reopened, so the result is
     * reported once.
     */
    public final void render(Graphics g) {
        if (closed) {
            return;
        }

        switch(mode) {
        case 1:
            try {
                drawDialog(g);
            } catch (Exception x) {
                MainCanvas.showMessage(new StringBuffer().append("dug:").append(x.toString()).toString());
            }
            break;
        case 2:
            drawOptions();
            break;
        case 3:
            drawDialog(g);
            if (finished) {
                // On the first frame the options are visible, onUpdate is made to discard input
                // for the next 8 updates before the options respond.
                if (!inputArmed) {
                    waitTicks = 8;
                    inputArmed = true;
                }

                drawOptions();
            }
        }

        if (mode == 4) {
            autoSkip = false;
            closed = true;
            screen.handleEvent(eventId, savedMode, selectedIndex);
            finished = false;
        }

    }

    /**
     * Stacks options rowHeight apart inside a panel 8 + size * rowHeight high. The selected row
     * gets a highlight box and its own colour; every other row first gets a copy drawn one pixel
     * right and below in colour 0, then the main text.
     */
    private void drawOptions() {
        int size = options.size();
        if (selectPanel != null) {
            selectPanel.drawFrame(panelX, panelY, panelWidth, 8 + size * rowHeight, 2100);
        }

        for(int i = 0; i < size; ++i) {
            String s = (String)options.elementAt(i);
            int innerWidth;
            int color;
            if (i == selectedIndex) {
                innerWidth = panelWidth - 8;
                Util.drawBorderFrame(panelX + 4, panelY + 4 + rowHeight * i, innerWidth, MainCanvas.fontHeight + 2, new int[] {13105663}, 13105663, 2100);
                color = 4194304;
            } else {
                color = 15856051;
                SpriteRenderer.queueText(s, panelX + panelWidth / 2 + 1, panelY + i * rowHeight + 5, 17, 0, 2100);
            }

            SpriteRenderer.queueText(s, panelX + panelWidth / 2, panelY + i * rowHeight + 4, 17, color, 2100);
        }

    }

    /**
     * Draws the frame and the revealed part of the page, then reveals one more character, so the
     * typing speed follows the draw rate.
     */
    private void drawDialog(Graphics g) {
        short x = left;
        short y = top;
        SpriteRenderer.queueRect((byte) 1, x, y, width, height, true, 20, 4223369, 2100);
        // Side borders are tiled in strips of 8 pixels, top and bottom borders in strips of 34 pixels
        int count = (height - 54) / 8 + 1;
        int remaining = height;

        int i;
        for(i = 0; i < count; ++i) {
            SpriteRenderer.queueSpriteFrame(37, x, y + 26 + (i << 3), 4, 27, 5, remaining > 8 ? 8 : remaining, 20, 0, 2100);
            SpriteRenderer.queueSpriteFrame(37, x + width, y + 26 + (i << 3), 4, 27, 5, remaining > 8 ? 8 : remaining, 24, 2, 2100);
            remaining -= 8;
        }

        // For a width of 176, (176 - 26) / 34 + 1 = 5 strips are drawn from x + 7; remaining goes
        // 163, 129, 95, 61, 27, so the last strip is cut to 27 pixels and ends at x + 170.
        count = (width - 26) / 34 + 1;
        remaining = width - 13;

        for(i = 0; i < count; ++i) {
            SpriteRenderer.queueSpriteFrame(37, x + 7 + i * 34, y - 1, 13, 0, remaining > 34 ? 34 : remaining, 6, 20, 0, 2100);
            SpriteRenderer.queueSpriteFrame(37, x + 7 + i * 34, y + height + 1, 13, 56, remaining > 34 ? 34 : remaining, 6, 36, 2, 2100);
            remaining -= 34;
        }

        SpriteRenderer.queueSpriteFrame(37, x - 4, y - 1, 0, 0, 13, 27, 20, 0, 2100);
        SpriteRenderer.queueSpriteFrame(37, x + width + 4, y - 1, 0, 0, 13, 27, 24, 2, 2100);
        SpriteRenderer.queueSpriteFrame(37, x - 4, y + 1 + height - 27, 0, 35, 13, 27, 20, 0, 2100);
        SpriteRenderer.queueSpriteFrame(37, x + width + 4, y + 1 + height - 27, 0, 35, 13, 27, 24, 2, 2100);
        g.setClip(0, 0, MainCanvas.canvasWidth, MainCanvas.canvasHeight);
        g.setFont(MainCanvas.font);
        int end = Math.min(textPos + step, lineCount);

        drawText:
        {
            if (textPos < end && text != null) {
                // Colour restarts at colors[0] on each page and changes only where colorIndex
                // holds a mark.
                int color = colors[0];
                int line = textPos;
                int row = 0;

                while (line < end) {
                    for (int col = 0; col < charTicks[line]; ++col) {
                        if (line * charsPerLine + col < colorIndex.length && colorIndex[line * charsPerLine + col] != -1) {
                            color = colors[colorIndex[line * charsPerLine + col]];
                        }

                        g.setColor(color);
                        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so each character hangs from
                        // its top-left corner.
                        g.drawChar(text[line * charsPerLine + col], left + padding + col * charWidth, top + padding + row * lineHeight, 20);
                        // Reaching the final character marks the text finished and skips the
                        // reveal step below.
                        if (line * charsPerLine + col >= text.length - 1) {
                            finished = true;
                            break drawText;
                        }
                    }

                    ++line;
                    ++row;
                }

                // Reveal one more character on the last visible line
                ++charTicks[end - 1];
                // A full line lets the next line start revealing, up to maxStep lines.
                if (charTicks[end - 1] >= charsPerLine) {
                    charTicks[end - 1] = charsPerLine;
                    step = (byte)Math.min(step + 1, maxStep);
                }
            } else {
                finished = true;
            }
        }

        if (portrait != null) {
            portrait.tick();
            portrait.draw(left + width - 10, top + height - 8, 2100, null);
        }

        if (speaker != null) {
            // The name bubble sits above the box, or just inside its lower edge when the box lies
            // in the upper half of the canvas.
            int bubbleY = top - lineHeight;
            if (top < MainCanvas.canvasHeight / 2) {
                bubbleY = top + height - 4;
            }

            bubblePanel.drawFrame(left + 8, bubbleY, MainCanvas.font.stringWidth(speaker) + 16 + 4, lineHeight + 8, 2100);
            SpriteRenderer.queueText(speaker, left + 8 + 10, bubbleY + 4, 20, colors[0], 2100);
        }

    }

    public final void setPanelPosition(int x, int y) {
        panelX = (short)x;
        panelY = (short)y;
    }

    public final void setPanelSize(int w, int h) {
        panelWidth = (short)w;
        rowHeight = (short)h;
    }

    /**
     * Loads the option panel once; later calls reuse it.
     */
    public static void initSelectPanel() {
        if (selectPanel == null) {
            selectPanel = new SpriteFrame();
            selectPanel = new SpriteFrame();
            selectPanel.load("/ui/k3.ini");
        }

        SpriteRenderer.getImageAt(82);
    }

    /**
     * Replaces the option list and reopens the box with the cursor on the first option. A null
     * array leaves the previous options in place and only shows a message. Mode is not set here.
     */
    public static void showOptions(String[] menus) {
        closed = false;
        showing = true;
        selectedIndex = 0;
        if (menus == null) {
            MainCanvas.showMessage("addSelect wrong :null");
        } else {
            if (options != null) {
                options.removeAllElements();
            } else {
                options = new Vector();
            }

            int length = menus.length;

            for(int i = 0; i < length; ++i) {
                options.addElement(menus[i]);
            }

        }
    }
}
