package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileRenderer  {

	private TileMap tileMap;

	private int clipX;
	private int clipY;
	private int clipWidth;
	private int clipHeight;

	Graphics graphics;

	int viewWidth;

	int viewHeight;

	int cellWidth;

	int cellHeight;

	int columns;

	int rows;

	int lastX;

	int lastY;

	int cursorX;

	int cursorY;

	int offsetX;

	int offsetY;

	Image image;

	private int mapWidth;
	
	private int mapHeight;

	/**
	 * Cell size comes from layer 0's ox/oy; the -1 values mark no position drawn yet.
	 */
	public final void loadMapSize()
	{
		mapWidth = tileMap.getLayer(0).width;
		mapHeight = tileMap.getLayer(0).height;
		cellWidth = tileMap.getLayer(0).cellWidth;
		cellHeight = tileMap.getLayer(0).cellHeight;
		lastX = -1;
		lastY = -1;
		cursorX = -1;
		cursorY = -1;
	}

	public TileRenderer(TileMap map)
	{

		tileMap = map;
		loadMapSize();
	}

	/**
	 * The offset arguments are ignored; the clip always starts at 0,0.
	 */
	public final void setClip(int cx, int cy, int cw, int ch)
	{

		clipX = 0;
		clipY = 0;
		clipWidth = cw;
		clipHeight = ch;
	}

	/**
	 * The buffer holds whole cells with one spare cell each way, so a view that is not cell aligned
	 * still fits in it; it starts black like the cells paintTiles clears.
	 */
	public final void createBuffer(int w, int h)
	{
		viewWidth = (w / cellWidth + 2) * cellWidth;
		viewHeight = (h / cellHeight + 2) * cellHeight;
		image = Image.createImage(viewWidth, viewHeight);
		graphics = image.getGraphics();
		graphics.setColor(0x00000000);
		graphics.fillRect(0, 0, viewWidth, viewHeight);
	}

	public final void setOffset(int x, int y)
	{
		offsetX = x;
		offsetY = y;
	}

	/**
	 * The buffer is a ring: cell (ix, iy) always sits at (ix * cellWidth % viewWidth, iy *
	 * cellHeight % viewHeight). Only the columns and rows that came into view since the last page
	 * are drawn into it (all of them after loadMapSize or a jump); the four wrapped parts are then
	 * copied to g so that map pixel (offsetX, offsetY) lands at 0,0.
	 */
	public final void page(Graphics g)
	{
		int tx = offsetX / cellWidth;
		int ty = offsetY / cellHeight;
		int cols = viewWidth / cellWidth;
		int rows = viewHeight / cellHeight;
		if (cursorX == -1 || Math.abs(tx - cursorX) >= cols || Math.abs(ty - cursorY) >= rows)
			paintTiles(tx, ty, tx + cols, ty + rows);
		else
		{
			if (tx > cursorX)
				paintTiles(cursorX + cols, ty, tx + cols, ty + rows);
			else if (tx < cursorX)
				paintTiles(tx, ty, cursorX, ty + rows);
			if (ty > cursorY)
				paintTiles(tx, cursorY + rows, tx + cols, ty + rows);
			else if (ty < cursorY)
				paintTiles(tx, ty, tx + cols, cursorY);
		}
		cursorX = tx;
		cursorY = ty;
		int bx = offsetX % viewWidth;
		int by = offsetY % viewHeight;
		drawClipped(g, 0, 0, viewWidth - bx, viewHeight - by, -bx, -by);
		drawClipped(g, viewWidth - bx, 0, bx, viewHeight - by, viewWidth - bx, -by);
		drawClipped(g, 0, viewHeight - by, viewWidth - bx, by, -bx, viewHeight - by);
		drawClipped(g, viewWidth - bx, viewHeight - by, bx, by, viewWidth - bx, viewHeight - by);
	}

	public final void paintTiles(int tx1, int ty1, int tx2, int ty2)
	{
		if (tx1 < 0)
			tx1 = 0;
		if (ty1 < 0)
			ty1 = 0;
		if (tx2 > mapWidth)
			tx2 = mapWidth;
		if (ty2 > mapHeight)
			ty2 = mapHeight;
		// Clamped range is empty or inverted, so nothing is drawn.
		if (tx1 == tx2 || ty1 == ty2)
			return;

		for (int ix = tx1; ix < tx2; ix++)
		{
			for (int iy = ty1; iy < ty2; iy++)
			{
				// Positions wrap modulo the view size, e.g. column 10 with 16-pixel cells in a
				// 128-wide view lands at x 32.
				int x = (ix * cellWidth) % viewWidth;
				int y = (iy * cellHeight) % viewHeight;
				int tile = 0;

				Grid layer = tileMap.getLayer(0);
				int tw = layer.cellWidth;
				int th = layer.cellHeight;

				// cell layout: bits 12-15 tileset + 1, bits 9-11 transform flags, bits 0-8 tile index + 1
				tile = layer.getCell(ix, iy);
				int set = (tile >> 12) & 0xf;
				graphics.setColor(0x00000000);
				// Clears the cell to black before drawing, so empty cells (tileset 0) stay black.
				graphics.setClip(x, y, tw, th);
				graphics.fillRect(x, y, tw, th);
				graphics.setClip(0, 0, viewWidth, viewHeight);
				if (set > 0)
				{
					TileSheet tileset = tileMap.getTileset(set - 1);
					int index = (tile & 0x1ff) - 1;
					int flags = (tile >> 9) & 0x7;
					if (tileset != null)
						tileset.drawTile(graphics, x, y, index, flags);
				}
			}
		}
	}

	public final void drawClipped(Graphics g, int cx, int cy, int cw, int ch, int imgx, int imgy)
	{

		if (cx < clipX)
		{
			// Shrinks width by the part left of the clip, e.g. cx -5, cw 20 gives cw 15 at cx 0.
			cw = (cw - clipX) + cx;
			cx = clipX;
		}
		if (cy < clipY)
		{
			ch = (ch - clipY) + cy;
			cy = clipY;
		}
		if ((cx + cw) > (clipX + clipWidth))
		{
			cw = (clipX + clipWidth) - cx;
		}
		if ((cy + ch) > (clipY + clipHeight))
		{
			ch = (clipY + clipHeight) - cy;
		}

		// The image is drawn at imgx, imgy inside the clipped rectangle only; g's clip is put back
		// afterwards.
		if ((cw > 0) && (ch > 0))
		{
			int oldClipX = g.getClipX();
			int oldClipY = g.getClipY();
			int oldClipWidth = g.getClipWidth();
			int oldClipHeight = g.getClipHeight();
			g.clipRect(cx, cy, cw, ch);
			g.drawImage(image, imgx, imgy, Graphics.TOP | Graphics.LEFT);
			g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
		}
	}

}
