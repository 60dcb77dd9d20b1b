/*
 * Drives the game's stage-record code through the Phone harness. Before each test the stage grid
 * is rebuilt, the unlock flags and record count are reset, and the "BA" record store is deleted,
 * so every test starts with no save. The finish helper writes cursor, mode, time and score into
 * the game, then calls updateStageStats. The award helper reads savedStateTimer only when
 * checkUnlocks reports a title, so tests see which title each call grants.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.Before;
import org.junit.Test;

/** The records a finished stage leaves: best results, opened cells, titles and the saved layout. */
public class RecordsTest {
    private Phone game;

    @Before
    public void newProgress() throws Exception {
        game = Phone.direct();
        game.call("buildStageGrid");
        // Each flag starts with its low bit clear; the titles test expects every low bit set once
        // all five titles are awarded.
        game.set("unlockFlags", new int[] { 12 << 8, 13 << 8, 14 << 8, 15 << 8, 16 << 8 });
        game.set("recordCount", 0);
        try {
            // Deleting the store makes loadSaveData start from no save; when no store exists the
            // RecordStoreException is ignored.
            RecordStore.deleteRecordStore("BA");
        } catch (RecordStoreException e) {
            // no store yet
        }
    }

    /** Finishes the cell (row << 8 | column) in a mode; returns whether it set a new best. */
    private boolean finish(int cell, int mode, int seconds, int score) throws Exception {
        GameCanvas.cursorPos = cell;
        game.set("gameMode", mode);
        // elapsedMs is in milliseconds, so 75 seconds is written as 75000.
        game.set("elapsedMs", seconds * 1000L);
        game.set("score", score);
        // Clearing newBest first means the returned flag reflects only this call.
        game.set("newBest", false);
        game.call("updateStageStats");
        return (Boolean) game.get("newBest");
    }

    @Test
    public void aNewBestIsALongerSurvivalAFasterTimeAttackOrAHigherScoreInChallengeMode() throws Exception {
        // In mode 15, cell (2,1) rewards a longer run: 75 beats the best of 60 and is kept, while
        // 50 does not replace it.
        game.cell(2, 1)[6] = 60;
        assertTrue(finish(0x201, 15, 75, 0));
        assertFalse(finish(0x201, 15, 50, 0));
        assertEquals(75, game.cell(2, 1)[6]);

        // Cell (1,0) rewards a faster time: 95 beats 120 and replaces it, while 130 is slower.
        game.cell(1, 0)[6] = 120;
        assertTrue(finish(0x100, 15, 95, 0));
        assertFalse(finish(0x100, 15, 130, 0));
        assertEquals(95, game.cell(1, 0)[6]);

        // Cell (0,0) compares score in mode 15: 800 beats 720 and 500 does not, and mode 14 leaves
        // the best alone even with 900.
        game.cell(0, 0)[6] = 720;
        assertTrue(finish(0, 15, 10, 800));
        assertFalse(finish(0, 15, 10, 500));
        assertFalse(finish(0, 14, 10, 900));
        assertEquals(800, game.cell(0, 0)[6]);
        assertEquals(1, game.cell(0, 0)[7]);
        // Three calls in this test set a new best, matching the recordCount of 3.
        assertEquals(3, game.getInt("recordCount"));
    }

    @Test
    public void clearingACellMarksItClearedAndOpensOnlyItsLinkedCells() throws Exception {
        // Clearing (0,0) sets its state to 2 and raises (2,0) to 1, while (1,0) and (1,1) stay at
        // 0.
        finish(0, 14, 10, 0);
        assertEquals(2, game.cell(0, 0)[3]);
        assertEquals(0, game.cell(1, 0)[3]);
        assertEquals(0, game.cell(1, 1)[3]);
        assertEquals(1, game.cell(2, 0)[3]);

        game.cell(2, 1)[3] = 0;
        finish(0x201, 14, 10, 0);
        assertEquals(2, game.cell(2, 1)[3]);
        assertEquals(0, game.cell(2, 0)[3]);
        assertEquals(0, game.cell(3, 0)[3]);
        // Clearing (2,1) raises (3,1) and (2,2) to 1 and leaves the already cleared (0,0) at 2.
        assertEquals(1, game.cell(3, 1)[3]);
        assertEquals(1, game.cell(2, 2)[3]);
        assertEquals(2, game.cell(0, 0)[3]);
    }

