package unnamed;

/**
 * Draws a resizable frame from one image: four fixed corners, four edges tiled between them and an
 * optional solid centre, all positioned from the keys read by load.
 */
public final class SpriteFrame
{
	private short imageId;
	
	private static byte EDGE_TOP = 0;
	private static byte EDGE_RIGHT = 1;
	private static byte EDGE_BOTTOM = 2;
	private static byte EDGE_LEFT = 3;
	
	private static byte PART_TOP = 0;
	private static byte PART_LEFT = 1;
	private static byte PART_BOTTOM = 2;
	private static byte PART_RIGHT = 3;
	private static byte PART_CENTER = 0;
	
	private static byte SIZE_SPAN = 1;
	private static byte SIZE_MINOR = 2;
	private static byte SIZE_MAJOR = 3;
	private static byte OFFSET_MARGIN = 4;
	
	/**
	 * Four rows of four values read from keys A00 to A33; drawing uses column 2 as a width and
	 * column 3 as a height.
	 */
	private short[][] anchors;
	private short originX;
	private short originY;
	private short topRightX;
	private short topLeftX;
	private short bottomLeftX;
	private short bottomLeftY;
	private short bottomRightX;
	private short bottomRightY;
	/**
	 * Four rows of five values read from keys B00 to B34; column 4 is a margin that moves an edge
	 * inwards from the draw area's border.
	 */
	private short[][] edges;
	private short topCount;
	private short leftCount;
	private short rightCount;
	private short bottomCount;
	
	/**
	 * 0 and 10 mean no centre fill; any other value picks groundColors[groundType - 1], so only 1
	 * to 4 index a colour.
	 */
	public byte groundType;
	
	private int[] groundColors;
	
	public SpriteFrame()
	{
		this.groundType = 1;
	}
	
	/**
	 * Only the array references are copied, so this frame and the source share anchors, edges and
	 * colours.
	 */
	public SpriteFrame(final SpriteFrame imageSpriteFrame) {
		this.groundType = 1;
		this.imageId = imageSpriteFrame.imageId;
		this.anchors = imageSpriteFrame.anchors;
		this.edges = imageSpriteFrame.edges;
		this.groundType = imageSpriteFrame.groundType;
		this.groundColors = imageSpriteFrame.groundColors;
	}
	
	/**
	 * When the image fails to load, this returns before anchors and edges are set, so drawing
	 * needs a successful load first.
	 */
	public final void load(final String spriteId) {
		final Config spriteFrameString = SpriteRenderer.getSprite(spriteId);
		this.imageId = SpriteRenderer.indexOfResource(spriteFrameString.getString("Image", "a"));
		if (this.imageId == -1) {
			return;
		}
		spriteFrameString.getInt("type", 0);
		this.anchors = new short[4][4];
		for (int n = 0; n < this.anchors.length; ++n) {
			for (int n2 = 0; n2 < 4; ++n2) {
				this.anchors[n][n2] = (short)spriteFrameString.getInt("A" + n + n2, 0);
			}
		}
		this.edges = new short[4][5];
		for (int n3 = 0; n3 < this.edges.length; ++n3) {
			for (int n4 = 0; n4 < 5; ++n4) {
				this.edges[n3][n4] = (short)spriteFrameString.getInt("B" + n3 + n4, 0);
			}
		}
		this.groundType = (byte)spriteFrameString.getInt("ISGROUND", 0);
		this.groundColors = new int[4];
		for (int n5 = 0; n5 < this.groundColors.length; ++n5) {
			// Colours are hex text, so "FF8800" becomes 0xFF8800; text that is not hex throws
			// NumberFormatException.
			this.groundColors[n5] = Integer.parseInt(spriteFrameString.getString("C" + n5, "0"), 16);
		}
	}
	
	public final void draw(final int drawAreaX, final int drawAreaY, final int drawAreaW, final int drawAreaH) {
		// Uses a fixed depth of 2000.
		drawFrame(drawAreaX, drawAreaY, drawAreaW, drawAreaH, 2000);
	}
	
