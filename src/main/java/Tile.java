public final class Tile
{
    /**
     * Types without a case here, including 15, keep color 0, the same value type 16 gets.
     */
    int type;         // piece type
    int x;            // X position, fixed-point with 8 fraction bits
    int y;            // Y position, fixed-point with 8 fraction bits
    int width;
    int height;
    int color;        // display color for the type
    int depth;        // draw depth that renderStage sorts by
    int chamber;      // index of the chamber the piece heads for (0-3)
    int claimed;      // 1 once a chamber has claimed the piece
    int poolIndex;    // index of the piece in GameCanvas.balls
    boolean flipped;
    boolean locked;
    int drawnX;
    int drawnY;
    int startX;
    int startY;
    int role;
    int previousRole;
    int steps;

    public Tile() {}

    // Creates a piece of the given type headed for the given chamber
    public Tile(int type, int chamber) {
        this.type = type;
        this.chamber = chamber;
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
        if (chamber == 0) {
            // Values are in 1/256 pixel: 15360 >> 8 = 60 and 13824 >> 8 = 54, so chamber 0 pieces
            // start at (60, 54). A chamber outside 0-3 leaves the piece at (0, 0).
            x = 15360;
            y = 13824;
        } else if (chamber == 1) {
            // Chamber 1 starts at pixel (260, 187); chambers 2 and 3 start at (218, 20) and (115,
            // 215).
            x = 66560;
            y = 47872;
        } else if (chamber == 2) {
            x = 55808;
            y = 5120;
        } else if (chamber == 3) {
            x = 29440;
            y = 55040;
        }
    }
}
