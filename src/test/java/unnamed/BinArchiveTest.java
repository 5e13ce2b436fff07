package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * Reads src/test/resources/bintest.b: entry 0 a 3x2 PNG with the pixels FF09663B FF808080
 * 00000000 / FFFF0000 80FFFFFF FF000000, entry 1 empty, entry 2 a TextTable record ("Chào",
 * "Xin chào"), entry 3 a one-part frame record (24x32, anchor 12,32; cell 0x2005, group 5, kind
 * -1, dx -3, dy 4).
 */
public class BinArchiveTest {
	private BinArchive archive;

	@Before
	public void setUp() throws Exception {
		TestDevice.init();
		archive = new BinArchive("bintest", 1, 4);
		archive.closeStream();
	}

	private static int[] pixels(Image img) {
		int[] argb = new int[6];
		img.getRGB(argb, 0, 3, 0, 0, 3, 2);
		return argb;
	}

	@Test
	public void frameRecordReadBack() throws Exception {
		Group g = new GroupCache("bintest", 50).getGroup(3);
		assertEquals(1, g.frameCount);
		assertEquals(24, g.frameWidth);
		assertEquals(32, g.anchorY);
		assertEquals(0x2005, g.xOffsets[0]);
		assertEquals(5, g.heights[0]);
		assertEquals(-3, g.yOffsets[0]);
		assertEquals(4, g.widths[0]);
	}

	@Test
	public void colourListMapsOnlyItsKeys() {
		// colourTables[6] maps 615995 (0x09663B) to 2521506 (0x2679A2)
		int[] p = pixels(archive.getImage(0, (byte) 6));
		assertEquals(0xFF2679A2, p[0]);
		assertEquals(0xFF808080, p[1]);
		assertEquals(0xFFFF0000, p[3]);
	}

	@Test
	public void singleColourKeepsAlpha() {
		// colourTables[1] is the one colour 16711936 (0xFF0100)
		int[] p = pixels(archive.getImage(0, (byte) 1));
		assertEquals(0xFFFF0100, p[1]);
		assertEquals(0, p[2] >>> 24);
		assertEquals(0x80FF0100, p[4]);
	}

	@Test
	public void code127HalvesEveryChannel() {
		int[] p = pixels(archive.getImage(0, (byte) 127));
		assertEquals(0xFF404040, p[1]);
		assertEquals(0xFF7F0000, p[3]);
		assertEquals(0xFF000000, p[5]);
	}

	@Test
	public void alphaPercentScalesAlpha() {
		Image img = archive.getImage(0, (byte) -1, 50);
		assertEquals(0x7F808080, pixels(img)[1]);
		assertSame(archive.getRawImage(0), archive.getImage(0, (byte) -1));
	}
}
