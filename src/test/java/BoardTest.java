/*
 * Tests Board.resolve on the first stage's wheel with no game thread running. Each setup resets
 * the static GameCanvas state the wheel reads, because static fields keep their values across
 * tests in the JVM. The ball helper appends a Tile to the pool and its linked list the way a spawn
 * does. The land helper resolves once after adding several balls, and held reads back each
 * collector's contents. Spawn tests instead drive updateBalls through the Phone reflection helper.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * Board.resolve on the first stage's wheel: landing balls, runs, special balls and the bomb; and
 * spawns into the ball list it walks.
 */
public class BoardTest {
    private Phone game;
    private Board wheel;

    @Before
    public void startFirstStage() throws Exception {
        game = Phone.direct();
        // A fresh pool keeps balls from an earlier test out of this wheel's ball list.
        GameCanvas.balls = new Tile[100];
        game.set("sparks", new Drifter[50]);
        game.set("columnCount", 6);
        game.call("buildStageGrid");
        game.call("startStage", 0);
        game.set("pressedKeys", 0);
        wheel = (Board) game.get("wheelCurrent");
        // Cell 0 selects the stage kind that makes a full collector fail the stage; a test picks
        // another cell by setting cursorPos to 0x201.
        GameCanvas.cursorPos = 0;
        GameCanvas.canRetry = false;
        GameCanvas.stageCleared = false;
    }

    /** A ball of the given type, at the wheel's centre and headed for a collector, put in the pool as a spawn is. */
    private Tile ball(int type, int collector) {
        int[] active = (int[]) game.get("ballActive");
        int slot = 0;
        // Takes the first slot marked -1; with every slot in use the loop runs past the array's
        // end.
        while (active[slot] != -1) {
            slot++;
        }
        Tile t = new Tile(type, collector);
        t.poolIndex = slot;
        // The coordinates are stored shifted left by 8, so these are 160 and 120 scaled by 256.
        t.x = 160 << 8;
        t.y = 120 << 8;
        GameCanvas.balls[slot] = t;
        active[slot] = 1;
        int last = game.getInt("lastBallIndex");
        ((int[]) game.get("ballPrevIndex"))[slot] = last;
        if (last != -1) {
            GameCanvas.ballNextIndex[last] = slot;
        }
        GameCanvas.ballNextIndex[slot] = -1;
        game.set("lastBallIndex", slot);
        return t;
    }

    /** Lands the balls of the given types in a collector, in one resolve. */
    private void land(int collector, int... types) {
        for (int type : types) {
            ball(type, collector);
        }
        wheel.resolve();
    }

    /** The types held by a collector, from its first slot. */
    private int[] held(int collector) {
        Board chamber = wheel.neighbors[collector];
        Tile[] pieces = chamber.pieces;
        // count is read through reflection, so only the first count slots are taken as held balls.
        int n = (Integer) Phone.field(Board.class, "count", chamber);
        int[] types = new int[n];
        for (int i = 0; i < n; i++) {
            types[i] = pieces[i].type;
        }
        return types;
    }

    @Test
    public void aRunOfThreeIsRemovedWithItsTypeFromTheRowsEveryCollectorHasFilled() {
        land(0, 2, 3, 2);
        assertArrayEquals(new int[] { 2, 3, 2 }, held(0));

        startAgain();
        // One ball in each of collectors 0 to 3 fills every collector's first row, so a run of 2s
        // in collector 0 also takes the 2s in collectors 1 and 2.
        land(0, 5);
        land(1, 2);
        land(2, 2);
        land(3, 7);
        // chainCount is zeroed here so only the last resolve counts: three balls from the run plus
        // one each from collectors 1 and 2 make 5.
        GameCanvas.chainCount = 0;
        land(0, 2, 2, 2);
        assertArrayEquals(new int[] { 5 }, held(0));
        assertArrayEquals(new int[0], held(1));
        assertArrayEquals(new int[0], held(2));
        assertArrayEquals(new int[] { 7 }, held(3));
        assertEquals(5, GameCanvas.chainCount);
        assertEquals(5, GameCanvas.bonusScore);
    }

