/*
 * Reads a hand-built font stream into TextLayout and checks its fields, its width measuring, what
 * drawString returns for several anchors, and how wrapText splits text into lines and places them
 * in a box. Glyphs are measured with the small system font, so expected widths are built from
 * Font.charWidth rather than fixed numbers. Private fields are read through Phone.field. The ink
 * helper scans a 320 by 240 image to find where text was drawn.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** TextLayout: reading a font, measuring, anchors and line breaking. */
public class TextLayoutTest {
    private final Font small = Font.getFont(0, 0, 8);
    private Image image;
    private Graphics g;

    @Before
    public void screen() {
        Phone.direct();
        image = Image.createImage(320, 240);
        g = image.getGraphics();
    }

    /** A font file: one entry, line height 12, char spacing 1, row spacing 10, space width 5, one character. */
    private static byte[] fontFile() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(0);
        out.writeByte(1);
        // The entry is expected back as 1, 2, 3, 200, -5, -6, so 200 is read unsigned while -5 and
        // -6 keep their sign.
        out.write(new byte[] { 1, 2, 3, (byte) 200, -5, -6 });
        out.write(new byte[] { 12, 1, 3, 5 });
        out.writeByte(1);
        out.writeChar('A');
        out.writeByte(2);
        out.write(new byte[] { 9, 9 });
        return bytes.toByteArray();
    }

    private static TextLayout read(byte[] file) {
        return new TextLayout(new DataInputStream(new ByteArrayInputStream(file)), 64);
    }

    private static int field(TextLayout font, String name) {
        return (Integer) Phone.field(TextLayout.class, name, font);
    }

    @Test
    public void aFontIsReadInOrderAndAStreamCutShortKeepsWhatCameBefore() throws Exception {
        TextLayout font = read(fontFile());
        assertEquals(12, font.getLineHeight());
        assertEquals(10, field(font, "rowSpacing"));
        assertEquals(5, field(font, "spaceWidth"));
        short[][] entries = (short[][]) Phone.field(TextLayout.class, "entries", font);
        assertArrayEquals(new short[] { 1, 2, 3, 200, -5, -6 }, entries[0]);
        assertArrayEquals(new char[] { 'A' }, (char[]) Phone.field(TextLayout.class, "chars", font));

        // Eight bytes end right after the one six-byte entry, so entryCount is kept while the line
        // height is never read and stays 0.
        TextLayout cut = read(Arrays.copyOf(fontFile(), 8));
        assertEquals(0, cut.getLineHeight());
        assertEquals(1, field(cut, "entryCount"));
    }

    @Test
    public void widthsCountSpacingBetweenCharactersAndAnchorsChooseWhatDrawStringReturns() throws Exception {
        TextLayout font = read(fontFile());
        assertEquals(0, font.textWidth(new char[0]));
        assertEquals(5, font.textWidth(" ".toCharArray()));
        // Two glyph widths, one char spacing between them, and 2 more.
        int measured = small.charWidth('A') + small.charWidth('B') + 1 + 2;
        assertEquals(measured, font.textWidth("AB".toCharArray()));
        // Anchor 20 is TOP|LEFT, where drawString returns the glyph widths plus 2 without the
        // spacing; RIGHT (24) and HCENTER (17) return the full measured width.
        assertEquals(small.charWidth('A') + small.charWidth('B') + 2, font.drawString(g, "AB", 10, 10, 20));
        assertEquals(measured, font.drawString(g, "AB", 100, 10, 24));
        assertEquals(measured, font.drawString(g, "AB", 100, 10, 17));
    }

    @Test
    public void linesBreakAtNewlinesAndAtTheBoxWidth() throws Exception {
        TextLayout font = read(fontFile());
        int a = small.charWidth('A');
        // Each line is {first index, last index, width}; the newline at index 2 belongs to neither
        // line.
        short[][] lines = font.wrapText(g, "AB\nCD", 0, 0, 300, 100, 20);
        assertEquals(2, lines.length);
        assertArrayEquals(new short[] { 0, 1, (short) (a + small.charWidth('B') + 1) }, lines[0]);
        assertArrayEquals(new short[] { 3, 4, (short) (small.charWidth('C') + small.charWidth('D') + 1) }, lines[1]);

        // A box of 2*(a+1) fits two A's (2a+1) but not three (3a+2), so five A's make lines of 2,
        // 2 and 1.
        lines = font.wrapText(g, "AAAAA", 0, 0, 2 * (a + 1), 100, 20);
        assertEquals(3, lines.length);
        assertArrayEquals(new short[] { 0, 1, (short) (2 * a + 1) }, lines[0]);
        assertArrayEquals(new short[] { 2, 3, (short) (2 * a + 1) }, lines[1]);
        assertArrayEquals(new short[] { 4, 4, (short) a }, lines[2]);

        // A leading newline yields an empty first line {0, 0, 0}.
        lines = font.wrapText(g, "\nA", 0, 0, 300, 100, 20);
        assertArrayEquals(new short[] { 0, 0, 0 }, lines[0]);
    }

    /** The first row and column of the blue text a wrapText call draws into a clear box. */
    private int[] ink(TextLayout font, int anchor) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, 320, 240);
        font.wrapText(g, "A", 100, 100, 60, 40, anchor);
        int[] pixels = new int[320 * 240];
        image.getRGB(pixels, 0, 320, 0, 0, 320, 240);
        // top stays -1 if nothing is drawn; left starts one past the last column.
        int top = -1;
        int left = 320;
        for (int i = 0; i < pixels.length; i++) {
            // Masking red and green keeps only pixels with neither, so the white fill is never
            // counted.
            if ((pixels[i] & 0xffff00) == 0) {
                if (top < 0) {
                    top = i / 320;
                }
                left = Math.min(left, i % 320);
            }
        }
        return new int[] { top, left };
    }

    @Test
    public void boxAnchorsPlaceTheLinesTopBottomCentreAndRight() throws Exception {
        TextLayout font = read(fontFile());
        // The box is at (100,100), 60 wide and 40 tall; each case is compared with TOP|LEFT (20).
        int[] topLeft = ink(font, 20);
        // BOTTOM (0x20) puts the ink 24 rows higher than TOP, and VCENTER (2) puts it 14 rows
        // lower.
        assertEquals(topLeft[0] - 24, ink(font, 0x20 | 4)[0]);
        assertEquals(topLeft[0] + 14, ink(font, 2 | 4)[0]);
        // RIGHT (8) shifts the ink by the box width less the glyph width, and HCENTER (1) by half
        // of each.
        assertEquals(topLeft[1] + 60 - small.charWidth('A'), ink(font, 16 | 8)[1]);
        assertEquals(topLeft[1] + 30 - small.charWidth('A') / 2, ink(font, 16 | 1)[1]);
    }
}
