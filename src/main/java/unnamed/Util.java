/*
 * Static helpers shared by the game: digit drawing from sprite strips, random numbers, text
 * splitting and wrapping, binary reads for resource loaders such as Grid.load, rectangle and
 * sprite collision, and access to one cached DataTable. Drawing helpers only queue work on
 * SpriteRenderer at a given depth, and 2000 is the usual default. drawScrollingText is meant to be
 * called every frame: it keeps its layout and scroll position in static fields and rebuilds them
 * only when the text string changes. loadDataFile and clearCache share the single dataFile
 * reference.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Utility class for various game functions.
 */
public final class Util {
	/** Global flag: say dialogs are shown (config isSay). */
	public static boolean sayEnabled = true;
	/** Global flag: other attackers can hurt the player (config isDead). */
	public static boolean deathEnabled = true;
	/** Global flag: skills cost MP (config isMinus, script isMinusMp). */
	public static boolean mpCostEnabled = true;
	/** Global flag: debug mode. */
	public static boolean debugEnabled = false;

	/**
	 * Sprite ids picked by the sprite argument of the number-drawing methods; each sprite holds
	 * digit frames side by side.
	 */
	public static int[] digitImages = new int[10];

	/** Default digit sprite layout parameters */
	private static int digitWidth = 7, digitHeight = 7;

	/**
	 * Y of the first scrolling line; drawScrollingText lowers it by one per frame to scroll the
	 * text up.
	 */
	private static short textY = 0;
	/**
	 * Text whose layout is cached in textLines; passing a different string resets the scroll and
	 * the layout.
	 */
	public static String textCache = "";
	/**
	 * Pairs of entries: a line's text, then its alignment as a decimal string.
	 */
	private static Vector textLines;
	/**
	 * Frames counted since the last scroll step or reset; it drives the pauses in
	 * drawScrollingText.
	 */
	private static short textScrollCounter;
	/**
	 * Reset to 0 and counted again on every drawScrollingText call.
	 */
	private static byte totalLines = 0;

    private static Random random = new Random();

	/**
	 * Draws the characters left to right in fixed 10-pixel cells at depth 2000, starting at x.
	 */
	public static void drawNumber(int sprite, String text, int x, int y,
			int width, int height, int depth) {
		char[] values;
		for (int i = 0, total = (values = text.toCharArray()).length; i < total; i++) {
			drawDigit(digitImages[sprite], values[i] - '0', x + 10 * i, y, 10,
					height, 2000);
		}
	}

	public static void drawNumberAligned(int sprite, String text, int x, int y,
			int width, int height, int align, int depth) {
		char[] values;
		int total = (values = text.toCharArray()).length;
		// Moves the top-left origin to match the anchor; an anchor not listed leaves x and y as
		// the top-left. For example, "123" with width 7 and RIGHT|TOP at x=100 starts at 79, so
		// the digits sit at 79, 86 and 93.
		switch (align) {
		case (Graphics.RIGHT | Graphics.BOTTOM):
			x -= total * width;
			y -= height;
			break;
		case (Graphics.RIGHT | Graphics.TOP):
			x -= total * width;
			break;
		case (Graphics.LEFT | Graphics.BOTTOM):
			y -= height;
			break;
		case (Graphics.HCENTER | Graphics.BOTTOM):
			x -= total * width / 2;
			y -= height;
			break;
		}
		for (int i = 0; i < total; i++) {
			drawDigit(digitImages[sprite], values[i] - '0', x + i * width, y,
					width, height, depth);
		}
	}

	public static void drawNumberDefault(int sprite, String text, int x, int y,
			int depth) {
		// Uses the default 7x7 digit size, and x is the right-hand reference as in
		// drawNumberRight.
		drawNumberRight(sprite, text, x, y, digitWidth, digitHeight, 2000);
	}

