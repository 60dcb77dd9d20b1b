/*
 * Parses an animation record from a byte array into three tables read in a fixed order:
 * per-animation source rectangles, composed frames, and per-animation frame sequences, with a base
 * point read between the last two. Each count is read right before the items it sizes, so one
 * wrong count shifts every later read. Errors are printed and swallowed, leaving the fields filled
 * only up to the failing read.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class AnimData {
    int animCount;
    int[] partCounts;
    int[][][] parts;
    int tileCount;
    int[][] tileData;
    int sequenceCount;
    int[][] sequences;
    int baseX;
    int baseY;

    public AnimData() {
    }

    public AnimData(byte[] bytes) {
        System.out.println("----------------------------------->");

        try {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
            DataInputStream in = new DataInputStream(byteStream);
            // readByte is signed, so a count byte above 127 reads as negative and the allocation
            // below throws into the catch.
            this.animCount = in.readByte();
            this.partCounts = new int[this.animCount];
            this.parts = new int[this.animCount][][];

            int i;
            int j;
            int k;
            for (i = 0; i < this.animCount; ++i) {
                this.partCounts[i] = in.readShort();
                // Each rectangle is {x, y, width, height}, read as two shorts then two signed
                // bytes.
                int[][] rects = new int[this.partCounts[i]][4];
                j = 0;

                while (true) {
                    if (j >= this.partCounts[i]) {
                        this.parts[i] = rects;
                        break;
                    }

                    rects[j][0] = in.readShort();
                    rects[j][1] = in.readShort();
                    rects[j][2] = in.readByte();
                    rects[j][3] = in.readByte();
                    ++j;
                }
            }

            this.tileCount = in.readShort();
            this.tileData = new int[this.tileCount][];

            for (i = 0; i < this.tileCount; ++i) {
                j = in.readByte();
                // Five slots per part plus ten: the part count, one flag slot, up to four optional
                // values and four trailing values; e.g. j = 2 gives 20 slots, and with the flag
                // false the last four stay zero.
                this.tileData[i] = new int[1 + j * 5 + 8 + 1];
                this.tileData[i][0] = j;

                for (k = 0; k < j; ++k) {
                    // Per part the order is image id, rectangle index (a short), transform, x
                    // offset and y offset, which is how SpriteAnimation.draw reads them.
                    this.tileData[i][1 + k * 5] = in.readByte();
                    this.tileData[i][1 + k * 5 + 1] = in.readShort();
                    this.tileData[i][1 + k * 5 + 2] = in.readByte();
                    this.tileData[i][1 + k * 5 + 3] = in.readByte();
                    this.tileData[i][1 + k * 5 + 4] = in.readByte();
                }

                int pos = 1 + j * 5;
                if (in.readBoolean()) {
                    this.tileData[i][pos] = 1;
                } else {
                    this.tileData[i][pos] = 0;
                }

                ++pos;
                if (this.tileData[i][pos - 1] == 1) {
                    this.tileData[i][pos] = in.readByte();
                    ++pos;
                    this.tileData[i][pos] = in.readByte();
                    ++pos;
                    this.tileData[i][pos] = in.readByte();
                    ++pos;
                    this.tileData[i][pos] = in.readByte();
                    ++pos;
                }

                this.tileData[i][pos] = in.readByte();
                ++pos;
                this.tileData[i][pos] = in.readByte();
                ++pos;
                this.tileData[i][pos] = in.readByte();
                ++pos;
                this.tileData[i][pos] = in.readByte();
            }

            this.baseX = in.readByte();
            this.baseY = in.readByte();
            this.sequenceCount = in.readShort();
            this.sequences = new int[this.sequenceCount][];

            for (i = 0; i < this.sequenceCount; ++i) {
                j = in.readByte();
                this.sequences[i] = new int[j];
                k = 0;

                while (true) {
                    if (k >= j) {
                        // A byte and a boolean follow each sequence; they are read only to keep
                        // the stream aligned.
                        in.readByte();
                        in.readBoolean();
                        break;
                    }

                    this.sequences[i][k] = in.readShort();
                    ++k;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
