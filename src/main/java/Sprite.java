import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Sprite animation player - wraps a SpriteSheet and owns one position/animation instance.
// Loads both the sprite data file and the sheet image, computes frame bounds,
// handles looping animation playback, and draws frames with horizontal flip support.
public final class Sprite
{
    int offsetX;            // current draw X offset from frame point data
    public SpriteSheet frames;    // the shared sprite data (groups, frame data)
    int group;              // current animation group index
    int frame;              // current cell index within group
    int subFrame;           // current page index within frame animation
    byte tick;              // current frame tick (incremented per draw call)
    boolean[] flips;        // flip flags; [0] mirrors horizontally
    private short[] bounds; // per-group bounding box: [x, width, halfWidth]
    int delay;              // countdown decremented while on the first sub-frame

    /**
     * Any load failure is caught, sets GameCanvas.stateTimer to 7 and leaves the sprite partly
     * built, for example without a sheet image.
     */
    public Sprite(String spritePath, String imagePath)
    {
        // -1 means no group has been chosen yet. Draw counts delay down only while it is non-zero,
        // so it reaches 0 only after setGroup sets it to 1.
        this.delay = -1;
        try
        {
            this.flips = new boolean[4];
            this.frames = new SpriteSheet();

            DataInputStream stream = new DataInputStream(
                spritePath.getClass().getResourceAsStream(spritePath));
            this.frames.load(stream);
            stream.close();

            this.frames.sheet = Image.createImage(imagePath);
            this.frames.sheetWidth  = this.frames.sheet.getWidth();
            this.frames.sheetHeight = this.frames.sheet.getHeight();

            // This needs frames loaded first, since it reads frameLengths, cellRows and palette.
            this.computeBounds();
        }
        catch (Exception e)
        {
            e.toString();
            GameCanvas.stateTimer = 7;
            e.printStackTrace();
        }
    }

    // Iterates every frame and cell to compute a per-group bounding rect [x, width, halfWidth].
    private void computeBounds()
    {
        int out = 0;
        // Three shorts per frame: x, width and half-width.
        this.bounds = new short[this.frames.frameLengths.length * 3];
        int curMin = 0;
        int curMax = 0;

        for (int g = 0; g < this.frames.frameLengths.length; g++)
        {
            for (int h = 0; h < (this.frames.frameLengths[g] & 0xFF); h++)
            {
                int cellIdx = this.frames.getCell(g, h);
                byte[] cellRow = this.frames.cellRows[cellIdx];
                int localMin = 0;
                int localMax = 0;
                for (int i = 0; i < cellRow.length; i += 4)
                {
                    int paletteOffset = (cellRow[i] & 0xFF) << 2;
                    short cellWidth = this.frames.palette[paletteOffset + 2];
                    int rowX = Math.abs(cellRow[i + 2]);
                    if (i == 0) { localMin = rowX; localMax = rowX + cellWidth; }
                    else
                    {
                        if (localMin > rowX)               localMin = rowX;
                        if (localMax < rowX + cellWidth)   localMax = rowX + cellWidth;
                    }
                }
                int[] frameBounds = { localMin, localMax };
                if (h == 0) { curMin = frameBounds[0]; curMax = frameBounds[1]; }
                else
                {
                    if (curMin > frameBounds[0]) curMin = frameBounds[0];
                    if (curMax < frameBounds[1]) curMax = frameBounds[1];
                }
            }
            // Example: curMin 4 and curMax 30 store x 4, width 26 and half-width 13.
            this.bounds[out]     = (short)curMin;           // X
            this.bounds[out + 1] = (short)(curMax - curMin); // width
            this.bounds[out + 2] = (short)(this.bounds[out + 1] >> 1); // half-width
            out += 3;
        }
    }

    // Switches to a new animation group and resets to its first sub-frame.
    public final void setGroup(int group)
    {
        // Reselecting the current group does not restart its animation.
        if (group == this.group) return;

        // A delay of 1 lets the first draw on sub-frame 0 count it down to 0.
        this.delay    = 1;
        this.group    = group;
        this.subFrame = 0;
        this.tick     = 0;
        this.frame    = this.frames.getCell(this.group, this.subFrame);

        // If this group has a frame point, store its X as the initial draw offset
        try
        {
            // Bit 0 means point data exists, and slot group*4 holds the X offset. A later change
            // to flips does not update offsetX. An out-of-range group is caught here and leaves
            // offsetX unchanged.
            if ((this.frames.frameFlags[this.group] & 1) != 0)
            {
                this.offsetX = this.frames.pointData[this.group << 2];
                if (this.flips[0])
                    this.offsetX = -this.offsetX;
            }
        }
        catch (Exception e) { e.printStackTrace(); }
    }

