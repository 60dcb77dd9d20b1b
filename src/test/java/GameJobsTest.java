/*
 * Drives the whole MIDlet inside MicroEmulator through Phone, one test per screen or job. Phone
 * helpers press keys as key codes and wait on gameState values or frame counts, so each step
 * starts only after the game has taken the last key. The states seen in the helpers are 1 for the
 * music prompt, 2 for the title, 3 for the main menu, 14 for the level map and 111 for play. Most
 * tests start from a fresh record store; one restarts the game on what the last run saved.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/** One test for each job of the game, run as MicroEmulator runs the MIDlet. */
public class GameJobsTest {
    @Test
    public void startGoesFromTheMusicPromptThroughTheTitleToTheMainMenu() throws Exception {
        Phone p = Phone.fresh();
        p.until(1);
        // STAR answers the music prompt with sound on, where toMainMenu answers it with POUND,
        // which leaves sound off.
        p.press(Phone.STAR);
        assertTrue((Boolean) p.get("soundOn"));
        p.until(7);
        p.until(2);
        // The title takes a key only once its timer passes 21.
        p.waitFor(() -> p.timer() > 21);
        p.press(Phone.FIRE);
        p.until(6);
        p.until(3);
        p.menuReady();
        assertEquals(24, p.getInt("textIndex"));
        // Item 5 is absent because no link property was given.
        assertArrayEquals(new int[] { 1, 2, 3, 4, 6, 7 }, (int[]) p.get("currentMenu"));
        // A second animation on an image that is already loaded gets that image.
        Object again = p.canvas.getClassLoader().loadClass("SpriteAnimation").getConstructor(String.class, String.class)
                .newInstance("/r1.act", "/r1.png");
        // The class is loaded through the game's class loader, since the SpriteAnimation on the
        // test's class path is a different class.
        assertNotNull(Phone.field(again.getClass(), "image", again));
    }

    @Test
    public void mainMenuMovesTheSelectionWithItsBannerAndOpensTheChosenScreen() throws Exception {
        Phone p = Phone.atMainMenu();
        p.press(Phone.DOWN);
        assertEquals(1, p.getInt("menuSelection"));
        // The banner's text index is 23 plus the selected item: selection 1 holds item 2, which
        // gives 25.
        assertEquals(25, p.getInt("textIndex"));
        p.press(Phone.UP);
        p.press(Phone.UP);
        // UP from selection 0 wraps to the last of the six items, so selection 5 holds item 7 and
        // gets text 30.
        assertEquals(5, p.getInt("menuSelection"));
        assertEquals(30, p.getInt("textIndex"));
        p.press(Phone.DOWN);
        p.press(Phone.DOWN);
        p.press(Phone.FIRE);
        // Two DOWNs wrap from 5 through 0 to 1, the records item, which opens state 10.
        p.until(10);
    }

    @Test
    public void stageMapsMoveTheCursorAndStartOnlyOpenCells() throws Exception {
        Phone p = Phone.atMainMenu().toLevelMap();
        p.press(Phone.DOWN);
        p.press(Phone.RIGHT);
        // The cursor holds the row in its high byte and the column in its low byte, so 0x101 is
        // row 1, column 1.
        assertEquals(0x101, p.getInt("cursorPos"));
        p.press(Phone.FIRE);
        p.frames(5);
        // After five frames the state is still 14, so this cell is not open.
        assertEquals(14, p.state());
        p.press(Phone.RIGHT_SOFT);
        p.until(8);
        p.menuReady();
        p.press(Phone.DOWN);
        p.press(Phone.FIRE);
        // The second map item opens state 15 with the cursor back at 0.
        p.until(15);
        assertEquals(0, p.getInt("cursorPos"));
        p.press(Phone.FIRE);
        p.frames(5);
        assertEquals(15, p.state());
        p.press(Phone.RIGHT_SOFT);
        p.until(8);
        p.menuReady();
        p.press(Phone.UP);
        p.press(Phone.FIRE);
        p.until(14);
        p.press(Phone.FIRE);
        // Cell 0 of the level map is open, so FIRE leaves the map for state 129.
        p.until(129);
    }

