package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import game.GameScreen;

/**
 * One packed resource file "/" + name + ".b", big-endian: an unsigned short entry count N, N + 1
 * int offsets into the data block, then the data block. Entry i is data[offset[i] ..
 * offset[i + 1]) and is empty when the two are equal. Image entries are PNG; data entries are
 * read through openFrame or getData/getOffset. The whole file is kept in memory.
 */
public final class BinArchive {
	public Image lastImage;

	private int count;
	private int[] offsets;
	private byte[] data;
	private DataInputStream stream;
	private int nextImage = 0;

	// Images as stored, one slot per image the caller expects (imageCount).
	private Image[] images;

	// Recoloured images, cacheSize slots replaced in round-robin order. A key packs the index,
	// the colour code and the alpha percent.
	private int[] variantKeys;
	private Image[] variants;
	private int nextVariant = 0;

	public BinArchive(String name) throws IOException {
		this(name, 0, 0);
	}

	public BinArchive(String name, int imageCount, int cacheSize) throws IOException {
		InputStream is = getClass().getResourceAsStream("/" + name + ".b");
		if (is == null) {
			throw new IOException("/" + name + ".b");
		}
		stream = new DataInputStream(is);
		count = stream.readUnsignedShort();
		offsets = new int[count + 1];
		for (int i = 0; i <= count; i++) {
			offsets[i] = stream.readInt();
		}
		data = new byte[offsets[count]];
		stream.readFully(data);

		images = new Image[imageCount];
		variantKeys = new int[cacheSize];
		variants = new Image[cacheSize];
		for (int i = 0; i < cacheSize; i++) {
			variantKeys[i] = -1;
		}
	}

	public final void closeStream() {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
			}
			stream = null;
		}
	}

	public final void release() {
		closeStream();
		clearCache();
		data = null;
		offsets = null;
		images = null;
		variantKeys = null;
		variants = null;
	}

	/**
	 * Drops the decoded images only; the archive stays usable.
	 */
	public final void clearCache() {
		lastImage = null;
		if (images != null) {
			for (int i = 0; i < images.length; i++) {
				images[i] = null;
			}
		}
		if (variants != null) {
			for (int i = 0; i < variants.length; i++) {
				variants[i] = null;
				variantKeys[i] = -1;
			}
		}
	}

	public final byte[] getData() {
		return data;
	}

	public final int getOffset(int i) {
		return offsets[i];
	}

	public final boolean isEmpty(int i) {
		return offsets[i] == offsets[i + 1];
	}

	public final DataInputStream openFrame(int i) {
		closeStream();
		stream = new DataInputStream(new ByteArrayInputStream(data, offsets[i], offsets[i + 1] - offsets[i]));
		return stream;
	}

	/**
	 * Images in entry order, starting at entry 0.
	 */
	public final Image readNextImage() {
		return getRawImage(nextImage++);
	}

	/**
	 * Width of image i, read from the PNG header (bytes 16 to 19 of the entry) without decoding.
	 */
	public final int getFrameWidth(int i) {
		return readInt(offsets[i] + 16);
	}

	/**
	 * Height of image i, read from the PNG header (bytes 20 to 23 of the entry).
	 */
	public final int getFrameHeight(int i) {
		return readInt(offsets[i] + 20);
	}

	private int readInt(int p) {
		return (data[p] & 0xff) << 24 | (data[p + 1] & 0xff) << 16 | (data[p + 2] & 0xff) << 8 | (data[p + 3] & 0xff);
	}

	/**
	 * Image i as stored; an empty entry gives null. Sets lastImage.
	 */
	public final Image getRawImage(int i) {
		if (i < images.length && images[i] != null) {
			return lastImage = images[i];
		}
		lastImage = null;
		if (offsets[i] != offsets[i + 1]) {
			lastImage = Image.createImage(data, offsets[i], offsets[i + 1] - offsets[i]);
		}
		if (i < images.length) {
			images[i] = lastImage;
		}
		return lastImage;
	}

	public final Image getImage(int i, byte code) {
		return getImage(i, code, 100);
	}

	/**
	 * Image i in colour code: -1 as stored, 127 dimmed (every colour channel halved), any other
	 * code recoloured by GameScreen.colourTables[code]. alphaPercent scales the alpha of every pixel
	 * (100 leaves it). Sets lastImage.
	 */
	public final Image getImage(int i, byte code, int alphaPercent) {
		Image raw = getRawImage(i);
		if ((code == -1 && alphaPercent == 100) || raw == null) {
			return raw;
		}
		int key = i << 16 | (code & 0xff) << 8 | alphaPercent & 0xff;
		for (int k = 0; k < variants.length; k++) {
			if (variantKeys[k] == key) {
				return lastImage = variants[k];
			}
		}

		int w = raw.getWidth();
		int h = raw.getHeight();
		int[] argb = new int[w * h];
		raw.getRGB(argb, 0, w, 0, 0, w, h);

		ColourTable p = code == -1 || code == 127 ? null : GameScreen.colourTables[code];
		for (int k = 0; k < argb.length; k++) {
			int c = argb[k];
			if (code == 127) {
				c = (c & 0xff000000) | (c >> 1) & 0x7f7f7f;
			} else if (p != null && p.kind == 2) {
				// One colour: every pixel takes it, its alpha is kept.
				c = (c & 0xff000000) | p.intValue;
			} else if (p != null) {
				// Colour list: a pixel whose colour equals a key takes the matching value.
				for (int m = 0; m < p.keys.length; m++) {
					if ((c & 0xffffff) == p.keys[m]) {
						c = (c & 0xff000000) | p.values[m];
						break;
					}
				}
			}
			if (alphaPercent != 100) {
				c = ((c >>> 24) * alphaPercent / 100) << 24 | (c & 0xffffff);
			}
			argb[k] = c;
		}
		lastImage = Image.createRGBImage(argb, w, h, true);

		if (variants.length > 0) {
			variantKeys[nextVariant] = key;
			variants[nextVariant] = lastImage;
			nextVariant = (nextVariant + 1) % variants.length;
		}
		return lastImage;
	}
}