    // Draws the current frame at (localX, localY).
    // Each cell of the frame is drawn by clipping to the cell rectangle and drawing the whole
    // sheet offset accordingly; cells lying entirely off screen are skipped.
    //
    // manipulation values passed to DirectGraphics.drawImage:
    //   0x2000 = mirror left-right
    //   0x4000 = mirror top-bottom
    //   180    = rotate 180 (both flips)
    // Unflipped cells use the plain Graphics.drawImage.
    //
    // Returns true when the animation has completed a full loop this frame.
    public final boolean draw(Graphics graphics, int localX, int localY)
    {
        boolean loopDone = false;
        if (this.subFrame == 0 && this.delay != 0) this.delay--;

        SpriteSheet sd = this.frames;
        boolean flip = this.flips[0];
        int frameIndex = this.frame;
        int destX = localX;
        int destY = localY;
        Graphics gfx = graphics;

        byte[] cell = sd.cellRows[frameIndex];
        for (int i = 0; i < cell.length; i += 4)
        {
            int paletteOffset = (cell[i] & 0xFF) << 2;
            int flags         = cell[i + 1] & 0xFF;
            short flipXAxis = sd.palette[paletteOffset];
            short flipYAxis = sd.palette[paletteOffset + 1];
            short cellWidth = sd.palette[paletteOffset + 2];
            short cellHeight = sd.palette[paletteOffset + 3];

            // A mirrored sprite inverts each cell's own horizontal flip bit.
            boolean drawFlipX = flip ^ ((flags & 1) != 0);
            boolean drawFlipY = false | ((flags & 2) != 0);

            int drawX = flip ? destX - cell[i + 2] : destX + cell[i + 2];
            int drawY = destY + cell[i + 3];
            // Flipped cells move left by their width so they still cover the mirrored span.
            // Example: destX 100, offset 10, width 16, mirrored: drawX = 90 - 16 = 74, covering
            // 74-90, the mirror of 110-126.
            drawX -= drawFlipX ? cellWidth : (short)0;
            drawY -= drawFlipY ? cellHeight : (short)0;

            // 0 = none, 1 = vertical flip, 2 = horizontal flip, 3 = both
            int transform = !drawFlipX && !drawFlipY ? 0
                    : drawFlipX && !drawFlipY ? 2
                    : !drawFlipX && drawFlipY ? 1 : 3;

            // Cells wholly outside the 320x240 area are skipped; cells touching an edge still
            // draw.
            if (drawY <= 240 && drawY + cellHeight >= 0 && drawX <= 320 && drawX + cellWidth >= 0)
            {
                int regionX = drawX;
                int regionY = drawY;
                int t = transform;
                short h = cellHeight;
                short w = cellWidth;
                short y = flipYAxis;
                short x = flipXAxis;
                Graphics g = gfx;

                SpriteSheet spriteData = sd;
                // The caller's clip is saved here and restored after drawing, since each cell
                // narrows it to its own rectangle.
                int clipX      = g.getClipX();
                int clipY      = g.getClipY();
                int clipWidth  = g.getClipWidth();
                int clipHeight = g.getClipHeight();
                g.setClip(regionX, regionY, w, h);

                int sheetWidth = 0;
                int sheetHeight = 0;
                DirectGraphics dGraphics = DirectUtils.getDirectGraphics(g);
                // Sheet size is needed only for mirrored draws, where the source position is
                // counted from the opposite edge.
                if (t != 0) { sheetWidth = spriteData.sheetWidth; sheetHeight = spriteData.sheetHeight; }

                switch (t)
                {
                    // Offsetting the whole sheet by the source position puts sheet pixel (x, y) at
                    // the cell origin. For example, source (32, 16) drawn at (50, 60) places the
                    // sheet at (18, 44).
                    case 0: g.drawImage(spriteData.sheet, regionX - x, regionY - y, 0); break;
                    // After a top-bottom mirror, source row y sits at sheetHeight - y - h from the
                    // top. For example, height 128, y 16 and h 20 give 92.
                    case 1: dGraphics.drawImage(spriteData.sheet, regionX - x, regionY - (sheetHeight - y - h), 0, 16384); break;
                    case 2: dGraphics.drawImage(spriteData.sheet, regionX - (sheetWidth - x - w), regionY - y, 0, 8192); break;
                    case 3: dGraphics.drawImage(spriteData.sheet, regionX - (sheetWidth - x - w), regionY - (sheetHeight - y - h), 0, 180); break;
                }
                g.setClip(clipX, clipY, clipWidth, clipHeight);
            }
        }

        // The second byte of each pair is the draw count for that sub-frame. Both it and tick are
        // signed, so a time above 127 advances after one draw.
        this.tick++;
        if (this.tick < this.frames.frameRows[this.group][(this.subFrame << 1) + 1])
            return false;

        this.subFrame++;
        // Wrapping past the last sub-frame reports one completed loop.
        if (this.subFrame > (this.frames.frameLengths[this.group] & 0xFF) - 1)
        {
            this.subFrame = 0;
            loopDone = true;
        }
        this.frame = this.frames.getCell(this.group, this.subFrame);
        this.tick = 0;
        return loopDone;
    }
}