    @Test
    public void playLandsBallsClearsRunsTurnsTheWheelAndFiresTheBomb() throws Exception {
        Phone p = Phone.atMainMenu().toLevelMap();
        p.press(Phone.FIRE);
        p.until(120);
        p.press(Phone.FIRE);
        // FIRE steps the tutorial, and LEFT_SOFT then skips to state 113.
        assertEquals(1, p.getInt("animStep"));
        p.press(Phone.LEFT_SOFT);
        p.until(113);
        // The next five balls: type 2, all headed for collector 0.
        p.set("upcomingTypes", new int[] { 2, 2, 2, 2, 2 });
        p.set("upcomingChambers", new int[] { 0, 0, 0, 0, 0 });
        p.settled();
        p.press(Phone.FIRE);
        p.until(111);
        p.press(Phone.FIRE);
        // No bomb is charged yet, so this FIRE leaves bombUseCycle at 0.
        assertEquals(0, p.getInt("bombUseCycle"));
        // Five type-2 balls in collector 0 make a run of three, which adds to removedCount and
        // score.
        p.waitFor(() -> p.getInt("removedCount") >= 3);
        assertTrue(p.getInt("score") > 0);

        Object wheel = p.get("wheelCurrent");
        Object[] before = ((Object[]) Phone.field(wheel.getClass(), "neighbors", wheel)).clone();
        p.press(Phone.RIGHT);
        Object[] after = (Object[]) Phone.field(wheel.getClass(), "neighbors", wheel);
        // RIGHT reorders the neighbours, so the one at 2 moves to 0 and the one at 0 moves to 3.
        assertSame(before[2], after[0]);
        assertSame(before[0], after[3]);
        p.press(Phone.UP);
        // UP makes neighbour 3 the current wheel.
        assertSame(after[3], p.get("wheelCurrent"));

        p.waitFor(() -> p.getInt("bombCount") > 0);
        p.press(Phone.FIRE);
        assertEquals(1, p.getInt("bombUseCycle"));
    }

    @Test
    public void pauseMenuResumesTogglesSoundShowsHelpAndGoesBackToTheMainMenu() throws Exception {
        Phone p = Phone.atMainMenu().toLevelMap().playCell();
        p.press(Phone.RIGHT_SOFT);
        p.until(112);
        p.menuReady();
        int pausedAt = p.timer();
        p.press(Phone.FIRE);
        p.until(111);
        // Resuming from the pause menu must not set the state timer back.
        assertTrue(p.timer() >= pausedAt);
        p.press(Phone.RIGHT_SOFT);
        p.until(112);
        p.menuReady();
        p.press(Phone.DOWN);
        p.press(Phone.FIRE);
        assertTrue((Boolean) p.get("soundOn"));
        // With sound on, the sound item shows text 19.
        assertEquals(19, ((int[]) p.get("currentMenu"))[1]);
        p.press(Phone.DOWN);
        p.press(Phone.FIRE);
        p.until(117);
        p.waitFor(() -> p.timer() > 15);
        p.press(Phone.RIGHT_SOFT);
        p.until(112);
        p.menuReady();
        // Leaving the help screen returns to the pause menu with selection 2 still chosen.
        assertEquals(2, p.getInt("menuSelection"));
        p.press(Phone.DOWN);
        p.press(Phone.FIRE);
        p.until(6);
        p.until(3);
    }

    @Test
    public void finishingAStageShowsTheResultOpensLinkedCellsSavesAndAwardsATitle() throws Exception {
        Phone p = Phone.atMainMenu().toLevelMap().playCell();
        // The last row's cell counts as cleared, so this finish wins the first title.
        p.cell(7, 0)[3] = 2;
        p.finishByKeys();
        p.until(118);
        p.settled();
        assertFalse((Boolean) p.get("canRetry"));
        p.press(Phone.FIRE);
        p.until(114);
        // Cell (0,0) is cleared to 2; only (2,0) opens, to 1, while (1,0) and (1,1) stay 0.
        assertEquals(2, p.cell(0, 0)[3]);
        assertEquals(0, p.cell(1, 0)[3]);
        assertEquals(0, p.cell(1, 1)[3]);
        assertEquals(1, p.cell(2, 0)[3]);
        p.settled();
        p.press(Phone.FIRE);
        p.press(Phone.FIRE);
        p.until(121);
        assertEquals(0, p.getInt("savedStateTimer"));
        // The low byte of the first unlock flag set to 1 marks the first title as won.
        assertEquals(1, ((int[]) p.get("unlockFlags"))[0] & 0xff);
        p.press(Phone.FIRE);
        p.until(6);
        p.until(14);
        // The map is back, with the progress read again from the record store.
        assertEquals(2, p.cell(0, 0)[3]);
        assertEquals(0, p.cell(1, 1)[3]);
    }

