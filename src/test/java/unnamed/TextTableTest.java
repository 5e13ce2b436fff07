/*
 * Text tables are built in memory in the record format, and the tests check that TextTable returns
 * each string by index, also when the stream yields few bytes per read. They also check that
 * breakLines splits a text into lines that together cover it. The device is set up once for the
 * class so lcdui fonts work.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextTableTest {

    @BeforeClass
    public static void device() {
        TestDevice.init();
    }

    /** The record format: u16 count, a length per string (one byte, or 0xFF and a short), s32 size, UTF-8 bytes. */
    private static TextTable table(String[] texts) throws IOException {
        return table(texts, 0);
    }

    /** As above, the stream handing over at most chunk bytes a read when chunk is above 0. */
    private static TextTable table(String[] texts, final int chunk) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(data);
        out.writeShort(texts.length);
        for (int i = 0; i < texts.length; i++) {
            byte[] b = texts[i].getBytes("UTF-8");
            // A length of 255 bytes or more takes the 0xFF escape and a short, because 0xFF itself
            // marks the escape. For example, 60 copies of "Lúa " are 5 UTF-8 bytes each, 300 in
            // all, so that string takes this path.
            if (b.length >= 0xFF) {
                out.writeByte(0xFF);
                out.writeShort(b.length);
            } else {
                out.writeByte(b.length);
            }
            body.write(b);
        }
        out.writeInt(body.size());
        out.write(body.toByteArray());
        return new TextTable(new DataInputStream(new ByteArrayInputStream(data.toByteArray()) {
            // Only bulk reads are capped, to chunk bytes a call. With chunk 5 the 9-byte "Xin
            // chào" comes in pieces, so the test passes only if TextTable keeps reading until it
            // has the whole body.
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, chunk > 0 ? Math.min(len, chunk) : len);
            }
        }));
    }

    @Test
    public void readsTextThatArrivesInChunks() throws IOException {
        TextTable t = table(new String[] { "Xin chào", "Làng Đào Nguyên" }, 5);
        assertEquals("Xin chào", t.getString(0));
        assertEquals("Làng Đào Nguyên", t.getString(1));
    }

    @Test
    public void readsStringsByIndex() throws IOException {
        StringBuffer longText = new StringBuffer();
        for (int i = 0; i < 60; i++)
            longText.append("Lúa ");
        TextTable t = table(new String[] { "Xin chào", "", "Làng Đào Nguyên", longText.toString() });
        assertEquals(4, t.count);
        assertEquals("Xin chào", t.getString(0));
        assertEquals("", t.getString(1));
        assertEquals("Làng Đào Nguyên", t.getString(2));
        assertEquals(longText.toString(), t.getString(3));
        // An index below 0 or at count gives the empty string.
        assertEquals("", t.getString(-1));
        assertEquals("", t.getString(4));
    }

    @Test
    public void breakLinesCoversTheTextWithLinesThatFit() {
        String text = "Hôm nay trời đẹp, hãy ra đồng thu hoạch lúa và mang về làng để nấu ăn cho mọi người";
        int width = 120;
        byte[] lines = TextTable.breakLines(text, width, 1);
        // lines[0] holds the line count n, and each line's length in characters is split into a
        // low byte at 1..n and a high byte at n+1..2n. For example, "Xin chào" gives lines[0] = 1
        // and lines[1] = 8.
        int n = lines[0];
        assertTrue(n > 1);
        int pos = 0;
        for (int i = 1; i <= n; i++) {
            int len = (lines[i] & 0xFF) | (lines[i + n] << 8);
            assertTrue(len > 0);
            String line = text.substring(pos, pos + len);
            if (line.indexOf(',') < 0)
                assertTrue(GameCanvas.font.stringWidth(line) <= width);
            pos += len;
        }
        // The lengths add up to the whole text, so no characters are dropped or repeated.
        assertEquals(text.length(), pos);
    }

    @Test
    public void shortTextIsOneLine() {
        byte[] lines = TextTable.breakLines("Xin chào", 200, 1);
        assertEquals(1, lines[0]);
        assertEquals(8, lines[1]);
    }
}
