/*
 * Draws a framed rectangle from one skin image. loadIni reads from a config the corner source
 * areas, the edge tile areas with a padding value, a background mode and four hex colours.
 * drawLayRect then queues the filled background, the tiled edges and the four corners at a given
 * layer. count must run before the edge and corner drawing, because it stores the corner positions
 * and tile counts those steps read, and drawLayRect keeps that order. The copy constructor lets
 * several skins share one set of loaded tables.
 */
package ui;

import unnamed.Config;
import unnamed.SpriteRenderer;

public class Skin
{
	public Skin()
	{
	}

	public final static byte TYPE_NOROTATE = 0;
	public final static byte TYPE_ALLROTATE = 1;
	public final static byte TYPE_LRROTATE = 2;
	public final static byte TYPE_UDROTATE = 3;

	public byte type = TYPE_NOROTATE;

	private short skinImage;

	public static byte LT = 0;
	public static byte LD = 1;
	public static byte RT = 2;
	public static byte RD = 3;

	public static byte L = 0;
	public static byte T = 1;
	public static byte R = 2;
	public static byte D = 3;

	public static byte X = 0;
	public static byte Y = 1;
	public static byte W = 2;
	public static byte H = 3;
	public static byte P = 4;

	/**
	 * Indexed by LT, LD, RT, RD; each row holds X, Y, W, H of a corner's source area in the skin
	 * image.
	 */
	public short angleSite[][];
	private short ltx, lty, ldx, ldy, rtx, rty, rdx, rdy;
	/**
	 * Indexed by L, T, R, D; each row holds X, Y, W, H of the repeating edge tile plus P, a
	 * padding that moves that edge inward.
	 */
	public short borderSite[][];
	private short leftBorderCycleNum;
	private short topBorderCycleNum;
	private short downBorderCycleNum;
	private short rightBorderCycleNum;
	public byte  groundType = 1;
	public int groundColor[];

	/**
	 * Copies array references rather than contents, so this skin and sk share angleSite,
	 * borderSite and groundColor; type is not copied and stays TYPE_NOROTATE.
	 */
	public Skin(Skin sk)
	{
		skinImage = sk.skinImage;
		this.angleSite = sk.angleSite;
		this.borderSite = sk.borderSite;
		this.groundType = sk.groundType;
		this.groundColor = sk.groundColor;
	}

	public void loadIni(String path)
	{
		Config conf = SpriteRenderer.getConfig(path);
		String imageName = conf.getString("Image", "a");
		skinImage = SpriteRenderer.indexOfResource(imageName);
		// On an unknown image the method stops before building any table, so a skin must load
		// successfully before it is drawn.
		if (skinImage == -1)
			return;
		type = (byte) conf.getInt("type", 0);
		angleSite = new short[4][4];
		for (int i = 0; i < angleSite.length; i++)
		for (int j = 0; j < 4; j++)
		{
			angleSite[i][j] = (short)conf.getInt("A" + i + j, 0);
		}

		borderSite = new short[4][5];
		for (int i = 0; i < borderSite.length; i++)
		for (int j = 0; j < 5; j++)
		{
			borderSite[i][j] = (short)conf.getInt("B" + i + j, 0);
		}

		groundType = (byte)conf.getInt("ISGROUND", 0);
		groundColor = new int[4];
		for (int i = 0; i < groundColor.length; i++)
		{
			// Each colour is hex text parsed in base 16, and a missing key gives 0.
			groundColor[i] = Integer.parseInt(conf.getString("C" + i, "0"), 16);
		}
	}

	private void drawGround(int x, int y, int w, int h, int lay)
	{
		// groundType selects groundColor[groundType - 1], so 1 to 4 pick a colour, while 0 and 10
		// draw no background.
		if (groundType == 0 || groundType == 10)
			return;
		// The fill sits inside the edges: it starts after the left and top widths and paddings and
		// shrinks by all four. With left W 8, P 2 and right W 8, P 2, a 100-wide skin gets an
		// 80-wide fill.
		SpriteRenderer.queueRect((byte) 1, x + borderSite[L][P] + borderSite[L][W], y + borderSite[T][P] + borderSite[T][H],
						 w - borderSite[L][W] - borderSite[L][P] - borderSite[R][W] - borderSite[R][P],
						 h - borderSite[T][H] - borderSite[T][P] - borderSite[D][H] - borderSite[D][P]
						 , true, 20, groundColor[groundType - 1], lay);
	}

	private void drawAngle(int lay)
	{
		SpriteRenderer.queueSpritePoints(skinImage, ltx, lty, angleSite[LT], 20, 0, lay);
		SpriteRenderer.queueSpritePoints(skinImage, ldx, ldy, angleSite[LD],	20, 0, lay);
		SpriteRenderer.queueSpritePoints(skinImage, rtx, rty, angleSite[RT], 20, 0, lay);
		SpriteRenderer.queueSpritePoints(skinImage, rdx, rdy, angleSite[RD], 20, 0, lay);
	}