    private int award() throws Exception {
        // A false from checkUnlocks maps to -1, so title 0 stays distinct from no award.
        return (Boolean) game.call("checkUnlocks") ? game.getInt("savedStateTimer") : -1;
    }

    @Test
    public void titlesAreAwardedOneAtATimeInTheirOrder() throws Exception {
        assertEquals(-1, award());
        for (int[][] row : (int[][][]) game.get("stageGrid")) {
            for (int[] cell : row) {
                cell[3] = 2;
            }
        }
        GameCanvas.cursorPos = 0x101;
        game.cell(1, 1)[7] = 3;
        // With every cell cleared and (1,1) at level 3, titles come out one per call in the order
        // 0, 4, 3, then none.
        assertEquals(0, award());
        assertEquals(4, award());
        assertEquals(3, award());
        assertEquals(-1, award());
        GameCanvas.cursorPos = 0x100;
        game.cell(1, 0)[7] = 3;
        assertEquals(1, award());
        GameCanvas.cursorPos = 0x400;
        // Level 2 on (4,0) grants nothing; level 3 on (2,1) then grants title 2.
        game.cell(4, 0)[7] = 2;
        assertEquals(-1, award());
        GameCanvas.cursorPos = 0x201;
        game.cell(2, 1)[7] = 3;
        assertEquals(2, award());
        assertArrayEquals(new int[] { 12 << 8 | 1, 13 << 8 | 1, 14 << 8 | 1, 15 << 8 | 1, 16 << 8 | 1 },
                (int[]) game.get("unlockFlags"));
    }

    @Test
    public void theSaveReadsBackAsWrittenAndAFirstRunSeedsTheBests() throws Exception {
        // With no store present, loading seeds the bests 720, 180 and 60.
        game.call("loadSaveData");
        assertEquals(720, game.cell(0, 0)[6]);
        assertEquals(180, game.cell(1, 0)[6]);
        assertEquals(60, game.cell(2, 1)[6]);

        game.cell(0, 0)[3] = 2;
        game.cell(0, 0)[6] = 70000;
        game.cell(0, 0)[7] = 3;
        game.cell(1, 0)[6] = 0;
        ((int[]) game.get("unlockFlags"))[2] |= 1;
        game.set("recordCount", 300);
        game.call("saveGameData");

        RecordStore store = RecordStore.openRecordStore("BA", false);
        byte[] saved = store.getRecord(1);
        store.closeRecordStore();
        // 70000 is 0x011170, whose bytes 0x70, 0x11, 0x01 follow the state 2 low byte first; 300
        // is 0x012C, stored as 44 then 1 near the end.
        assertEquals(100, saved.length);
        assertArrayEquals(new byte[] { 2, 0x70, 0x11, 0x01, 0, 3 }, Arrays.copyOf(saved, 6));
        assertArrayEquals(new byte[] { 0, 0, 1, 0, 0, 44, 1, 0, 0 }, Arrays.copyOfRange(saved, 90, 99));

        // Resetting grid, flags and count before the second load shows that the values come back
        // from the store, not from memory.
        game.call("buildStageGrid");
        game.set("unlockFlags", new int[] { 12 << 8, 13 << 8, 14 << 8, 15 << 8, 16 << 8 });
        game.set("recordCount", 0);
        game.call("loadSaveData");
        assertArrayEquals(new int[] { 2, 70000, 3 },
                new int[] { game.cell(0, 0)[3], game.cell(0, 0)[6], game.cell(0, 0)[7] });
        assertEquals(1, game.cell(1, 0)[3]);
        // Cell (1,0)'s saved best of 0 reads back as 120 and its state as 1.
        assertEquals(120, game.cell(1, 0)[6]);
        assertEquals(14 << 8 | 1, ((int[]) game.get("unlockFlags"))[2]);
        assertEquals(300, game.getInt("recordCount"));
    }
}