	// Draws the four corners, the tiled edges between them and, unless disabled, a filled centre.
	public final void drawFrame(final int drawAreaX, final int drawAreaY, final int drawAreaW, final int drawAreaH, final int depth) {
		final int drawAreaHeight = drawAreaH;
		final int drawAreaWidth = drawAreaW;
		final int drawAreaY2 = drawAreaY;
		final SpriteFrame me = this;
		final int drawAreaX2 = drawAreaX;
		me.originX = (short)drawAreaX2;
		me.originY = (short)drawAreaY2;
		me.topLeftX = (short)drawAreaX2;
		me.topRightX = (short)(drawAreaY2 + drawAreaHeight - me.anchors[me.EDGE_RIGHT][me.SIZE_MAJOR]);
		me.bottomLeftX = (short)(drawAreaX2 + drawAreaWidth - me.anchors[me.SIZE_MINOR][me.SIZE_MINOR]);
		me.bottomLeftY = (short)drawAreaY2;
		me.bottomRightX = (short)(drawAreaX2 + drawAreaWidth - me.anchors[me.EDGE_LEFT][me.SIZE_MINOR]);
		me.bottomRightY = (short)(drawAreaY2 + drawAreaHeight - me.anchors[me.EDGE_LEFT][me.SIZE_MAJOR]);
		// A tile size of 0 gives a count of 0, so there is no division by zero. For example,
		// length 100 with corners of 10 and 12 and tiles of 13 gives (100 - 22) / 13 = 6 whole
		// tiles.
		if (me.edges[me.EDGE_TOP][me.SIZE_MAJOR] == 0) {
			me.topCount = 0;
		}
		else {
			me.topCount = (short)((drawAreaHeight - me.anchors[me.EDGE_TOP][me.SIZE_MAJOR] - me.anchors[me.EDGE_RIGHT][me.SIZE_MAJOR]) / me.edges[me.EDGE_TOP][me.SIZE_MAJOR]);
		}
		if (me.edges[me.EDGE_RIGHT][me.SIZE_MINOR] == 0) {
			me.leftCount = 0;
		}
		else {
			me.leftCount = (short)((drawAreaWidth - me.anchors[me.EDGE_TOP][me.SIZE_MINOR] - me.anchors[me.EDGE_BOTTOM][me.SIZE_MINOR]) / me.edges[me.EDGE_RIGHT][me.SIZE_MINOR]);
		}
		if (me.edges[me.PART_RIGHT][me.SIZE_MINOR] == 0) {
			me.rightCount = 0;
		}
		else {
			me.rightCount = (short)((drawAreaWidth - me.anchors[me.EDGE_RIGHT][me.SIZE_MINOR] - me.anchors[me.EDGE_LEFT][me.SIZE_MINOR]) / me.edges[me.PART_RIGHT][me.SIZE_MINOR]);
		}
		if (me.edges[me.PART_BOTTOM][me.SIZE_MAJOR] == 0) {
			me.bottomCount = 0;
		}
		else {
			me.bottomCount = (short)((drawAreaHeight - me.anchors[me.EDGE_BOTTOM][me.SIZE_MAJOR] - me.anchors[me.EDGE_LEFT][me.SIZE_MAJOR]) / me.edges[me.PART_BOTTOM][me.SIZE_MAJOR]);
		}
		final int fillDepth = depth;
		final int fillHeight = drawAreaH;
		final int fillWidth = drawAreaW;
		final int fillY = drawAreaY;
		final int fillX = drawAreaX;
		final SpriteFrame spriteFrame = this;
		// The centre fill is issued before the edges and corners, so they are drawn after it.
		if (spriteFrame.groundType != 0 && spriteFrame.groundType != 10) {
			SpriteRenderer.queueRect((byte)1, fillX + spriteFrame.edges[me.EDGE_TOP][me.OFFSET_MARGIN] + spriteFrame.edges[me.EDGE_TOP][me.SIZE_MINOR], fillY + spriteFrame.edges[me.EDGE_RIGHT][me.OFFSET_MARGIN] + spriteFrame.edges[me.EDGE_RIGHT][me.SIZE_MAJOR], fillWidth - spriteFrame.edges[me.EDGE_TOP][me.SIZE_MINOR] - spriteFrame.edges[me.EDGE_TOP][me.OFFSET_MARGIN] - spriteFrame.edges[me.PART_BOTTOM][me.SIZE_MINOR] - spriteFrame.edges[me.PART_BOTTOM][me.OFFSET_MARGIN], fillHeight - spriteFrame.edges[me.EDGE_RIGHT][me.SIZE_MAJOR] - spriteFrame.edges[me.EDGE_RIGHT][me.OFFSET_MARGIN] - spriteFrame.edges[me.PART_RIGHT][me.SIZE_MAJOR] - spriteFrame.edges[me.PART_RIGHT][me.OFFSET_MARGIN], true, 20, spriteFrame.groundColors[spriteFrame.groundType - 1], fillDepth);
		}
		final int leftDepth = depth;
		final int leftAreaY = drawAreaY;
		final int leftAreaX = drawAreaX;
		final SpriteFrame leftFrame = this;
		final int leftEdgeX = leftAreaX + leftFrame.edges[me.EDGE_TOP][me.OFFSET_MARGIN];
		final int leftEdgeStartY = leftAreaY + leftFrame.anchors[me.EDGE_TOP][me.SIZE_MAJOR];
		int leftTileX = leftEdgeX;
		int leftTileY = leftEdgeStartY;
		for (int i = 0; i < leftFrame.topCount; ++i) {
			SpriteRenderer.queueSpritePoints(leftFrame.imageId, leftTileX, leftTileY, leftFrame.edges[me.EDGE_TOP], 20, 0, leftDepth);
			leftTileY += leftFrame.edges[me.EDGE_TOP][me.SIZE_MAJOR];
		}
		// After the whole tiles, this region covers the part that is left before the next corner,
		// so the edge has no gap whatever the area size.
		SpriteRenderer.queueSpriteFrame(leftFrame.imageId, leftTileX, leftTileY, leftFrame.edges[me.EDGE_TOP][me.PART_TOP], leftFrame.edges[me.EDGE_TOP][me.SIZE_SPAN], leftFrame.edges[me.EDGE_TOP][me.SIZE_MINOR], leftFrame.topRightX - leftTileY, 20, 0, leftDepth);
		final int topDepth = depth;
		final int topAreaY = drawAreaY;
		final int topAreaX = drawAreaX;
		final SpriteFrame topFrame = this;
		final int topOriginX = topAreaX;
		final int topEdgeY = topAreaY + topFrame.edges[me.PART_LEFT][me.OFFSET_MARGIN];
		final int topEdgeStartX = topOriginX + topFrame.anchors[me.EDGE_TOP][me.SIZE_MINOR];
		int topTileY = topEdgeY;
		int topTileX = topEdgeStartX;
		for (int j = 0; j < topFrame.leftCount; ++j) {
			SpriteRenderer.queueSpritePoints(topFrame.imageId, topTileX, topTileY, topFrame.edges[me.PART_LEFT], 20, 0, topDepth);
			topTileX += topFrame.edges[me.PART_LEFT][me.SIZE_MINOR];
		}
		// Its width runs from the last tile to the corner position, so it shrinks to whatever the
		// whole tiles left over.
		SpriteRenderer.queueSpriteFrame(topFrame.imageId, topTileX, topTileY, topFrame.edges[me.PART_LEFT][me.PART_TOP], topFrame.edges[me.PART_LEFT][me.SIZE_SPAN], topFrame.bottomLeftX - topTileX, topFrame.edges[me.PART_LEFT][me.SIZE_MAJOR], 20, 0, topDepth);
		final int bottomDepth = depth;
		final int bottomAreaH = drawAreaH;
		final int bottomAreaY = drawAreaY;
		final int bottomAreaX = drawAreaX;
		final SpriteFrame bottomFrame = this;
		// A margin moves this edge up from the bottom border. The opposite edges add their margin
		// instead.
		final int bottomEdgeY = bottomAreaY - bottomFrame.edges[me.PART_RIGHT][me.OFFSET_MARGIN];
		final int bottomEdgeStartX = bottomAreaX + bottomFrame.anchors[me.EDGE_RIGHT][me.SIZE_MINOR];
		int bottomTileX = bottomEdgeStartX;
		final int bottomTileY = bottomEdgeY + bottomAreaH - bottomFrame.edges[me.PART_RIGHT][me.SIZE_MAJOR];
		for (int k = 0; k < bottomFrame.rightCount; ++k) {
			SpriteRenderer.queueSpritePoints(bottomFrame.imageId, bottomTileX, bottomTileY, bottomFrame.edges[me.PART_RIGHT], 20, 0, bottomDepth);
			bottomTileX += bottomFrame.edges[me.PART_RIGHT][me.SIZE_MINOR];
		}
		SpriteRenderer.queueSpriteFrame(bottomFrame.imageId, bottomTileX, bottomTileY, bottomFrame.edges[me.PART_RIGHT][me.PART_TOP], bottomFrame.edges[me.PART_RIGHT][me.SIZE_SPAN], bottomFrame.bottomRightX - bottomTileX, bottomFrame.edges[me.PART_RIGHT][me.SIZE_MAJOR], 20, 0, bottomDepth);
		final int rightDepth = depth;
		final int rightAreaW = drawAreaW;
		final int rightAreaY = drawAreaY;
		final int rightAreaX = drawAreaX;
		final SpriteFrame rightFrame = this;
		final int rightEdgeX = rightAreaX - rightFrame.edges[me.PART_BOTTOM][me.OFFSET_MARGIN];
		final int rightEdgeStartY = rightAreaY + rightFrame.anchors[me.EDGE_BOTTOM][me.SIZE_MAJOR];
		int rightTileX = rightEdgeX + rightAreaW - rightFrame.edges[me.PART_BOTTOM][me.SIZE_MINOR];
		int rightTileY = rightEdgeStartY;
		for (int i = 0; i < rightFrame.bottomCount; ++i) {
			SpriteRenderer.queueSpritePoints(rightFrame.imageId, rightTileX, rightTileY, rightFrame.edges[me.PART_BOTTOM], 20, 0, rightDepth);
			rightTileY += rightFrame.edges[me.PART_BOTTOM][me.SIZE_MAJOR];
		}
		SpriteRenderer.queueSpriteFrame(rightFrame.imageId, rightTileX, rightTileY, rightFrame.edges[me.PART_BOTTOM][me.PART_TOP], rightFrame.edges[me.PART_BOTTOM][me.SIZE_SPAN], rightFrame.edges[me.PART_BOTTOM][me.SIZE_MINOR], rightFrame.bottomRightY - rightTileY, 20, 0, rightDepth);
		final int cornerDepth = depth;
		final SpriteFrame cornerFrame = this;
		// Corners are issued last so they come after the ends of the edge strips.
		SpriteRenderer.queueSpritePoints(cornerFrame.imageId, cornerFrame.originX, cornerFrame.originY, cornerFrame.anchors[me.EDGE_TOP], 20, 0, cornerDepth);
		SpriteRenderer.queueSpritePoints(cornerFrame.imageId, cornerFrame.topLeftX, cornerFrame.topRightX, cornerFrame.anchors[me.EDGE_RIGHT], 20, 0, cornerDepth);
		SpriteRenderer.queueSpritePoints(cornerFrame.imageId, cornerFrame.bottomLeftX, cornerFrame.bottomLeftY, cornerFrame.anchors[me.EDGE_BOTTOM], 20, 0, cornerDepth);
		SpriteRenderer.queueSpritePoints(cornerFrame.imageId, cornerFrame.bottomRightX, cornerFrame.bottomRightY, cornerFrame.anchors[me.EDGE_LEFT], 20, 0, cornerDepth);
	}
	
	/**
	 * Sets ground type 2 for this one draw, then puts the caller's value back.
	 */
	public final void drawHighlighted(final int drawAreaX, final int drawAreaY, final int drawAreaW, final int drawAreaH, final int depth) {
		final byte groundType = this.groundType;
		this.groundType = 2;
		drawFrame(drawAreaX, drawAreaY, drawAreaW, drawAreaH, depth);
		this.groundType = groundType;
	}
}
