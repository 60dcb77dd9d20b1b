/*
 * Builds a sprite-sheet stream in memory with DataOutputStream and checks what SpriteSheet.load
 * puts in palette, cellRows, frameLengths, frameFlags and pointData. It also checks that getCell
 * returns -1 for a row or column outside the loaded sheet.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** The .dat sprite sheets as SpriteSheet.load reads them. */
public class SpriteSheetTest {
    @Test
    public void loadReadsPaletteCellsFramesAndTheirPointsAndGetCellRejectsOutOfRange() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(0xABCD);
        out.writeShort(1);
        out.writeShort(2);
        // The byte 200 is expected back as 200 in palette, so these bytes are read unsigned.
        out.write(new byte[] { 0, 0, 16, 16, (byte) 200, (byte) 130, 8, 8 });
        out.writeShort(1);
        // Of these 18 bytes, cellRows[0] is expected to hold the eight starting at the third.
        out.write(new byte[] { 20, 2, 0, 0, 0, 0, 1, 1, -4, 4, 0, 0, 0, 0, 0, 0, 0, 0 });
        out.writeShort(2);
        out.write(new byte[] { 6, 2, 0, 3, (byte) 200, 5, 0 });
        out.write(new byte[] { 8, 1, 0, 1, 1 });
        // The two signed shorts land at indexes 4 and 5 of pointData, with zeros around them.
        out.writeShort(-12);
        out.writeShort(7);
        SpriteSheet sheet = new SpriteSheet();
        sheet.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));

        assertArrayEquals(new short[] { 0, 0, 16, 16, 200, 130, 8, 8 }, sheet.palette);
        assertArrayEquals(new byte[] { 0, 0, 0, 0, 1, 1, -4, 4 }, sheet.cellRows[0]);
        assertArrayEquals(new byte[] { 2, 1 }, sheet.frameLengths);
        assertEquals(1, sheet.frameFlags[1]);
        assertArrayEquals(new short[] { 0, 0, 0, 0, -12, 7, 0, 0 }, sheet.pointData);
        assertEquals(0, sheet.getCell(0, 0));
        assertEquals(200, sheet.getCell(0, 1));
        // Column 2, row 2 and row -1 all fall outside the sheet and give -1.
        assertEquals(-1, sheet.getCell(0, 2));
        assertEquals(-1, sheet.getCell(2, 0));
        assertEquals(-1, sheet.getCell(-1, 0));
    }
}
