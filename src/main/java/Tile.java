public final class Tile
{
    /**
     * Types without a case here, including 15, keep color 0, the same value type 16 gets.
     */
    int type;         // piece type
    int shadeHigh;    // X position, fixed-point with 8 fraction bits
    int shadeLow;     // Y position, fixed-point with 8 fraction bits
    int width;
    int height;
    int color;        // display color for the type
    int speed;
    int variant;      // index of the chamber the piece heads for (0-3)
    int flagged;      // 1 once a chamber has claimed the piece
    int lifetime;     // index of the piece in GameCanvas.balls
    boolean flipped;
    boolean locked;
    int row;
    int column;
    int startX;
    int startY;
    int endX;
    int endY;
    int steps;

    public Tile() {}

    // Creates a piece of the given type headed for chamber `variant`
    public Tile(int type, int variant) {
        this.type = type;
        this.variant = variant;
        width  = 20;
        height = 20;

        // Set display color based on type
        switch (type) {
            case 0:  color = 0x79E900; break;
            case 1:  color = 0x264E9;  break;
            case 2:  color = 0xFEB300; break;
            case 3:  color = 0xE30409; break;
            case 4:  color = 0xFF00BA; break;
            case 5:  color = 0x9300FE; break;
            case 6:  color = 0xFFF6;   break;
            case 7:  color = 0x9DD30A; break;
            case 16: color = 0x0;      break;
            case 17: color = 0xFFACE7; break;
        }

        // Starting position depends on the target chamber
        if (variant == 0) {
            // Values are in 1/256 pixel: 15360 >> 8 = 60 and 13824 >> 8 = 54, so chamber 0 pieces
            // start at (60, 54). A variant outside 0-3 leaves the piece at (0, 0).
            shadeHigh = 15360;
            shadeLow  = 13824;
        } else if (variant == 1) {
            // Chamber 1 starts at pixel (260, 187); chambers 2 and 3 start at (218, 20) and (115,
            // 215).
            shadeHigh = 66560;
            shadeLow  = 47872;
        } else if (variant == 2) {
            shadeHigh = 55808;
            shadeLow  = 5120;
        } else if (variant == 3) {
            shadeHigh = 29440;
            shadeLow  = 55040;
        }
    }
}