    @Test
    public void failingAStageOffersARetryThatRestartsItOrGoesBack() throws Exception {
        Phone p = Phone.atMainMenu().toLevelMap();
        p.cell(1, 0)[3] = 0;
        // DOWN moves the cursor to row 1, column 0, which is 0x100, as checked after the retry.
        p.press(Phone.DOWN);
        p.playCell();
        // The time-attack stage fails when its time runs out.
        p.set("timeLimitMs", 1);
        p.until(118);
        p.settled();
        assertTrue((Boolean) p.get("canRetry"));
        p.press(Phone.FIRE);
        p.until(113);
        assertEquals(0x100, p.getInt("cursorPos"));
        // The retry restarts the same cell with its time limit back at 180000.
        assertEquals(180000, p.getInt("timeLimitMs"));
        p.settled();
        p.press(Phone.FIRE);
        p.until(111);
        p.set("timeLimitMs", 1);
        p.until(118);
        p.settled();
        // RIGHT_SOFT on the result declines the retry and goes through state 6 to the main menu.
        p.press(Phone.RIGHT_SOFT);
        p.until(6);
        p.until(3);
    }

    @Test
    public void savedProgressIsThereWhenTheGameStartsAgain() throws Exception {
        Phone p = Phone.atMainMenu().toLevelMap().playCell();
        p.finishByKeys();
        p.until(118);
        p.settled();
        p.press(Phone.FIRE);
        p.until(114);
        p.settled();
        p.press(Phone.FIRE);
        p.press(Phone.FIRE);
        p.until(14);

        // start keeps the record store, so the new run must read back the same cells, including
        // 180 at index 6 of cell (1,0).
        Phone again = Phone.start().toMainMenu();
        // The new run's classes come from another loader, so its canvas class differs.
        assertNotEquals(p.canvas, again.canvas);
        assertEquals(2, again.cell(0, 0)[3]);
        assertEquals(0, again.cell(1, 0)[3]);
        assertEquals(0, again.cell(1, 1)[3]);
        assertEquals(1, again.cell(2, 0)[3]);
        assertEquals(180, again.cell(1, 0)[6]);
    }

    @Test
    public void recordsScreenShowsCompletionClearedCountRecordsAndWonTitles() throws Exception {
        Phone p = Phone.atMainMenu();
        // Progress as loadSaveData leaves it: two cells cleared, four records, the second title won.
        p.cell(0, 0)[3] = 2;
        p.cell(1, 0)[3] = 2;
        p.set("recordCount", 4);
        ((int[]) p.get("unlockFlags"))[1] |= 1;
        p.press(Phone.DOWN);
        p.press(Phone.FIRE);
        p.until(10);
        p.waitFor(() -> p.timer() > 16);
        String[] text = (String[]) p.get("langText");
        int row = Font.getFont(0, 0, 8).getHeight() + 3;
        int lineHeight = (Integer) Phone.field(p.get("fontMenu").getClass(), "lineHeight", p.get("fontMenu"));
        // Two of fifteen cells cleared gives 200 / 15 = 13 with integer division, shown as 13%.
        assertTrue(p.showsText("13%", 206, 31, 198, lineHeight));
        assertTrue(p.showsText("2/15", 167, 68, 198, lineHeight));
        assertTrue(p.showsText("4", 207, 103, 198, lineHeight));
        // The second title is won, so its name, text 13, is drawn in the box at x 131.
        assertTrue(p.showsText(text[13], 131, 143, 198, 155));
        // The box left of the title name must hold only panel colour, one text row high.
        assertTrue(p.blank(66, 143, 60, row));
        p.press(Phone.RIGHT_SOFT);
        p.until(3);
    }

    @Test
    public void soundSettingsToggleTheMusic() throws Exception {
        Phone p = Phone.atMainMenu();
        assertFalse((Boolean) p.get("soundOn"));
        p.press(Phone.DOWN);
        p.press(Phone.DOWN);
        p.press(Phone.FIRE);
        p.until(11);
        p.menuReady();
        // With sound off the first item shows text 23; after FIRE it shows 19.
        assertArrayEquals(new int[] { 23, 11 }, (int[]) p.get("currentMenu"));
        p.press(Phone.FIRE);
        assertTrue((Boolean) p.get("soundOn"));
        assertArrayEquals(new int[] { 19, 11 }, (int[]) p.get("currentMenu"));
        p.press(Phone.FIRE);
        assertFalse((Boolean) p.get("soundOn"));
        p.press(Phone.DOWN);
        p.press(Phone.FIRE);
        p.until(3);
    }

