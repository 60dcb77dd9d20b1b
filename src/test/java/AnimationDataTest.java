/*
 * Tests the animation file reader in two parts. The first is SpriteAnimation's decompress method,
 * called through reflection on hand-made flag and reference bytes. The second is the AnimData
 * constructor, run on a byte image written with DataOutputStream.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;

/** The .act files: SpriteAnimation's decompression and the AnimData layout. */
public class AnimationDataTest {
    /**
     * Casts each int to a byte and invokes the static method with a null receiver and 0 as its int
     * argument. It checks that the returned count equals the bytes written, counting -1 as none,
     * and gives null for -1.
     */
    private static String decompress(int... input) throws Exception {
        byte[] bytes = new byte[input.length];
        for (int i = 0; i < input.length; i++) {
            bytes[i] = (byte) input[i];
        }
        Method m = SpriteAnimation.class.getDeclaredMethod("decompress", ByteArrayInputStream.class,
                ByteArrayOutputStream.class, int.class);
        m.setAccessible(true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int written = (Integer) m.invoke(null, new ByteArrayInputStream(bytes), out, 0);
        assertEquals(written == -1 ? 0 : written, out.size());
        // ISO-8859-1 maps each byte to the char with the same code, so the output compares
        // directly with string literals.
        return written == -1 ? null : out.toString("ISO-8859-1");
    }

    /**
     * Each reference is two bytes. The first byte plus 256 times the second byte's high nibble
     * gives the ring position, and the low nibble plus 3 gives the length, so 0xEE, 0xF0 copies 3
     * bytes from 0xFEE.
     */
    @Test
    public void literalsAndBackReferencesIntoTheRingAreExpanded() throws Exception {
        // Flag bits from the lowest: three literals, then a reference to 0xFEE, where writing began.
        assertEquals("abcabc", decompress(0x07, 'a', 'b', 'c', 0xEE, 0xF0));
        // A reference may overlap the bytes it writes: 0xFEF holds 'y', copied 3 + 3 times.
        assertEquals("xyyyyyyy", decompress(0x03, 'x', 'y', 0xEF, 0xF3));
        // A reference cut short by the end of the input ends decoding.
        assertEquals("a", decompress(0x01, 'a', 0xEE));
        assertNull(decompress());
    }

    /**
     * Writes a leading byte 2 and two rectangle groups, then a frame count of 2 with two frame
     * records, a signed base point and two sequence records.
     */
    private static byte[] animation() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(2);
        out.writeShort(1);
        out.write(new byte[] { 0, 3, 0, 4, 10, 20 });
        out.writeShort(2);
        out.write(new byte[] { 0, 0, 0, 0, 5, 5, 0, 5, 0, 5, 6, 6 });
        out.writeShort(2);
        out.write(new byte[] { 1, 0, 0, 0, 2, -5, 6, 0, 1, 2, 3, 4 });
        out.write(new byte[] { 2, 0, 0, 0, 0, 0, 0, 1, 0, 1, 6, 1, 2, 1, 9, 9, 9, 9, 5, 6, 7, 8 });
        out.write(new byte[] { 7, -7 });
        out.writeShort(2);
        out.write(new byte[] { 2, 0, 0, 0, 1, 3, 1 });
        out.write(new byte[] { 1, 0, 1, 0, 0 });
        return bytes.toByteArray();
    }

    @Test
    public void animDataReadsRectanglesFramesWithTheirOptionalBoxAndSequences() throws Exception {
        AnimData data = new AnimData(animation());
        assertArrayEquals(new int[] { 1, 2 }, data.partCounts);
        // Each rectangle is two big-endian shorts followed by two bytes: 0,3 and 0,4 give 3 and 4,
        // then come 10 and 20.
        assertArrayEquals(new int[] { 3, 4, 10, 20 }, data.parts[0][0]);
        assertArrayEquals(new int[] { 5, 5, 6, 6 }, data.parts[1][1]);
        assertArrayEquals(new int[] { 1, 0, 0, 2, -5, 6, 0, 1, 2, 3, 4, 0, 0, 0, 0 }, data.tileData[0]);
        assertArrayEquals(new int[] { 2, 0, 0, 0, 0, 0, 1, 1, 6, 1, 2, 1, 9, 9, 9, 9, 5, 6, 7, 8 }, data.tileData[1]);
        assertEquals(7, data.baseX);
        assertEquals(-7, data.baseY);
        assertArrayEquals(new int[] { 0, 1 }, data.sequences[0]);
        assertArrayEquals(new int[] { 1 }, data.sequences[1]);

        // The leading byte, both rectangle groups and the frame count take 25 bytes, so a cut at
        // 30 stops five bytes into the first frame. The count 2 is still read, but the sequences
        // are never reached.
        AnimData cut = new AnimData(Arrays.copyOf(animation(), 30));
        assertEquals(2, cut.tileCount);
        assertNull(cut.sequences);
    }
}
