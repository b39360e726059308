/*
 * Runs a screen transition that covers or uncovers the canvas with a staggered grid of black dots
 * that grow or shrink one column at a time. start picks the direction and the growth from mode and
 * sets the size of every cell. update advances the column counter and sets the static finished
 * flag. paint steps the size of each active cell by one and draws it. Sizes change only in paint
 * while update only checks them, so the two must alternate each frame for the wipe to end.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class DotWipe {
	public static boolean finished = true;
	public static boolean paused = false;
	private byte[][] cells;
	private byte cellWidth;
	private byte cellHeight;
	private short columns;
	private short rows;
	public boolean shrinking;
	private boolean fromLeft;
	private int step;
	private int dotCount;
	public final void start(final int mode, final int option) {
		// Even modes shrink from full squares to nothing and odd modes grow; modes 0 and 1 run
		// from the left edge, 2 and 3 from the right.
		this.shrinking = (mode % 2 == 0);
		this.fromLeft = mode < 2;
		this.cellWidth = 16;
		this.cellHeight = 16;
		finished = false;
		paused = false;
		// The extra columns and row cover the half-cell offsets that paint uses; a 240x320 canvas
		// gives 17 columns and 21 rows.
		this.columns = (short)(MainCanvas.canvasWidth / this.cellWidth + 2);
		this.rows = (short)(MainCanvas.canvasHeight / this.cellWidth + 1);
		this.cells = new byte[this.columns][this.rows];
		int j = 0;
		while (j < this.cells.length) {
			for (int k = 0; k < this.cells[j].length; ++k) {
				if (this.shrinking) {
					this.cells[j][k] = this.cellWidth;
				}
				else {
					this.cells[j][k] = 0;
				}
			}
			++j;
		}
		this.step = 0;
	}
	/**
	 * Maps a size to a centred shape: 1-2 a 2x2 square, up to 10 a blocky rounded dot, 11-13 a
	 * 13px circle, above 13 the whole 16x16 cell, and zero or less nothing; dotCount counts fill
	 * calls.
	 */
	private void drawDot(final Graphics graphics, int x, int y, final int size) {
		switch (size) {
			default: {
				if (size > 13) {
					graphics.fillRect(x, y, 16, 16);
					++this.dotCount;
				}
				break;
			}
			case 1: {
			}
			case 2: {
				// Centres the shape in the cell: for size 2 the offset is (16-2)/2 = 7.
				x += (this.cellWidth - 2) / 2;
				y += (this.cellHeight - 2) / 2;
				graphics.fillRect(x, y, 2, 2);
				++this.dotCount;
				break;
			}
			case 3: {
			}
			case 4: {
				x += (this.cellWidth - 4) / 2;
				y += (this.cellHeight - 4) / 2;
				graphics.fillRect(x + 1, y, 2, 4);
				graphics.fillRect(x, y + 1, 4, 2);
				this.dotCount += 2;
				break;
			}
			case 5: {
			}
			case 6: {
				x += (this.cellWidth - 6) / 2;
				y += (this.cellHeight - 6) / 2;
				graphics.fillRect(x + 2, y, 2, 6);
				graphics.fillRect(x, y + 2, 6, 2);
				graphics.fillRect(x + 1, y + 1, 4, 4);
				this.dotCount += 3;
				break;
			}
			case 7: {
			}
			case 8: {
				x += (this.cellWidth - 8) / 2;
				y += (this.cellHeight - 8) / 2;
				graphics.fillRect(x + 3, y, 2, 8);
				graphics.fillRect(x, y + 3, 8, 2);
				graphics.fillRect(x + 1, y + 1, 6, 6);
				this.dotCount += 3;
				break;
			}
			case 9: {
			}
			case 10: {
				x += (this.cellWidth - 10) / 2;
				y += (this.cellHeight - 10) / 2;
				graphics.fillRect(x + 3, y, 3, 9);
				graphics.fillRect(x, y + 3, 9, 3);
				graphics.fillRect(x + 1, y + 1, 7, 7);
				this.dotCount += 3;
				break;
			}
			case 11: {
			}
			case 12: {
			}
			case 13: {
				x += (this.cellWidth - 13) / 2;
				y += (this.cellHeight - 13) / 2;
				graphics.fillArc(x, y, 13, 13, 0, 360);
				++this.dotCount;
				break;
			}
		}
	}
	public final void update() {
		if (finished) {
			return;
		}
		++this.step;
		if (this.shrinking) {
			// The last column starts changing last, so once its first cell reaches its end size
			// every column has.
			if (this.cells[this.columns - 1][0] <= 0) {
				finished = true;
			}
		}
		else {
			if (this.cells[this.columns - 1][0] >= this.cellWidth) {
				finished = true;
			}
		}
	}
	public final void paint(final Graphics graphics) {
		this.dotCount = 0;
		graphics.setColor(0);
		int i = 0;
		while (i < this.cells.length) {
			for (int j = 0; j < this.cells[i].length;) {
				final int x = this.fromLeft ? (this.cellWidth * i) : (MainCanvas.canvasWidth + 16 - this.cellWidth * i);
				final int y = this.cellHeight * j;
				// Column i starts changing once step exceeds i, so the wave moves one column per
				// update and each active cell changes by one per paint.
				if (this.step > i) {
					if (this.shrinking) {
						--this.cells[i][j];
						if (this.cells[i][j] == 0) {
							++j;
							continue;
						}
					}
					else {
						++this.cells[i][j];
					}
					// Each cell draws two dots, one raised half a cell and one shifted left a cell
					// and a half, which gives the staggered pattern.
					this.drawDot(graphics, x, y - this.cellWidth / 2, this.cells[i][j]);
					this.drawDot(graphics, x - (this.cellWidth + this.cellWidth / 2), y, this.cells[i][j]);
				}
				else if (this.shrinking) {
					this.drawDot(graphics, x, y - this.cellWidth / 2, this.cellWidth);
					this.drawDot(graphics, x - (this.cellWidth + this.cellWidth / 2), y, this.cellWidth);
				}
				++j;
			}
			++i;
		}
	}
}
