/*
 * Tests GameCanvas key handling and StringTable, with no game thread running. keyCodeToMask is
 * called through reflection, while key events and paint calls go straight to a GameCanvas
 * instance, which takes one queued key state per painted frame. Setup clears the key state and
 * pause, then gives paint an off-screen 320 by 240 graphics.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The phone's keys as the game reads them, and its text table. */
public class KeysAndTextTest {
    private Phone game;
    private GameCanvas canvas;
    private Graphics g;

    @Before
    public void idleCanvas() throws Exception {
        game = Phone.direct();
        canvas = new GameCanvas();
        game.call("resetKeyState");
        game.set("gameState", 0);
        game.set("gamePaused", false);
        GameCanvas.shakeActive = false;
        g = Image.createImage(320, 240).getGraphics();
    }

    @Test
    public void keyCodesAndTheirDigitAndLetterTwinsMapToTheGamesBits() throws Exception {
        // Each soft or arrow code shares its bit with a digit or letter code: 50 is '2', 56 '8',
        // 52 '4', 54 '6', 53 '5', 103 'g' and 116 't'. The code 65, 'A', maps to no bit.
        int[][] codeToBit = { { -1, 1 }, { 50, 1 }, { 116, 1 }, { -2, 2 }, { 56, 2 }, { -3, 4 }, { 52, 4 },
                { -4, 8 }, { 54, 8 }, { -5, 0x100000 }, { 53, 0x100000 }, { 103, 0x100000 }, { -6, 65536 },
                { -7, 131072 }, { 42, 16384 }, { 35, 32768 }, { 48, 16 }, { 49, 32 }, { 57, 8192 }, { 65, 0 } };
        for (int[] pair : codeToBit) {
            assertEquals("key " + pair[0], pair[1], game.call("keyCodeToMask", pair[0]));
        }
    }

    @Test
    public void eachFrameTakesOneQueuedKeyStateSoQuickPressesAllCountOnce() throws Exception {
        canvas.keyPressed(-5);
        canvas.keyReleased(-5);
        canvas.keyPressed(-2);
        canvas.keyReleased(-2);
        canvas.keyPressed(-3);
        boolean[][] seen = new boolean[5][];
        for (int frame = 0; frame < 5; frame++) {
            canvas.paint(g);
            // Five queued states give five frames: FIRE, release, DOWN, release, then LEFT held.
            seen[frame] = new boolean[] { GameCanvas.isKeyPressed(0x100000), GameCanvas.isKeyPressed(2), GameCanvas.isKeyPressed(4) };
        }
        assertArrayEquals(new boolean[] { true, false, false }, seen[0]);
        assertArrayEquals(new boolean[] { false, false, false }, seen[1]);
        assertArrayEquals(new boolean[] { false, true, false }, seen[2]);
        assertArrayEquals(new boolean[] { false, false, false }, seen[3]);
        assertArrayEquals(new boolean[] { false, false, true }, seen[4]);
        canvas.paint(g);
        // LEFT is still held, but isKeyPressed is true only on the frame where the press arrives.
        assertFalse("a held key is pressed once", GameCanvas.isKeyPressed(4));
    }

    @Test
    public void theQueueKeepsFiveStatesAndAPausedGameTakesAKeyOnlyToResume() throws Exception {
        for (int i = 0; i < 3; i++) {
            canvas.keyPressed(-1);
            canvas.keyReleased(-1);
        }
        // The ring has 6 slots and keeps one empty, so six events, three presses and three
        // releases, leave only five queued.
        int queued = (game.getInt("keyQueueTail") - game.getInt("keyQueueHead") + 6) % 6;
        assertEquals(5, queued);

        game.call("resetKeyState");
        game.set("gamePaused", true);
        // While the game is paused a press only resumes it; nothing stays held and the next frame
        // sees no FIRE.
        canvas.keyPressed(-5);
        assertFalse((Boolean) game.get("gamePaused"));
        assertEquals(0, game.getInt("heldKeys"));
        canvas.paint(g);
        assertFalse(GameCanvas.isKeyPressed(0x100000));
    }

    @Test
    public void theTextTableHoldsItsCountOfStringsAndRejectsAShortOrLongCount() throws Exception {
        StringTable table = new StringTable();
        String[] text = table.readStringArray("/txt.lang");
        // The table file holds 119 strings, and none of them is null.
        assertEquals(119, text.length);
        for (String s : text) {
            assertTrue(s != null);
        }
        // A file with too few strings still yields three slots, the last one null; a file with too
        // many, or a missing file, gives null.
        assertArrayEquals(new String[] { "\u5f00", "\u59cb", null }, table.readStringArray("/fewer.lang"));
        assertNull(table.readStringArray("/more.lang"));
        assertNull(table.readStringArray("/missing.lang"));
    }
}
