// Stand-in for the Nokia UI API's DirectGraphics: only the drawImage that the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    /**
     * manipulation: 0 as it is, 0x2000 mirrored left to right, 0x4000 mirrored top to bottom, 90,
     * 180 or 270 turned counter-clockwise by that many degrees.
     */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
