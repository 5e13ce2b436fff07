package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Draws the background cell grid of a TileSource at the camera position: the rows x cols cells
 * that cover the view from the camera's cell on.
 */
public final class GridViewer {
	private TileSource source;
	private int rows;
	private int cols;

	public GridViewer(TileSource source) {
		this.source = source;
	}

	public final void init(int rows, int cols) {
		this.rows = rows;
		this.cols = cols;
	}

	// The grid is drawn from the source every frame, so there is nothing kept to rebuild or
	// scroll.
	public final void rebuild() {
	}

	public final void setViewX(int dx) {
	}

	public final void setViewY(int dy) {
	}

	/**
	 * Draws the cells inside the viewport below screen y top and right of screen x left.
	 */
	public final void draw(Graphics g, int top, int left) {
		int[] view = source.getViewport();
		int[] dims = source.getDimensions();
		int cellW = dims[1];
		int cellH = dims[2];
		int camX = source.getCameraX();
		int camY = source.getCameraY();

		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		g.clipRect(view[0] + left, view[1] + top, view[2] - left, view[3] - top);

		int firstRow = camY / cellH;
		int firstCol = camX / cellW;
		for (int row = Math.max(firstRow, 0); row < firstRow + rows && row < dims[3]; row++) {
			for (int col = Math.max(firstCol, 0); col < firstCol + cols && col < dims[4]; col++) {
				source.drawCell(g, view[0] + col * cellW - camX, view[1] + row * cellH - camY, row * dims[4] + col);
			}
		}
		g.setClip(clipX, clipY, clipW, clipH);
	}
}
