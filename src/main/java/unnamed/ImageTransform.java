package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Static image builders (solid panels, shadow ellipses, alpha and scaled copies) and the draw of
 * one sprite part inside its frame box. Every draw goes through GameCanvas.graphics, which
 * callers may point at an off-screen image.
 */
public final class ImageTransform {

	// The transform that mirrors a part already drawn with transform t: MIRROR combined with t.
	private static final int[] MIRRORED = { 2, 3, 0, 1, 5, 4, 7, 6 };

	/**
	 * Nothing to prepare: each builder allocates its own pixel buffer.
	 */
	public static void init() {
	}

	/**
	 * A w x h image of colour color at alphaPercent opacity. color2 is the same colour at every
	 * caller.
	 */
	public static Image solidImage(int w, int h, int color, int color2, int alphaPercent) {
		int[] argb = new int[w * h];
		int c = (255 * alphaPercent / 100) << 24 | (color & 0xffffff);
		for (int i = 0; i < argb.length; i++) {
			argb[i] = c;
		}
		return Image.createRGBImage(argb, w, h, true);
	}

	/**
	 * A filled w x h ellipse in the shadow colour 5460819 (the colour BattleUnit fills when it has
	 * no shadow image), transparent outside.
	 */
	public static Image shadowEllipse(int w, int h) {
		int[] argb = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int dx = 2 * x + 1 - w;
				int dy = 2 * y + 1 - h;
				if (dx * dx * h * h + dy * dy * w * w <= w * w * h * h) {
					argb[y * w + x] = 0xff000000 | 5460819;
				}
			}
		}
		return Image.createRGBImage(argb, w, h, true);
	}

	/**
	 * A copy whose alpha is scaled to percent; transparent pixels stay transparent.
	 */
	public static Image withAlpha(Image img, int percent) {
		int w = img.getWidth();
		int h = img.getHeight();
		int[] argb = new int[w * h];
		img.getRGB(argb, 0, w, 0, 0, w, h);
		for (int i = 0; i < argb.length; i++) {
			argb[i] = ((argb[i] >>> 24) * percent / 100) << 24 | (argb[i] & 0xffffff);
		}
		return Image.createRGBImage(argb, w, h, true);
	}

	/**
	 * A copy scaled to percent of the size (nearest neighbour).
	 */
	public static Image scaleImage(Image img, int percent) {
		return resize(img, img.getWidth() * percent / 100, img.getHeight() * percent / 100);
	}

	static Image resize(Image img, int w, int h) {
		int sw = img.getWidth();
		int sh = img.getHeight();
		int[] src = new int[sw * sh];
		img.getRGB(src, 0, sw, 0, 0, sw, sh);
		int[] argb = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				argb[y * w + x] = src[(y * sh / h) * sw + x * sw / w];
			}
		}
		return Image.createRGBImage(argb, w, h, true);
	}

	/**
	 * Draws one part of a frame. (x, y) is the frame box's top-left on screen, (dx, dy) the part's
	 * place in the box and transform its own Sprite transform. Mode 0 draws it as it is; mode 2
	 * (facing left) mirrors the part inside the box of width frameW.
	 */
	public static void drawFrame(Image img, int dx, int dy, int x, int y, int frameW, int frameH, int transform, int mode) {
		if (mode == 2) {
			GameCanvas.drawImage(img, x + frameW - dx - partWidth(img, transform), y + dy, MIRRORED[transform]);
		} else {
			GameCanvas.drawImage(img, x + dx, y + dy, transform);
		}
	}

	/**
	 * The mirrored place in the box of width frameW, with the part itself not flipped.
	 */
	public static void drawFrame(Image img, int dx, int dy, int x, int y, int frameW, int transform) {
		GameCanvas.drawImage(img, x + frameW - dx - partWidth(img, transform), y + dy, transform);
	}

	// Transforms 4 to 7 turn the part by 90 degrees, so its height becomes its width.
	private static int partWidth(Image img, int transform) {
		return transform < 4 ? img.getWidth() : img.getHeight();
	}
}