    @Test
    public void helpAndAboutScrollAndReturnToTheMenu() throws Exception {
        Phone p = Phone.atMainMenu();
        // Each pair holds a main menu selection and the state it opens: help at 3 opens 17, about
        // at 4 opens 12.
        for (int[] screen : new int[][] { { 3, 17 }, { 4, 12 } }) {
            while (p.getInt("menuSelection") != screen[0]) {
                p.press(Phone.DOWN);
            }
            p.press(Phone.FIRE);
            p.until(screen[1]);
            p.waitFor(() -> p.timer() > 15);
            p.press(Phone.DOWN);
            p.press(Phone.DOWN);
            assertEquals(2, p.getInt("textScroll"));
            p.press(Phone.UP);
            assertEquals(1, p.getInt("textScroll"));
            p.press(Phone.RIGHT_SOFT);
            p.until(3);
            p.menuReady();
        }
    }

    @Test
    public void titlesListNamesWonTitlesAndLocksTheOthers() throws Exception {
        Phone p = Phone.atMainMenu();
        ((int[]) p.get("unlockFlags"))[2] |= 1;
        p.press(Phone.FIRE);
        p.until(8);
        p.menuReady();
        p.press(Phone.DOWN);
        p.press(Phone.DOWN);
        p.press(Phone.FIRE);
        p.until(16);
        p.menuReady();
        // Only the third title is won, so its slot shows text 14 and every other slot shows 17.
        assertArrayEquals(new int[] { 17, 17, 14, 17, 17 }, (int[]) p.get("currentMenu"));
        p.press(Phone.RIGHT_SOFT);
        p.until(8);
    }

    @Test
    public void moreGamesShowsOnlyWithItsLinkAndOpensIt() throws Exception {
        Phone plain = Phone.atMainMenu();
        assertArrayEquals(new int[] { 1, 2, 3, 4, 6, 7 }, (int[]) plain.get("currentMenu"));

        File jad = File.createTempFile("suite", ".jad");
        jad.deleteOnExit();
        Files.write(jad.toPath(), "URL_ECAP_GMG: http://localhost/more\n".getBytes(StandardCharsets.UTF_8));
        Phone p = Phone.atMainMenu("--propertiesjad", jad.getAbsolutePath());
        // The jad's URL_ECAP_GMG property adds item 5 to the main menu.
        assertArrayEquals(new int[] { 1, 2, 3, 4, 5, 6, 7 }, (int[]) p.get("currentMenu"));
        MicroEmulator host = MIDletBridge.getMicroEmulator();
        List<String> opened = new CopyOnWriteArrayList<>();
        // The proxy records each platformRequest URL and passes every call on to the real
        // emulator.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { MicroEmulator.class }, (proxy, method, args) -> {
                    if (method.getName().equals("platformRequest")) {
                        opened.add((String) args[0]);
                    }
                    return method.invoke(host, args);
                }));
        try {
            for (int i = 0; i < 4; i++) {
                p.press(Phone.DOWN);
            }
            // The key goes straight to the display, since press would wait for game frames after
            // the MIDlet has left.
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Phone.FIRE);
            // Opening the link must also end the running MIDlet.
            Phone.waitFor(() -> !opened.isEmpty() && MIDletBridge.getCurrentMIDlet() != p.midlet, 5000);
            assertEquals("http://localhost/more", opened.get(0));
        } finally {
            MIDletBridge.setMicroEmulator(host);
        }
    }

    @Test
    public void exitEndsTheRunLoopAndTheMidlet() throws Exception {
        Phone p = Phone.atMainMenu();
        p.press(Phone.UP);
        p.press(Phone.FIRE);
        p.until(18);
        p.menuReady();
        // UP wraps to item 7, which opens state 18 with a two-item menu of 11 and 22.
        assertArrayEquals(new int[] { 11, 22 }, (int[]) p.get("currentMenu"));
        p.press(Phone.DOWN);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Phone.FIRE);
        // main.instance becomes null once the MIDlet has ended.
        p.waitFor(() -> Phone.field(p.midlet.getClass(), "instance", null) == null);
        assertTrue((Boolean) p.get("exitRequested"));
        assertNotSame(p.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void losingTheDisplayInPlayPausesUntilAKeyIsPressed() throws Exception {
        Phone p = Phone.atMainMenu().toLevelMap().playCell();
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.setCurrent(new Form("call"));
        // Showing another screen pauses the game and opens the pause menu, state 112.
        p.waitFor(() -> (Boolean) p.get("gamePaused"));
        assertEquals(112, p.state());
        display.setCurrent((Displayable) p.game);
        p.frames(3);
        // Getting the display back does not resume by itself; a key press is needed.
        assertTrue((Boolean) p.get("gamePaused"));
        display.keyPressed(Phone.FIRE);
        p.waitFor(() -> !(Boolean) p.get("gamePaused"));
        display.keyReleased(Phone.FIRE);
        // The key only unpauses, so the pause menu stays in state 112.
        assertEquals(112, p.state());
    }
}
