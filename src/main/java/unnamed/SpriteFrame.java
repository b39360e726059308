/*
 * Draws a resizable bordered box from one sprite sheet image. load reads the source rectangles of
 * four corners and four edge tiles, plus ground colours, from a named config. drawFrame then
 * queues them through SpriteRenderer around a given area: corners sit in the area's corners, each
 * edge is tiled with whole copies between its two corners and closed with a cropped piece, and a
 * coloured rectangle may fill the inside. load must run before drawing, since drawFrame reads
 * anchors and edges; when the image is not found, load returns before creating them.
 */
package unnamed;

public final class SpriteFrame
{
	private short imageId;
	
	/**
	 * Row indexes of anchors, one per corner; the columns of each row are SRC_X, SRC_Y, WIDTH and
	 * HEIGHT.
	 */
	private static byte CORNER_TOP_LEFT = 0;
	private static byte CORNER_BOTTOM_LEFT = 1;
	private static byte CORNER_TOP_RIGHT = 2;
	private static byte CORNER_BOTTOM_RIGHT = 3;
	
	/**
	 * Row indexes of edges; an edges row has the four anchor columns plus MARGIN, an inset from
	 * the area's side.
	 */
	private static byte EDGE_LEFT = 0;
	private static byte EDGE_TOP = 1;
	private static byte EDGE_RIGHT = 2;
	private static byte EDGE_BOTTOM = 3;
	private static byte SRC_X = 0;
	
	private static byte SRC_Y = 1;
	private static byte WIDTH = 2;
	private static byte HEIGHT = 3;
	private static byte MARGIN = 4;
	
	private short[][] anchors;
	/**
	 * Screen positions of the four corners and tile counts of the four edges, all recomputed on
	 * each drawFrame call.
	 */
	private short topLeftX;
	private short topLeftY;
	private short bottomLeftY;
	private short bottomLeftX;
	private short topRightX;
	private short topRightY;
	private short bottomRightX;
	private short bottomRightY;
	private short[][] edges;
	private short leftCount;
	private short topCount;
	private short bottomCount;
	private short rightCount;
	
	/**
	 * Selects the fill: 0 and 10 draw none, and other values pick groundColors[groundType - 1], so
	 * they are expected to be 1 to 4.
	 */
	public byte groundType;
	
	private int[] groundColors;
	
	public SpriteFrame()
	{
		this.groundType = 1;
	}
	
	/**
	 * Shares rather than copies the anchor, edge and colour arrays; a later load on either object
	 * assigns new arrays to that object only.
	 */
	public SpriteFrame(final SpriteFrame source) {
		this.groundType = 1;
		this.imageId = source.imageId;
		this.anchors = source.anchors;
		this.edges = source.edges;
		this.groundType = source.groundType;
		this.groundColors = source.groundColors;
	}
	
	public final void load(final String name) {
		final Config config = SpriteRenderer.getConfig(name);
		this.imageId = SpriteRenderer.indexOfResource(config.getString("Image", "a"));
		if (this.imageId == -1) {
			return;
		}
		config.getInt("type", 0);
		this.anchors = new short[4][4];
		for (int row = 0; row < this.anchors.length; ++row) {
			for (int column = 0; column < 4; ++column) {
				// Keys join the prefix, row and column, so A22 holds the WIDTH of the top-right
				// corner.
				this.anchors[row][column] = (short)config.getInt("A" + row + column, 0);
			}
		}
		this.edges = new short[4][5];
		for (int row = 0; row < this.edges.length; ++row) {
			for (int column = 0; column < 5; ++column) {
				this.edges[row][column] = (short)config.getInt("B" + row + column, 0);
			}
		}
		this.groundType = (byte)config.getInt("ISGROUND", 0);
		this.groundColors = new int[4];
		for (int i = 0; i < this.groundColors.length; ++i) {
			// Colours are parsed as hexadecimal text, so FF0000 becomes 16711680.
			this.groundColors[i] = Integer.parseInt(config.getString("C" + i, "0"), 16);
		}
	}
	
	public final void draw(final int drawAreaX, final int drawAreaY, final int drawAreaW, final int drawAreaH) {
		// Uses a fixed depth of 2000.
		drawFrame(drawAreaX, drawAreaY, drawAreaW, drawAreaH, 2000);
	}
	
