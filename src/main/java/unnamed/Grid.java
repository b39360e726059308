package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Grid map loaded from a resource file.
 * 
 * File format:
 *   [4] signature
 *   [1] version (must be 3)
 *   [2] cell width in pixels
 *   [2] cell height in pixels
 *   [2] width
 *   [2] height
 *   Cell data: width * height * 2 bytes (one short per cell)
 */
public final class Grid {
	/** Cell width in pixels. */
	int cellWidth;
	/** Cell height in pixels. */
	int cellHeight;
	/** Width of the grid in cells. */
	int width;
	/** Height of the grid in cells. */
	int height;
	/** Cell values, indexed as [y * width + x]. */
	private short[] cells;

	private Grid(int cellWidth, int cellHeight, int width, int height, short[] cells) {
		this.cellWidth = cellWidth;
		this.cellHeight = cellHeight;
		this.width = width;
		this.height = height;
		this.cells = cells;
	}

	/**
	 * Load a grid map from a resource file.
	 *
	 * @param filename path to the resource file
	 * @return loaded Grid instance, or null on error
	 */
	public static Grid load(String filename) {
		Grid grid = null;
		InputStream stream = null;
		try {
			stream = "".getClass().getResourceAsStream(filename);
			if (stream == null) {
				return null;
			}

			// Signature is read big-endian; all following fields are little-endian.
			int magicNumber = Util.readInt(stream, 0);
			if (magicNumber != 0x424C4159) {
				return null;
			}

			int version = Util.readByte(stream);
			if (version != 3) {
				return null;
			}

			int cellWidth = Util.readShort(stream, 1);
			int cellHeight = Util.readShort(stream, 1);
			int width = Util.readShort(stream, 1);
			int height = Util.readShort(stream, 1);
			// Cells are stored row by row, so cell (x, y) is at y * width + x; e.g. width 10, (3,
			// 2) is index 23.
			short[] cells = new short[width * height];
			for (int i = 0; i < cells.length; i++) {
				cells[i] = (short) Util.readShort(stream, 1);
			}

			grid = new Grid(cellWidth, cellHeight, width, height, cells);
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		return grid;
	}

	/**
	 * Get the value at the given cell coordinates.
	 *
	 * @param x cell X coordinate
	 * @param y cell Y coordinate
	 * @return the cell value
	 * @throws IndexOutOfBoundsException if coordinates are out of bounds
	 */
	public final int getCell(int x, int y) {
		if (x < 0 || x >= this.width || y < 0 || y >= this.height) {
			throw new IndexOutOfBoundsException();
		}
		return this.cells[y * this.width + x];
	}
}
