// Object that moves away from its spawn point in one of four randomly chosen directions,
// each with a random sign.
public final class Drifter
{
    int x;     // current X position
    int y;     // current Y position
    int dx;    // X velocity
    int dy;    // Y velocity
    int targetDx;
    int targetDy;
    int kind;  // object type

    // Spawns at (pixelX, pixelY) with the given kind and a random direction
    public Drifter(int pixelX, int pixelY, int kind)
    {
        this.x = pixelX;
        this.y = pixelY;
        this.kind = kind;

        // Random sign applied to the chosen direction
        int sign = GameCanvas.randomInt(0, 1) == 0 ? -1 : 1;

        // Cases 0 and 1, with the random sign, give all four diagonals; case 2 moves only
        // vertically and case 3 only horizontally. Any other value leaves velocity at 0.
        switch (GameCanvas.randomInt(0, 3))
        {
            case 0: this.dx = sign * -640; this.dy = sign * 384;  break;
            case 1: this.dx = sign * 640;  this.dy = sign * 384;  break;
            case 2: this.dx = 0;           this.dy = sign * -768; break;
            case 3: this.dx = sign * 384;  this.dy = 0;           break;
        }
    }
}
