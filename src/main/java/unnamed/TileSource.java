package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * What the background-grid viewer (GridViewer) reads from a map.
 */
public interface TileSource {

	// x, y, width, height of the screen area the grid is shown in
	int[] getViewport();

	// background colour, cell width, cell height, rows, columns
	int[] getDimensions();

	// the camera's top-left corner in map pixels
	int getCameraX();

	int getCameraY();

	// draws grid cell index (row * columns + column) with its top-left at (cx, cy)
	void drawCell(Graphics g, int cx, int cy, int index);
}