	/**
	 * 以靠右的方式显示数字
	 */
	public static void drawNumberRight(int sprite, String text, int x, int y,
			int width, int height, int depth) {
		char[] values;
		// Walks from the last character, and j moves each one a further width to the left. For
		// example, "42" with width 7 at x=50 puts '2' at 50 and '4' at 43; drawDigit anchors
		// TOP|LEFT, so the last digit spans 50 to 57.
		for (int i = 0, total = (values = text.toCharArray()).length, j = 0; i < total; i++) {
			drawDigit(digitImages[sprite], values[total - 1 - i] - '0', x - j++
					* width, y, width, height, depth);
		}
	}

	private static void drawDigit(int sprite, int digit, int x, int y,
			int width, int height, int depth) {
		// digit is the character minus '0'. '/' gives -1 and '+' gives -5, both drawn with frame
		// 10; '%' gives -11, drawn with frame 11. Any other value outside 0..9 shows a message but
		// is still drawn with that frame index.
		if (digit != -1) {
			if (digit == -5) {
				digit = 10;
			} else if (digit == -11) {
				digit = 11;
			} else if (digit < 0 || digit > 9) {
				MainCanvas.showMessage("paintOneNum wrong :" + digit);
			}
		} else {
			digit = 10;
		}
		// Frames lie side by side, so the source x is width*digit; digit 3 at width 7 reads from
		// x=21.
		SpriteRenderer.queueSpriteFrame(sprite, x, y,
				width * digit, 0, width, height, Graphics.TOP | Graphics.LEFT,
				0, depth);
	}

	/**
	 * Reduces the absolute value modulo bound; a bound of 0 throws ArithmeticException.
	 */
	public static int randomInt(int bound) {
		int value = Math.abs(random.nextInt());
		return value % bound;
	}

	/**
	 * 随机返回一个指定范围的数
	 */
	public static int randomRange(int min, int max) {
		// Inclusive at both ends and the argument order does not matter: (5, 2) gives
		// randomInt(4)+2, so 2 to 5.
		return randomInt(Math.abs(max - min) + 1) + Math.min(min, max);
	}

	/**
	 * 按特定分隔符拆分字符串
	 *
	 * @param source
	 *            字符串来源
	 * @param token
	 *            分隔符
	 * @return 拆分后的字符串
	 */
	public static String[] split(String source, char token) {
		if (source == null) {
			return null;
		}
		String[] split = null;
		Vector vector = new Vector();
		int begin = 0, total = source.length();
		for (int i = 0, length = total; i < length; ++i) {
			if (source.charAt(i) == token) {
				// Runs of tokens give no empty pieces.
				if (i - begin >= 1) {
					vector.addElement(source.substring(begin, i));
				}
				begin = i + 1;
			} else if (i == total - 1) {
				vector.addElement(source.substring(begin, total));
			}
		}
		// Returns null, not an empty array, when there are no pieces, as for "" or ",,,".
		if ((total = vector.size()) == 0) {
			return null;
		}
		split = new String[total];
		for (int i = 0; i < total; ++i) {
			split[i] = (String) vector.elementAt(i);
		}
		return split;
	}

	/**
	 * 获得数组中的字符串一行显示时最大的宽度
	 *
	 * @param text
	 *            字符串数组
	 * @return 最大宽度
	 */
	public static int maxStringWidth(String[] text) {
		int maxWidth = 0;
		for (int i = 0; i < text.length; ++i) {
			int width;
			// Measures with MainCanvas.font, so the result matches what that font draws.
			if ((width = MainCanvas.font.stringWidth(text[i])) > maxWidth) {
				maxWidth = width;
			}
		}
		return maxWidth;
	}

	/**
	 * Returns the byte unsigned, 0 to 255, and throws EOFException at end of stream.
	 */
	public static int readByte(InputStream stream) throws IOException {
		int ch = stream.read();
		if (ch < 0) {
			throw new EOFException();
		}
		return (ch);
	}

