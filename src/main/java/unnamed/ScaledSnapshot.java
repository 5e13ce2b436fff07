package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds one snapshot image and draws it scaled to a target size (the shrinking death of an
 * enemy). It is drawn centred on x with its bottom on y, so it shrinks towards the unit's feet.
 */
public final class ScaledSnapshot {
	private Image image;
	private Image scaled;

	public final void setImage(Image img, int w, int h) {
		image = scaled = img;
	}

	public final void setScale(int w, int h) {
		scaled = null;
		if (w > 0 && h > 0) {
			scaled = ImageTransform.resize(image, w, h);
		}
	}

	public final void draw(Graphics g, int x, int y) {
		if (scaled != null) {
			g.drawImage(scaled, x, y, Graphics.HCENTER | Graphics.BOTTOM);
		}
	}
}