	// Draws the four corners, the tiled edges between them and, unless disabled, a filled centre.
	public final void drawFrame(final int drawAreaX, final int drawAreaY, final int drawAreaW, final int drawAreaH, final int depth) {
		// Right and bottom corners are placed by subtracting their own width or height from the
		// area's far side.
		this.topLeftX = (short)drawAreaX;
		this.topLeftY = (short)drawAreaY;
		this.bottomLeftX = (short)drawAreaX;
		this.bottomLeftY = (short)(drawAreaY + drawAreaH - this.anchors[CORNER_BOTTOM_LEFT][HEIGHT]);
		this.topRightX = (short)(drawAreaX + drawAreaW - this.anchors[CORNER_TOP_RIGHT][WIDTH]);
		this.topRightY = (short)drawAreaY;
		this.bottomRightX = (short)(drawAreaX + drawAreaW - this.anchors[CORNER_BOTTOM_RIGHT][WIDTH]);
		this.bottomRightY = (short)(drawAreaY + drawAreaH - this.anchors[CORNER_BOTTOM_RIGHT][HEIGHT]);
		// An edge tile of zero length gets no whole tiles, which also avoids dividing by zero.
		// Otherwise the count is the span between the two corners divided by the tile length,
		// rounded down: a height of 100 with 10-pixel corners and 30-pixel tiles gives 80 / 30 =
		// 2.
		if (this.edges[EDGE_LEFT][HEIGHT] == 0) {
			this.leftCount = 0;
		}
		else {
			this.leftCount = (short)((drawAreaH - this.anchors[CORNER_TOP_LEFT][HEIGHT] - this.anchors[CORNER_BOTTOM_LEFT][HEIGHT]) / this.edges[EDGE_LEFT][HEIGHT]);
		}
		if (this.edges[EDGE_TOP][WIDTH] == 0) {
			this.topCount = 0;
		}
		else {
			this.topCount = (short)((drawAreaW - this.anchors[CORNER_TOP_LEFT][WIDTH] - this.anchors[CORNER_TOP_RIGHT][WIDTH]) / this.edges[EDGE_TOP][WIDTH]);
		}
		if (this.edges[EDGE_BOTTOM][WIDTH] == 0) {
			this.bottomCount = 0;
		}
		else {
			this.bottomCount = (short)((drawAreaW - this.anchors[CORNER_BOTTOM_LEFT][WIDTH] - this.anchors[CORNER_BOTTOM_RIGHT][WIDTH]) / this.edges[EDGE_BOTTOM][WIDTH]);
		}
		if (this.edges[EDGE_RIGHT][HEIGHT] == 0) {
			this.rightCount = 0;
		}
		else {
			this.rightCount = (short)((drawAreaH - this.anchors[CORNER_TOP_RIGHT][HEIGHT] - this.anchors[CORNER_BOTTOM_RIGHT][HEIGHT]) / this.edges[EDGE_RIGHT][HEIGHT]);
		}
		// The fill is inset by each edge's margin and thickness, so it starts inside the border
		// rather than under it.
		if (this.groundType != 0 && this.groundType != 10) {
			SpriteRenderer.queueRect((byte)1, drawAreaX + this.edges[EDGE_LEFT][MARGIN] + this.edges[EDGE_LEFT][WIDTH], drawAreaY + this.edges[EDGE_TOP][MARGIN] + this.edges[EDGE_TOP][HEIGHT], drawAreaW - this.edges[EDGE_LEFT][WIDTH] - this.edges[EDGE_LEFT][MARGIN] - this.edges[EDGE_RIGHT][WIDTH] - this.edges[EDGE_RIGHT][MARGIN], drawAreaH - this.edges[EDGE_TOP][HEIGHT] - this.edges[EDGE_TOP][MARGIN] - this.edges[EDGE_BOTTOM][HEIGHT] - this.edges[EDGE_BOTTOM][MARGIN], true, 20, this.groundColors[this.groundType - 1], depth);
		}
		final int leftEdgeX = drawAreaX + this.edges[EDGE_LEFT][MARGIN];
		final int leftEdgeStartY = drawAreaY + this.anchors[CORNER_TOP_LEFT][HEIGHT];
		int leftTileX = leftEdgeX;
		int leftTileY = leftEdgeStartY;
		for (int i = 0; i < this.leftCount; ++i) {
			SpriteRenderer.queueSpritePoints(this.imageId, leftTileX, leftTileY, this.edges[EDGE_LEFT], 20, 0, depth);
			leftTileY += this.edges[EDGE_LEFT][HEIGHT];
		}
		// The cropped piece runs from where the whole tiles stopped to the bottom-left corner; in
		// the example above the tiles end 70 below the top and the piece is 90 - 70 = 20 high.
		SpriteRenderer.queueSpriteFrame(this.imageId, leftTileX, leftTileY, this.edges[EDGE_LEFT][SRC_X], this.edges[EDGE_LEFT][SRC_Y], this.edges[EDGE_LEFT][WIDTH], this.bottomLeftY - leftTileY, 20, 0, depth);
		final int topEdgeY = drawAreaY + this.edges[EDGE_TOP][MARGIN];
		final int topEdgeStartX = drawAreaX + this.anchors[CORNER_TOP_LEFT][WIDTH];
		int topTileY = topEdgeY;
		int topTileX = topEdgeStartX;
		for (int j = 0; j < this.topCount; ++j) {
			SpriteRenderer.queueSpritePoints(this.imageId, topTileX, topTileY, this.edges[EDGE_TOP], 20, 0, depth);
			topTileX += this.edges[EDGE_TOP][WIDTH];
		}
		SpriteRenderer.queueSpriteFrame(this.imageId, topTileX, topTileY, this.edges[EDGE_TOP][SRC_X], this.edges[EDGE_TOP][SRC_Y], this.topRightX - topTileX, this.edges[EDGE_TOP][HEIGHT], 20, 0, depth);
		// Bottom and right margins are subtracted, moving those edges inward from the area's far
		// sides.
		final int bottomEdgeY = drawAreaY - this.edges[EDGE_BOTTOM][MARGIN];
		final int bottomEdgeStartX = drawAreaX + this.anchors[CORNER_BOTTOM_LEFT][WIDTH];
		int bottomTileX = bottomEdgeStartX;
		final int bottomTileY = bottomEdgeY + drawAreaH - this.edges[EDGE_BOTTOM][HEIGHT];
		for (int k = 0; k < this.bottomCount; ++k) {
			SpriteRenderer.queueSpritePoints(this.imageId, bottomTileX, bottomTileY, this.edges[EDGE_BOTTOM], 20, 0, depth);
			bottomTileX += this.edges[EDGE_BOTTOM][WIDTH];
		}
		SpriteRenderer.queueSpriteFrame(this.imageId, bottomTileX, bottomTileY, this.edges[EDGE_BOTTOM][SRC_X], this.edges[EDGE_BOTTOM][SRC_Y], this.bottomRightX - bottomTileX, this.edges[EDGE_BOTTOM][HEIGHT], 20, 0, depth);
		final int rightEdgeX = drawAreaX - this.edges[EDGE_RIGHT][MARGIN];
		final int rightEdgeStartY = drawAreaY + this.anchors[CORNER_TOP_RIGHT][HEIGHT];
		int rightTileX = rightEdgeX + drawAreaW - this.edges[EDGE_RIGHT][WIDTH];
		int rightTileY = rightEdgeStartY;
		for (int i = 0; i < this.rightCount; ++i) {
			SpriteRenderer.queueSpritePoints(this.imageId, rightTileX, rightTileY, this.edges[EDGE_RIGHT], 20, 0, depth);
			rightTileY += this.edges[EDGE_RIGHT][HEIGHT];
		}
		SpriteRenderer.queueSpriteFrame(this.imageId, rightTileX, rightTileY, this.edges[EDGE_RIGHT][SRC_X], this.edges[EDGE_RIGHT][SRC_Y], this.edges[EDGE_RIGHT][WIDTH], this.bottomRightY - rightTileY, 20, 0, depth);
		// Corners are queued after all edges, at the positions computed at the start of this call.
		SpriteRenderer.queueSpritePoints(this.imageId, this.topLeftX, this.topLeftY, this.anchors[CORNER_TOP_LEFT], 20, 0, depth);
		SpriteRenderer.queueSpritePoints(this.imageId, this.bottomLeftX, this.bottomLeftY, this.anchors[CORNER_BOTTOM_LEFT], 20, 0, depth);
		SpriteRenderer.queueSpritePoints(this.imageId, this.topRightX, this.topRightY, this.anchors[CORNER_TOP_RIGHT], 20, 0, depth);
		SpriteRenderer.queueSpritePoints(this.imageId, this.bottomRightX, this.bottomRightY, this.anchors[CORNER_BOTTOM_RIGHT], 20, 0, depth);
	}
	
	/**
	 * Forces ground type 2 for one draw, filling with groundColors[1], and then restores the
	 * stored type.
	 */
	public final void drawHighlighted(final int drawAreaX, final int drawAreaY, final int drawAreaW, final int drawAreaH, final int depth) {
		final byte groundType = this.groundType;
		this.groundType = 2;
		drawFrame(drawAreaX, drawAreaY, drawAreaW, drawAreaH, depth);
		this.groundType = groundType;
	}
}