	public static int readInt(InputStream stream, int bigEndian)
			throws IOException {
		int ch1 = stream.read();
		int ch2 = stream.read();
		int ch3 = stream.read();
		int ch4 = stream.read();
		if ((ch1 | ch2 | ch3 | ch4) < 0) {
			throw new EOFException();
		}
		// A flag of 0 reads most significant byte first (Grid.load reads its signature this way);
		// any other value reads least significant first.
		if (bigEndian == 0)
			return ((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4));
		else
			return ((ch1) + (ch2 << 8) + (ch3 << 16) + (ch4 << 24));
	}

	public static int readShort(InputStream stream, int bigEndian)
			throws IOException {
		int ch1 = stream.read();
		int ch2 = stream.read();
		if ((ch1 | ch2) < 0) {
			throw new EOFException();
		}
		// Reads the low byte first whatever the flag: 0x34 then 0x12 gives 0x1234, unsigned up to
		// 65535.
		return ((ch1) + (ch2 << 8));
	}

	public static String readString(InputStream stream, int bigEndian) {
		try {
			StringBuffer sb = new StringBuffer();
			// A one-byte count of UTF-16 units follows, so strings hold at most 255 characters.
			// Each unit is read low byte first.
			int count = readByte(stream);
			sb.setLength(count);
			for (int i = 0; i < count; i++) {
				char c = (char) readShort(stream, 1);
				sb.setCharAt(i, c);
			}
			return sb.toString();
		} catch (IOException e) {
			e.printStackTrace();
			// On a short stream it reports the error and the method returns null.
			MainCanvas.showMessage("字符串格式错误:" + 0);
		}
		return null;
	}

	/**
	 * @param text
	 *            需要处理的文本内容
	 * @param font
	 *            文本使用的字体信息
	 * @param maxWidth
	 *            首行的最大宽度
	 * @param RemainedWidth
	 *            非首行的最大宽度
	 * @param lines
	 *            保存结果的列表
	 */
	public static void wrapText(String text, Font font, int maxWidth,
			int restWidth, Vector lines) {
		// Breaks at the last space or tab before the width limit, or mid-word when none exists. A
		// '\n' ends the line; after the first line each line uses restWidth. The final
		// remainder is always added, even if empty.
		char[] txt = text.toCharArray();
		// anchor is where the current line starts, lastWhite is the index of its last space or
		// tab, and lastWidth is the width measured through that space.
		int anchor = 0;
		int lastWhite = -1;
		int lastWidth = 0;
		int width = 0;
		
		for (int i = 0; i < txt.length; ++i) {
			char ch = txt[i];
			// The current character is added before the tests, so the character that reaches
			// maxWidth triggers the break.
			width += font.charWidth(ch);
			
			if (ch == '\n') {
				lines.addElement(new String(txt, anchor, i - anchor));
				lastWhite = -1;
				anchor = i + 1;
				width = 0;
				maxWidth = restWidth;
				// The loop's increment then lands on the new line's first character.
				i = anchor - 1;
			} else if (width >= maxWidth && i > 0) {
				if (lastWhite == -1) {
					// With no space to break at, the line ends before the character preceding the
					// overflowing one, and the next line starts at that preceding character. width
					// restarts at 0, and the loop goes on measuring from the overflowing
					// character.
					--i;
					lines.addElement(new String(txt, anchor, i - anchor));
					anchor = i;
					width = 0;
				} else {
					// Keeps only the width of the carried word. In "ab cd" overflowing at 'd',
					// width falls from w(ab cd) to w(cd), the line "ab" is added and the space is
					// dropped.
					width -= lastWidth;
					lines.addElement(new String(txt, anchor, lastWhite
							- anchor));
					anchor = lastWhite + 1;
					lastWhite = -1;
				}
				// From the first break on, every line uses restWidth.
				maxWidth = restWidth;
			} else if (ch == ' ' || ch == '\t') {
				lastWhite = i;
				lastWidth = width;
			}
		}
		lines.addElement(new String(txt, anchor, txt.length - anchor));
	}