    private void startAgain() {
        try {
            startFirstStage();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void type16RemovesItselfAndTheBallBeforeIt() {
        land(0, 4, 1);
        land(0, 16);
        assertArrayEquals(new int[] { 4 }, held(0));
        // With nothing before it in an empty collector, type 16 takes only itself, and its type
        // becomes -1.
        Tile alone = ball(16, 1);
        wheel.resolve();
        assertArrayEquals(new int[0], held(1));
        assertEquals(-1, alone.type);
    }

    @Test
    public void type17ClearsEveryBallOfTheCollectorsLastType() {
        land(0, 1, 4);
        land(1, 4, 3);
        // Collector 0's last type is 4, so every 4 goes from both collectors and the 1 and 3 stay.
        land(0, 17);
        assertArrayEquals(new int[] { 1 }, held(0));
        assertArrayEquals(new int[] { 3 }, held(1));
    }

    @Test
    public void type15ClearsEveryFirstSlotFromAFilledOrAFullCollector() {
        land(1, 3, 4);
        land(2, 5);
        Tile landed = ball(15, 1);
        wheel.resolve();
        assertArrayEquals(new int[] { 4 }, held(1));
        assertArrayEquals(new int[0], held(2));
        assertEquals(-1, landed.type);

        startAgain();
        land(0, 0, 1, 0, 1, 0, 1);
        land(3, 5, 6);
        // Collector 0 is full, yet the 15 still takes its first ball 0, together with collector
        // 3's 5.
        land(0, 15);
        assertArrayEquals(new int[] { 1, 0, 1, 0, 1 }, held(0));
        assertArrayEquals(new int[0], held(1));
        assertArrayEquals(new int[] { 6 }, held(3));
    }

    @Test
    public void aBallReachingAFullCollectorFailsOrFinishesByStageKindUnlessItCompletesARun() {
        land(0, 0, 1, 0, 1, 0, 1);
        land(0, 3);
        assertTrue(GameCanvas.canRetry);
        assertFalse(GameCanvas.stageCleared);
        assertEquals(6, held(0).length);

        startAgain();
        // High byte row 2, low byte column 1.
        GameCanvas.cursorPos = 0x201;
        land(0, 0, 1, 0, 1, 0, 1);
        land(0, 3);
        assertTrue(GameCanvas.stageCleared);
        assertFalse(GameCanvas.canRetry);

        startAgain();
        land(1, 1, 0, 1, 0, 2, 2);
        land(0, 0, 1, 0, 1, 2, 2);
        // The arriving 2 completes a run of 2s in collector 0. Collector 1's two 2s stay, since
        // collectors 2 and 3 are empty.
        land(0, 2);
        assertFalse(GameCanvas.canRetry);
        assertArrayEquals(new int[] { 0, 1, 0, 1 }, held(0));
        assertNull(wheel.neighbors[0].pieces[4]);
        assertEquals(6, held(1).length);
    }

    @Test
    public void type16OnAFullCollectorTakesOnlyThatCollectorsLastBall() {
        land(0, 0, 1, 0, 1, 0, 1);
        land(1, 1, 0, 1, 0, 1, 0);
        land(0, 16);
        assertArrayEquals(new int[] { 0, 1, 0, 1, 0 }, held(0));
        assertArrayEquals(new int[] { 1, 0, 1, 0, 1, 0 }, held(1));
    }

    /** Runs one playing frame at a spawn moment. */
    private void spawn() throws Exception {
        // Sets the playing state and a timer that is spawnInterval times 10, so this call to
        // updateBalls meets a spawn moment.
        game.set("gameState", 111);
        GameCanvas.stateTimer = game.getInt("spawnInterval") * 10;
        game.call("updateBalls");
    }

    @Test
    public void aSpawnJoinsTheEmptiedBallListAndAFullPoolSpawnsNone() throws Exception {
        spawn();
        spawn();
        GameCanvas.removeBall(0);
        GameCanvas.removeBall(1);
        spawn();
        // After both balls are removed, the next spawn becomes the head of the empty list, in slot
        // 2.
        assertEquals(2, GameCanvas.firstBallIndex);

        // With no free slot the spawn is skipped, so slot 2 keeps -1 as its next index.
        game.set("freeSlot", -1);
        spawn();
        assertEquals(-1, GameCanvas.ballNextIndex[2]);
    }

    @Test
    public void fireSetsOffAChargedBombThatClearsEveryFirstSlot() {
        GameCanvas.effectSprite = new SpriteAnimation("/ballbomb.act", (Image) null);
        land(0, 1, 2);
        land(1, 3);
        land(2, 4);
        land(3, 5);
        GameCanvas.stateTimer = 11;
        GameCanvas.bombCount = 1;
        // 0x100000 is the bit that the FIRE key maps to.
        game.set("pressedKeys", 0x100000);
        wheel.resolve();
        assertArrayEquals(new int[0], held(1));
        assertArrayEquals(new int[] { 2 }, held(0));
        assertEquals(0, GameCanvas.bombCount);
        assertEquals(1, GameCanvas.bombUseCycle);
        assertFalse(GameCanvas.effectSprite.finished);

        // The bomb is spent, so the next landing stays in collector 0 even though FIRE is still in
        // pressedKeys.
        land(0, 6);
        assertArrayEquals(new int[] { 2, 6 }, held(0));

        GameCanvas.bombCount = 1;
        // With a charge of 1 and a cycle of 4, resolve takes collector 0's first slot again and
        // sets the cycle back to 0.
        GameCanvas.bombUseCycle = 4;
        wheel.resolve();
        assertEquals(0, GameCanvas.bombUseCycle);
        assertArrayEquals(new int[] { 6 }, held(0));
    }
}
