import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

// Sprite sheet data container - holds all frame definitions loaded from a sprite binary file.
// The binary file is loaded by Sprite and its palette, cell rows, frame rows, and point data
// are stored here. Use Sprite (not this class) to draw frames at runtime.
public final class SpriteSheet
{
    private int version;
    byte[][] frameRows;     // per-frame: flat array of [cell, time, cell, time, ...] pairs
    byte[] frameLengths;    // number of sub-frames per frame
    short[] pointData;      // per-frame attachment/collision points, 4 slots per frame
    byte[] frameFlags;      // per-frame bit flags (bit 0 = points present)
    public byte[][] cellRows;    // cell definitions: quadruples of [paletteIdx, flags, offsetX, offsetY]
    short[] palette;        // cell palette: [srcX, srcY, width, height] per cell
    public Image sheet;           // loaded sprite sheet image
    public int sheetWidth;
    public int sheetHeight;

    // Reads all sprite data from the binary stream
    public final void load(DataInputStream stream) throws IOException
    {
        // The first header short is read only to move past it; its value is not kept.
        stream.readUnsignedShort();
        this.version = stream.readUnsignedShort();

        int paletteCount = stream.readUnsignedShort();
        this.palette = new short[paletteCount << 2]; // 4 values per palette entry
        for (int i = 0; i < paletteCount; i++)
        {
            // Masking with 0xFF keeps coordinates and sizes in 0-255 instead of negative for bytes
            // above 127.
            this.palette[i * 4]     = (short)(stream.readByte() & 0xFF); // srcX
            this.palette[i * 4 + 1] = (short)(stream.readByte() & 0xFF); // srcY
            this.palette[i * 4 + 2] = (short)(stream.readByte() & 0xFF); // width
            this.palette[i * 4 + 3] = (short)(stream.readByte() & 0xFF); // height
        }

        int cellCount = stream.readUnsignedShort();
        this.cellRows = new byte[cellCount][];
        for (int i = 0; i < cellCount; i++)
        {
            // Each cell record is a length byte, a row count, 4 bytes per row, then 8 trailing
            // bytes that are not kept.
            stream.readUnsignedByte(); // dataLength (unused)
            int rowCount = stream.readUnsignedByte();
            this.cellRows[i] = new byte[rowCount << 2]; // 4 values per row
            this.cellRows[i] = GameCanvas.readBytes(stream, rowCount << 2);
            GameCanvas.readBytes(stream, 4); // skipped
            GameCanvas.readBytes(stream, 4); // skipped
        }

        int frameCount = stream.readUnsignedShort();
        this.frameLengths = new byte[frameCount];
        this.frameRows = new byte[frameCount][];
        this.frameFlags = new byte[frameCount];
        this.pointData = new short[frameCount << 2]; // 4 slots per frame

        for (int i = 0; i < frameCount; i++)
        {
            int dataLength = stream.readUnsignedByte();
            int numRows = stream.readUnsignedByte();
            this.frameLengths[i] = (byte)numRows;
            this.frameRows[i] = new byte[numRows << 1]; // pairs: [cell, time]
            this.frameRows[i] = GameCanvas.readBytes(stream, numRows << 1);

            this.frameFlags[i] = (byte)stream.readUnsignedByte();

            // dataLength accounts for all bytes to the next frame; subtract rows and flag to get point bytes
            int remaining = dataLength - 1 - (numRows << 1) - 1;
            int numPoints = (remaining) / 2;
            for (int p = 0; p < numPoints; p++)
                this.pointData[(i << 2) + p] = stream.readShort();
        }
    }

    /**
     * Returns the cell number of sub-frame cellIndex in frame, read from the even bytes of
     * frameRows, or -1 when either index is out of range.
     */
    public final int getCell(int frame, int cellIndex)
    {
        if (frame < 0 || frame >= this.frameLengths.length)
            return -1;
        if (cellIndex < 0 || cellIndex >= (this.frameLengths[frame] & 0xFF))
            return -1;
        // The shift skips the time byte of each [cell, time] pair; masking keeps cell numbers
        // above 127 positive.
        return this.frameRows[frame][cellIndex << 1] & 0xFF;
    }
}
