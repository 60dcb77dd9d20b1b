/*
 * Plays frame sequences from AnimData by drawing rectangles cut from one sprite sheet.
 * Constructors get the image and parsed data through static caches keyed by path (30 images, 20
 * data sets) that all instances share. Data bytes come from readCompressedResource, which reads a
 * length-prefixed body and LZSS-decompresses it when a four-byte marker matches. Each draw call
 * advances one step in the current sequence, renders that frame's parts with DirectGraphics
 * transforms and clips, and reports when the sequence wrapped.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteAnimation {
    private Image image;
    private AnimData data;
    private int[] rectCounts;
    private int[][][] tileRects;
    private int[][] frames;
    private int[][] sequence;
    /**
     * Shared by all instances, like the path table that indexes it.
     */
    private static Image[] images = new Image[30];
    /**
     * Counts filled slots in images and imageNames, including paths whose image failed to load.
     */
    private static int loadedCount;
    private static String[] imageNames = new String[30];
    private static byte loadedDataCount;
    private static String[] dataNames = new String[20];
    private static AnimData[] dataCache = new AnimData[20];
    /**
     * The two markers differ only in their fourth byte, which decides whether the body gets
     * decompressed.
     */
    private static byte[] headerMarkerA = new byte[] { 115, 108, 104, 33 };
    private static byte[] headerMarkerB = new byte[] { 115, 108, 104, 46 };
    private int drawX;
    private int drawY;
    private int currentFrame;
    private boolean debugPrinted = true;
    /**
     * Position in the current sequence; draw increments it before reading, so a new instance first
     * shows element 1.
     */
    private int sequenceIndex = 0;
    public int animIndex = 0;
    boolean finished;

    public SpriteAnimation(String dataPath, String imagePath) {
        try {
            this.image = this.loadImage(imagePath);
            this.data = loadData(dataPath);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (this.data != null) {
            this.rectCounts = this.data.partCounts;
            this.tileRects = this.data.parts;
            this.frames = this.data.tileData;
            this.sequence = this.data.sequences;
        }

        // Only the array references are kept; the AnimData stays in the static cache, so instances
        // built from the same data path share these arrays.
        this.data = null;
    }

    /**
     * The caller's image is used directly and never enters the image cache.
     */
    public SpriteAnimation(String dataPath, Image sharedImage) {
        try {
            this.image = sharedImage;
            this.data = loadData(dataPath);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (this.data != null) {
            this.rectCounts = this.data.partCounts;
            this.tileRects = this.data.parts;
            this.frames = this.data.tileData;
            this.sequence = this.data.sequences;
        }

        this.data = null;
    }

    private Image loadImage(String path) {
        int index = -1;

        int i;
        for (i = 0; i < loadedCount; ++i) {
            if (path.compareTo(imageNames[i]) == 0) {
                index = i;
                break;
            }
        }

        Image result;
        if (index == -1) {
            // The path is recorded and the count advanced even when creation fails, so later
            // lookups of that path return the stored null without retrying.
            imageNames[loadedCount] = path;

            try {
                images[loadedCount] = Image.createImage(path);
                if (images[loadedCount] == null) {
                    images[loadedCount] = Image.createImage(path);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            ++loadedCount;
            result = images[loadedCount - 1];
        } else {
            result = images[index];
        }

        return result;
    }

    private static AnimData loadData(String path) {
        for (int i = 0; i < loadedDataCount; ++i) {
            if (path.compareTo(dataNames[i]) == 0) {
                return dataCache[i];
            }
        }

        byte[] bytes = readCompressedResource(path);
        // Only successful reads are cached; a null result is looked up again on the next call for
        // that path.
        if (bytes != null) {
            dataNames[loadedDataCount] = path;
            dataCache[loadedDataCount] = new AnimData(bytes);
            ++loadedDataCount;
            return dataCache[loadedDataCount - 1];
        }

        return null;
    }

    // 读取资源：8 字节头（后 4 字节为正文长度）+ 正文；头标记匹配时解压
    private static byte[] readCompressedResource(String resourcePath) {
        if (resourcePath == null) {
            return null;
        } else if (resourcePath.trim().length() <= 1) {
            return null;
        } else {
            DataInputStream in = new DataInputStream("o".getClass().getResourceAsStream(resourcePath));
            int length = 0;
            byte[] body = null;
            byte[] header = new byte[8];

            try {
                in.readFully(header);
                // Header bytes 4 to 7 form a big-endian body length; e.g. 00 00 01 00 gives 256.
                body = new byte[length = (header[4] & 255) << 24 | (header[5] & 255) << 16 | (header[6] & 255) << 8 | header[7] & 255];
                in.readFully(body);
                in.close();
            } catch (Exception e) {
            }

            // The first four header bytes are put back in front of the body so the marker check
            // below reads them from the same stream; when nothing is decompressed the returned
            // array keeps this prefix.
            byte[] result = new byte[length + 4];
            System.arraycopy(header, 0, result, 0, 4);
            System.arraycopy(body, 0, result, 4, length);
            byte status = 0;
            ByteArrayInputStream input = new ByteArrayInputStream(result);
            ByteArrayOutputStream output = new ByteArrayOutputStream();

            try {
                byte[] marker = new byte[4];
                input.read(marker, 0, marker.length);

                // Indices 2 to 0 are the bytes both markers share; any mismatch there gives status
                // 1.
                for (int i = 2; i >= 0; --i) {
                    if (marker[i] != headerMarkerA[i]) {
                        status = 1;
                    }
                }

                // With the shared bytes matching, byte 3 equal to headerMarkerA's gives 0, equal
                // to headerMarkerB's gives 2, anything else 1; only status 0 replaces the result.
                if (status == 0 && marker[3] != headerMarkerA[3]) {
                    if (marker[3] == headerMarkerB[3]) {
                        status = 2;
                    } else {
                        status = 1;
                    }
                }

                if (status == 0) {
                    // The input sits just past the marker, so only the body is decompressed and
                    // the result drops the four-byte prefix.
                    decompress(input, output, 0);
                    result = output.toByteArray();
                }

                input.close();
                output.close();
            } catch (Exception e) {
            }

            return result;
        }
    }

    // LZSS 解压缩（4096 字节环形缓冲区），返回写出的字节数，未写出时返回 -1
    private static int decompress(ByteArrayInputStream input, ByteArrayOutputStream output, int mode) {
        int state = 0;
        int copied = 0;
        int matchLength = 0;
        int matchPos = 0;
        // A 4096-byte ring addressed with & 4095, starting zeroed with writes from 4078, so early
        // references to unwritten slots copy zeros.
        byte[] ring = new byte[4113];
        int written = 0;
        int ringPos = 4078;
        int flags = 0;

        while (true) {
            // The copy runs while copied <= matchLength, so one reference yields matchLength + 1
            // bytes; each byte is written back into the ring, so a source overlapping the write
            // position repeats recent output.
            if (state == 2 && copied <= matchLength) {
                byte value = ring[matchPos + copied & 4095];
                ring[ringPos++] = value;
                output.write(value);
                ringPos &= 4095;
                ++copied;
                ++written;
                continue;
            }

            // The flag byte sits in the low bits with 0xff00 above it; each shift consumes one
            // bit, and after eight tokens bit 8 is clear and the next flag byte is read.
            if (((flags >>>= 1) & 256) == 0) {
                int read;
                if ((read = input.read()) == -1) {
                    break;
                }

                flags = read | 0xff00;
            }

            if ((flags & 1) == 1) {
                int read;
                if ((read = input.read()) != -1) {
                    ring[ringPos++] = (byte) read;
                    ringPos &= 4095;
                    output.write(read);
                    ++written;
                    state = 1;
                    continue;
                }
            } else {
                int low;
                int high;
                if ((low = input.read()) != -1 && (high = input.read()) != -1) {
                    // A reference packs a 12-bit ring position and a 4-bit length; e.g. low 0x34
                    // and high 0x52 give position 0x534 and matchLength 4, which copies 5 bytes.
                    matchPos = low | (high & 240) << 4;
                    matchLength = (high & 15) + 2;
                    copied = 0;
                    state = 2;
                    continue;
                }
            }

            // The stream ended inside a token, which ends decoding.
            break;
        }

        if (written == 0) {
            return -1;
        }

        return written;
    }

    public final void setAnimIndex(int index) {
        this.animIndex = index;
        this.finished = false;
    }

    public final boolean draw(Graphics g, int x, int y) {
        boolean looped = false;
        this.drawX = x;
        this.drawY = y;
        // With a 3-entry sequence successive calls show elements 1, 2, 0, 1, and the call showing
        // 0 returns true; setAnimIndex keeps the index, so if it lies past the new sequence's end
        // the next call wraps to 0.
        if (this.sequenceIndex < this.sequence[this.animIndex].length - 1) {
            ++this.sequenceIndex;
        } else {
            this.sequenceIndex = 0;
            this.finished = true;
            looped = true;
        }

        this.currentFrame = this.sequence[this.animIndex][this.sequenceIndex];
        int frame = this.currentFrame;
        this.drawX = x;
        this.drawY = y;
        if (this.frames != null) {
            for (int part = 0; part < this.frames[frame][0]; ++part) {
                int imageId = this.frames[frame][part * 5 + 1];
                int rectId = this.frames[frame][part * 5 + 2];
                // The first part whose rectangle index is out of range ends the whole frame,
                // skipping its remaining parts.
                if (rectId >= this.rectCounts[imageId]) {
                    break;
                }

                if (!this.debugPrinted) {
                    System.out.println("drawframe iId = " + imageId + " rId = " + rectId + " tileRects[0].length = " + this.tileRects[0].length + " e");
                }

                // Culls parts lying wholly outside a 320x240 area using the unrotated size; only
                // image 0 is drawn, as an instance holds one image.
                if (this.drawX + this.frames[frame][part * 5 + 4] + this.tileRects[imageId][rectId][2] >= 0
                        && this.drawX + this.frames[frame][part * 5 + 4] < 320
                        && this.drawY + this.frames[frame][part * 5 + 5] + this.tileRects[imageId][rectId][3] >= 0
                        && this.drawY + this.frames[frame][part * 5 + 5] < 240
                        && imageId == 0) {
                    Image img = this.image;
                    int srcX = this.tileRects[imageId][rectId][0];
                    int srcY = this.tileRects[imageId][rectId][1];
                    int width = this.tileRects[imageId][rectId][2];
                    int height = this.tileRects[imageId][rectId][3];
                    int transform = this.frames[frame][part * 5 + 3];
                    int px = x + this.frames[frame][part * 5 + 4];
                    int py = y + this.frames[frame][part * 5 + 5];
                    DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                    // Values 4 and up include the 90 and 270 degree rotations, so the clip swaps
                    // width and height.
                    if (transform < 4) {
                        g.setClip(px, py, width, height);
                        g.clipRect(px, py, width, height);
                    } else {
                        g.setClip(px, py, height, width);
                        g.clipRect(px, py, height, width);
                    }

                    // The whole sheet is transformed, so each offset places the source rectangle
                    // at px, py; e.g. flipping a 100-pixel-high sheet vertically moves a rectangle
                    // at srcY 10 of height 20 to 70, so the sheet is drawn at py - 70 and the clip
                    // hides the rest.
                    switch (transform) {
                        case 1:
                            dg.drawImage(img, px - srcX, py - (img.getHeight() - height - srcY), 0, 16384);
                            break;
                        case 2:
                            dg.drawImage(img, px - (img.getWidth() - width - srcX), py - srcY, 0, 8192);
                            break;
                        case 3:
                            dg.drawImage(img, px - (img.getWidth() - width - srcX), py - (img.getHeight() - height - srcY), 0, 180);
                            break;
                        case 5:
                            dg.drawImage(img, px - (img.getHeight() - height - srcY), py - srcX, 0, 270);
                            break;
                        case 6:
                            dg.drawImage(img, px - srcY, py - (img.getWidth() - width - srcX), 0, 90);
                            break;
                        default:
                            dg.drawImage(img, px - srcX, py - srcY, 20, 0);
                            break;
                    }

                    g.setClip(0, 0, 320, 240);
                }
            }
        }

        this.debugPrinted = true;
        return looped;
    }
}