	public final static void drawScrollingText(String text, int x, int y,
			int width, int height, int align, int color) {
		if (text == null) {
			return;
		}
		if (!Util.textCache.equals(text)) {
			textY = (short) y;
			Util.textCache = text;
			textScrollCounter = 0;
			textLines = null;
		}
		int textX = x;
		int textTop = y;
		// With HCENTER|TOP, x is treated as a centre, so the clip's left edge moves half a width
		// left.
		if (align == (Graphics.HCENTER | Graphics.TOP)) {
			textX = x - width / 2 + 1;
		}
		int totalLength = text.length();
		int charHeight = MainCanvas.fontHeight + 1;
		int currentWidth = 0;
		int currentIndex = 0;
		int currentY = textY;
		int currentTotalHeight = 0;
		int currentAlign = align;
		boolean isFullScreen = false;
		totalLines = 0;
		if (textLines == null) {
			textLines = new Vector();
			for (int index = 0; index < totalLength; ++index) {
				// Markers are recognised only when at least one character follows them. "/n" ends
				// a line; "/m" also ends a line and centres the next line.
				if (index < totalLength - 2) {
					boolean extraMarked = false;
					if (text.substring(index, index + 2).equals("/n")) {
						textLines.addElement(text.substring(currentIndex,
								index));
						textLines.addElement(currentAlign + "");

						extraMarked = true;
					}
					if (text.substring(index, index + 2).equals("/m")) {
						textLines.addElement(text.substring(currentIndex,
								index));
						textLines.addElement(currentAlign + "");

						extraMarked = true;
						currentAlign = Graphics.HCENTER | Graphics.TOP;
					}
					if (extraMarked) {
						// Jumps past the two marker characters, so the next line starts right
						// after the marker.
						currentIndex = index += 2;
						if (index < totalLength - 3) {
							currentWidth = MainCanvas.font.stringWidth(text
									.substring(index + 2, index + 3));
						}
					}
				}
				currentWidth += MainCanvas.font.stringWidth(text.substring(
						index, index + 1));
				if (currentWidth >= width) {
					// The overflowing character starts the next line, and a centred line set by
					// "/m" returns to the caller's alignment.
					textLines.addElement(text.substring(currentIndex, index));
					textLines.addElement(currentAlign + "");

					currentIndex = index;
					currentWidth = MainCanvas.font.stringWidth(text.substring(
							index, index + 1));
					if (currentAlign != align) {
						currentAlign = align;
					}
				}
				// The last character flushes whatever remains as the final line.
				if (index == totalLength - 1) {
					textLines.addElement(text.substring(currentIndex,
							totalLength));
					textLines.addElement(currentAlign + "");

				}
			}
		}
		if (textLines != null) {
			int totalsize = textLines.size();
			// Lines are drawn one charHeight apart from textY, each clipped to the box at (textX,
			// textTop) of size width by height.
			for (int index = 0; index < totalsize; index += 2) {
				SpriteRenderer.queueClippedText(
						(String) textLines.elementAt(index), x, currentY,
						textX, textTop, width, height,
						Integer.parseInt((String) textLines
								.elementAt(index + 1)), color, 2000);

				totalLines += 1;

				// Only lines at or below the original y count toward the shown height, so
				// scrolled-off lines free up room.
				if (currentY >= y) {
					currentTotalHeight += charHeight;

					// The text counts as fully shown when, at its last line, the counted height
					// still leaves room for one more line.
					if (index == totalsize - 2
							&& currentTotalHeight + charHeight <= height) {
						isFullScreen = true;
					}
				}
				currentY += charHeight;
			}
		}
		++textScrollCounter;
		// Once the counter passes 20 frames, while the counted lines plus two line heights
		// overflow the box, the text rises one pixel per frame, and the counter is held at 20.
		if (currentTotalHeight + (charHeight << 1) > height
				&& !isFullScreen && textScrollCounter > 20) {
			--textY;
			textScrollCounter = 20;
		} else if (currentTotalHeight <= height
				&& textScrollCounter > 25 + Math.abs(textY) / 2) {
			textY = (short) y;
			textScrollCounter = 0;
		}
	}

