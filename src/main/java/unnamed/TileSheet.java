/*
 * Loads a 'BSET' tile set resource into a grid of same-sized tiles on one texture and draws tiles
 * from it. load checks the texture index and the header, then reads the tile size, the column
 * count and a record for each tile into TileFrame objects. order maps a requested tile number to a
 * stored tile and starts as the identity. drawTile uses it to find the source cell, then either
 * draws at once or queues the tile with a depth.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class TileSheet {
 
 public int textureId;
 private TileFrame[] tiles;
 private int tileWidth;
 private int tileHeight;
 private int columns;
 int[] order;
 private TileSheet(int textureId, int tileWidth, int tileHeight, int columns, int width, TileFrame[] tiles) {
  this.textureId = textureId;
  this.tileWidth = tileWidth;
  this.tileHeight = tileHeight;
  this.columns = columns;
  this.tiles = tiles;
  this.order = new int[tiles.length];
  initOrder();
 }
 public static TileSheet load(String path) {
  InputStream is = "".getClass().getResourceAsStream(path);
  if (is == null)
	  return null;

  
  TileSheet tileSheet = null;
  try {
   short idx =  SpriteRenderer.indexOfResource(path);
   if (idx == -1) {
	   System.out.println("获取图片错误     "  + path);
	   return  null;
   } 
   // 'BSET'
   if (Util.readInt(is, 0) != 0x42534554)
    return null;
   // VERSION
   int version = Util.readByte(is);
   

   // Any version other than 1, like an IOException, leaves tileSheet null, so load returns null.
   if (version == 1) {
    // TILE_WIDTH
    int tileWidth = Util.readShort(is, 1);
    // TILE_HEIGHT
    int tileHeight = Util.readShort(is, 1);
    // TILE_COLUMNS
    int columns = Util.readShort(is, 1);
    // WIDTH
    int width = Util.readShort(is, 1);
    // TILE_COUNT
    int tileCount = Util.readInt(is, 1);
    // TILES
    TileFrame[] tiles = new TileFrame[tileCount];
    
    for (int i = 0; i < tileCount; ++ i) {
     int tx = Util.readByte(is);
     int ty = Util.readByte(is);
     int cx = Util.readByte(is);
     int cy = Util.readByte(is);
     int cl = Util.readByte(is);
     // TILE_BOUND_SIZE
     int size = Util.readByte(is);
          int[] bounds = null;
     // A bound size of zero stores null bounds rather than an empty array.
     if (size != 0) {
      bounds = new int[size];
      for (int k = 0; k < size; ++ k) {
       bounds[k] = Util.readInt(is, 1);
      }
     }
          tiles[i] = new TileFrame(tx, ty, cx, cy, cl, bounds);
    }
    // create TileSheet
    tileSheet = new TileSheet(
     	 idx, tileWidth, tileHeight, columns, width, tiles);
   }

  } catch (IOException e) {
   e.printStackTrace();
  } finally {
   // close InputStream
   try {
    // Runs on every exit from the try, including the early null returns.
    is.close();
   } catch (IOException e) {
    e.printStackTrace();
   }
  }
  return tileSheet;
 }
 private void initOrder() {
  for(int i = 0; i < this.order.length; i ++) {
   this.order[i] = i;
  }
 }
 public TileFrame getTile(int index) {

  if (tiles == null)
	  return null;
  if (index < 0 || index >= tiles.length)
	  return null;
  return tiles[index];
 }

	public void drawTile(Graphics g, int tx, int ty, int index, int transform) {
			int orderIndex = index;
			// Out-of-range indices draw nothing.
			if (orderIndex > order.length - 1 || orderIndex < 0)
				return;

			index = order[orderIndex];
			// Tiles are laid out row by row: with 8 columns of 16x16 tiles, index 10 is read from
			// (32, 16).
			int sx = index % columns * tileWidth;
			int sy = index / columns * tileHeight;
			if (g != null) {
				SpriteRenderer.drawSpriteFrame(g, textureId, tx, ty, sx, sy, tileWidth, tileHeight, Graphics.TOP | Graphics.LEFT, transform);
			} else {
				// With no Graphics, the depth grows with the tile's stored row and with its screen
				// y.
				int depth = tiles[index].tileY * tileHeight + ty;
				SpriteRenderer.queueSpriteFrame(textureId, tx, ty, sx, sy, tileWidth, tileHeight, Graphics.LEFT | Graphics.TOP, transform, depth);
			}
	}
}
