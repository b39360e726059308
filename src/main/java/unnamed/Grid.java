package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Grid map loaded from a resource file.
 * 
 * File format:
 *   [4] signature
 *   [1] version (must be 3)
 *   [2] offset X
 *   [2] offset Y
 *   [2] width
 *   [2] height
 *   Cell data: width * height * 2 bytes (one short per cell)
 */
public final class Grid {
	/** X offset of the grid. */
	int ox;
	/** Y offset of the grid. */
	int oy;
	/** Width of the grid in cells. */
	int width;
	/** Height of the grid in cells. */
	int height;
	/** Cell values, indexed as [y * width + x]. */
	private short[] cells;

	private Grid(int ox, int oy, int width, int height, short[] cells) {
		this.ox = ox;
		this.oy = oy;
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
		Grid pass = null;
		InputStream gl = null;
		Class obj = "".getClass();
		try {
			gl = obj.getResourceAsStream(filename);
			if (gl == null) {
				return null;
			}

			// Signature is read big-endian; all following fields are little-endian.
			int magicNumber = Util.readInt(gl, 0);
			if (magicNumber != 0x424C4159) {
				return null;
			}

			int bigEndian = Util.readByte(gl);
			if (bigEndian != 3) {
				return null;
			}

			int ox = Util.readShort(gl, 1);
			int oy = Util.readShort(gl, 1);
			int width = Util.readShort(gl, 1);
			int height = Util.readShort(gl, 1);
			// Cells are stored row by row, so cell (x, y) is at y * width + x; e.g. width 10, (3,
			// 2) is index 23.
			short[] glMap = new short[width * height];
			for (int y = 0; y < glMap.length; y++) {
				glMap[y] = (short) Util.readShort(gl, 1);
			}

			pass = new Grid(ox, oy, width, height, glMap);
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			if (gl != null) {
				try {
					gl.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		return pass;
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