	public final static void drawText(String text, int x, int y, int width,
			int align, int color) {
		// Resetting textY on every call keeps the text from scrolling, and the box is the full
		// canvas height.
		textY = (short) y;
		drawScrollingText(text, x, y, width, MainCanvas.canvasHeight, align,
				color);
	}

	public static void drawBorder(int x, int y, int width, int height,
			int[] ringColors, int color) {
		drawBorderFrame(x, y, width, height, ringColors, color, 2000);
	}

	/**
	 * Fills the interior inset by ringColors.length with rgb, then draws one outline per
	 * ringColors entry, each one pixel further in, in that entry's colour.
	 */
	public static void drawBorderFrame(int x, int y, int width, int height,
			int[] ringColors, int rgb, int depth) {
		SpriteRenderer.queueRect((byte) 1, x + ringColors.length, y + ringColors.length, width - ringColors.length,
				height - ringColors.length, true, Graphics.TOP | Graphics.LEFT,
				rgb, depth);

		// For example, two ring colours at (10,10,50,30) fill (12,12,48,28) and outline
		// (10,10,49,29), then (11,11,47,27).
		for (int i = 0; i < ringColors.length; ++i) {
			SpriteRenderer.queueRect((byte) 1, x + i, y + i, width - 1 - (i << 1), height - 1
					- (i << 1), false, Graphics.TOP | Graphics.LEFT, ringColors[i],
					depth);
		}
	}

	/**
	 * Splits on "/n" markers and on maxWidth; text ending with "/n" adds nothing.
	 */
	public static final void splitLines(String text, int maxWidth, Vector v) {
		if (text == null || v == null) {
			return;
		}
		int totalLength = text.length();
		int textWidth = 0;
		int begin = 0;
		for (int i = 0; i < totalLength && !text.endsWith("/n"); i++) {
			if (i < totalLength - 2
					&& text.substring(i, i + 2).equals("/n")) {
				v.addElement(text.substring(begin, i));
				// Skips the marker, and a line ends before the character that reaches maxWidth.
				begin = (i += 2);
				// A short last line after the marker is added whole.
				if (begin + 3 >= totalLength) {
					v.addElement(text.substring(begin, totalLength));
					break;
				}
				textWidth = MainCanvas.font.stringWidth(text.substring(begin
						+ 2, begin + 3));
			}
			textWidth += MainCanvas.font.stringWidth(text.substring(i, i + 1));
			if (textWidth >= maxWidth) {
				v.addElement(text.substring(begin, i));
				begin = i;
				if (i >= totalLength - 1) {
					break;
				}
				textWidth = MainCanvas.font.stringWidth(text.substring(i, i + 1));
			}
			if (i == totalLength - 1) {
				v.addElement(text.substring(begin, totalLength));
				break;
			}
		}
	}

	public static void setScreen(DataStream screen) {
		ScriptHandler.scriptStack.removeAllElements();
		// The script stack is emptied even when screen is null.
		if (screen == null) {
			return;
		}
		ScriptLoader.releaseOthers(screen);
	}

	public static void pushScreen(DataStream screen, boolean clean) {
		ScriptLoader.releaseState(screen, false);
	}

	public static void clearScreens() {
		ScriptHandler.scriptStack.removeAllElements();
		ScriptLoader.releaseAll();
	}