	private void drawBorder(int x, int y, int w, int h, int lay)
	{

		int tempX = x;
		int tempY = y;
		// left
		x += borderSite[L][P];
		// Left tiles start below the top-left corner and repeat leftBorderCycleNum times, then one
		// clipped frame covers the leftover height up to ldy. With h 100, corner heights 10 and 10
		// and tile height 15, five tiles reach y + 85 and a 5-pixel frame fills up to ldy = y +
		// 90.
		int lbh = y + angleSite[LT][H];
		for (int i = 0; i < leftBorderCycleNum; i++)
		{
			SpriteRenderer.queueSpritePoints(skinImage, x, lbh, borderSite[L],  20, 0, lay);
			lbh += borderSite[L][H];
		}
		SpriteRenderer.queueSpriteFrame(skinImage, x, lbh, borderSite[L][X], borderSite[L][Y],
					borderSite[L][W], (ldy - lbh), 20, 0, lay);

		// top
		x = tempX;
		// The top edge moves down by its padding, as the left edge moved right; the bottom edge
		// below moves up by its own.
		y += borderSite[T][P];
		int tbw = x + angleSite[LT][W];
		for (int i = 0; i < topBorderCycleNum; i++)
		{
			SpriteRenderer.queueSpritePoints(skinImage, tbw, y, borderSite[T],  20, 0, lay);
			tbw += borderSite[T][W];
		}
		SpriteRenderer.queueSpriteFrame(skinImage, tbw, y, borderSite[T][X], borderSite[T][Y],
					(rtx - tbw), borderSite[T][H], 20, 0, lay);

		// down
		y = tempY;
		y -= borderSite[D][P];
		// x is back at its original value here, so bottom tiles start right after the bottom-left
		// corner's width.
		int dbw = x + angleSite[LD][W];
		for (int i = 0; i < downBorderCycleNum; i++)
		{
			SpriteRenderer.queueSpritePoints(skinImage, dbw, y + h - borderSite[D][H], borderSite[D],
						20, 0, lay);
			dbw += borderSite[D][W];
		}
		SpriteRenderer.queueSpriteFrame(skinImage, dbw, y + h - borderSite[D][H], borderSite[D][X], borderSite[D][Y],
					(rdx - dbw), borderSite[D][H], 20, 0, lay);

		// right
		y = tempY;
		x = tempX;
		// The right edge is drawn at x + w - W, so subtracting P moves it left, into the
		// rectangle.
		x -= borderSite[R][P];
		int rbh = y + angleSite[RT][H];
		for (int i = 0; i < rightBorderCycleNum; i++)
		{
			SpriteRenderer.queueSpritePoints(skinImage, x + w - borderSite[R][W], rbh, borderSite[R], 20, 0, lay);
			rbh += borderSite[R][H];
		}
		SpriteRenderer.queueSpriteFrame(skinImage, x + w - borderSite[R][W], rbh, borderSite[R][X], borderSite[R][Y],
					borderSite[R][W], (rdy - rbh), 20, 0, lay);
	}

	/**
	 * Each corner sits flush with its two sides. A tile count is the space between two corners
	 * divided by the tile size, rounded down, and a zero tile size gives no tiles instead of a
	 * division by zero. Example: w 120, corner widths 12 and 12 and top tile width 32 give 96 / 32
	 * = 3 tiles.
	 */
	private void count(int x, int y, int w, int h)
	{
		ltx = (short) x;
		lty = (short) y;
		ldx = (short) x;
		ldy = (short) (y + h - angleSite[LD][H]);
		rtx = (short) (x + w - angleSite[RT][W]);
		rty = (short) y;
		rdx = (short) (x + w - angleSite[RD][W]);
		rdy = (short) (y + h - angleSite[RD][H]);
		if (borderSite[L][H] == 0)
			leftBorderCycleNum = 0;
		else
			leftBorderCycleNum = (short) ((h - angleSite[LT][H] - angleSite[LD][H]) / borderSite[L][H]);

		if (borderSite[T][W] == 0)
			topBorderCycleNum = 0;
		else
			topBorderCycleNum = (short) ((w - angleSite[LT][W] - angleSite[RT][W]) / borderSite[T][W]);

		if (borderSite[D][W] == 0)
			downBorderCycleNum = 0;
		else
			downBorderCycleNum = (short) ((w - angleSite[LD][W] - angleSite[RD][W]) / borderSite[D][W]);

		if (borderSite[R][H] == 0)
			rightBorderCycleNum = 0;
		else
			rightBorderCycleNum = (short) ((h - angleSite[RT][H] - angleSite[RD][H]) / borderSite[R][H]);
	}

	public void drawRect(int x, int y, int w, int h)
	{
		// 2000 is the default layer passed on to every queued piece.
		drawLayRect(x, y, w, h, 2000);
	}

	public void drawLayRect(int x, int y, int w, int h, int lay)
	{
		count(x, y, w, h);
		drawGround(x, y, w, h, lay);
		drawBorder(x, y, w, h, lay);
		drawAngle(lay);
	}

	// draws with a temporary background type
	public void drawRect(int x, int y, int w, int h, int bgT)
	{
		// The override lasts for this one call; groundType is restored once drawing is queued.
		int old = groundType;
		groundType = (byte) bgT;
		drawRect(x, y, w, h);
		groundType = (byte) old;
	}

	public void clear()
	{
		SpriteRenderer.resetFrames(skinImage);
		// -1 is the same value loadIni treats as a missing image.
		skinImage = -1;
	}

}