	/**
	 *  两个矩形框是否相交
	 * @param x1 第一个矩形框的左上角横坐标
	 * @param y1 第一个矩形框的左上角纵坐标
	 * @param w1 第一个矩形框的宽
	 * @param h1 第一个矩形框的高
	 * @param x2 第二个矩形框的左上角横坐标
	 * @param y2 第二个矩形框的左上角纵坐标
	 * @param w2 第二个矩形框的宽
	 * @param h2 第二个矩形框的高
	 * @return 是否相交
	 */
	public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
	{
		// A rectangle with zero width or height never intersects.
		if (w1 == 0 || h1 == 0 || w2 == 0 || h2 == 0)
		{
			return false;
		}
		// The comparisons are strict, so rectangles whose edges touch count as intersecting: x1=0,
		// w1=10 and x2=10 intersect.
		if (x1 > x2 + w2 || x2 > x1 + w1 || y1 > y2 + h2 || y2 > y1 + h1)
		{
			return false;
		}
		return true;
	}
	public static boolean spritesCollide(Sprite sp1, Sprite sp2, int fIndex1, int fIndex2)
	{
		// Each box is {x, y, width, height}, with x and y offset from the sprite's position; a
		// missing or zero-sized box means no collision.
		short[] rect1 = sp1.getBoxAt(fIndex1);
		short[] rect2 = sp2.getBoxAt(fIndex2);

		return (rect1 != null && rect2 != null
				&& rect1[2] != 0 && rect1[3] != 0
				&& rect2[2] != 0 && rect2[3] != 0
				&& intersects(rect1[0] + sp1.getX(), rect1[1] + sp1.getY(),
						rect1[2], rect1[3],
						rect2[0] + sp2.getX(), rect2[1] + sp2.getY(),
						rect2[2], rect2[3]));
	}

	/**
	 * Only one table is cached; each loadDataFile replaces it and clearCache drops it.
	 */
	private static DataTable dataFile;

	public static void clearCache()
	{
		dataFile = null;
	}

	public static DataTable loadDataFile(String path)
	{
		try
		{
			// Load data from archive file.
			dataFile = null;
			dataFile = DataTable.load(path);
		}
		catch (Exception ex) {ex.printStackTrace();}
		return dataFile;
	}

	/**
	 * 从 <code>DataTable</code> 中获取指定字段的字符串.
	 *
	 * @param df a loaded datafile for the string field.
	 * @param key key for the string.
	 * @return an array containing all fields of the string or null, if an error
	 * occurs or no such string exists.
	 */
	public static String[] getStringField(DataTable df, String key)
	{
		if (df == null || key == null) {return null;}
		String[] data = null;
		// getRowByKey gives null for an unknown key, and any exception also yields null here.
		try {data = df.getRowByKey(key);}
		catch (Exception ex) {ex.printStackTrace();}
		return data;
	}

	/**
	 * 从 <code>DataTable</code> 中获取指定列的所有值.
	 *
	 * @param df a loaded datafile.
	 * @param column index of the column.
	 * @return an array with the column's value for each row, or null if the
	 * arguments are invalid.
	 */
	public static String[] getColumn(DataTable df, int column)
	{
		if (df == null || column < 0) {return null;}
		String[] data = null;
		try
		{
			int rows = df.getRowCount();
			data = new String[rows];
			for (int i = 0; i < rows; i++)
			{
				String[] row = df.getRow(i);
				// Rows shorter than the column index leave a null in that row's slot.
				if (column < row.length)
				{
					data[i] = row[column];
				}
			}
		}
		catch (Exception ex) {ex.printStackTrace();}
		return data;
	}

	/**
	 * 由字符串数组转换成整型数组
	 * @param stringArray 字符串数组
	 * @return 转换后的整数数组，若参数为空则返回空
	 */
	public static final int[] parseIntArray(String[] stringArray)
	{
		if (stringArray != null)
		{
			int[] intArray = new int[stringArray.length];
			for (int j = 0; j < intArray.length; j++)
			{
				// A non-numeric entry throws NumberFormatException to the caller.
				intArray[j] = Integer.parseInt(stringArray[j]);
			}
			return intArray;
		}
		else
			return null;
	}
}
