/*
 * Calls Sprite's methods directly on small tracks built by writing RaceCanvas's static fields,
 * while the running game waits in state 2. The setup fixes a lane layout and seven opponents once.
 * Each test sets trackParams[18], the segment count, and any arrays it needs. Track positions use
 * 1024 units per segment. Tests that set Sprite.racing set it back to false at the end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules of Sprite that the race and the countdown rest on, checked on small made-up tracks while
 * the game waits at its splash and sound prompt (which touch none of this).
 */
public class SpriteRulesTest {
    @BeforeClass
    public static void startGame() {
        Game.deleteStore();
        Game.start();
        Game.waitState(2, 5000);
        RaceCanvas.laneCount = 3;
        RaceCanvas.laneSpacing = 200;
        RaceCanvas.laneOffset = -200;
        RaceCanvas.opponentCount = 7;
    }

    @Test
    public void progressRoundTripsOverLapsAndBehindTheLine() {
        // Ten segments make a lap of 10240. The distances cover segment edges (1023, 1024), lap
        // edges (10239, 10240), more than two laps (25000), and the same behind the base at lap 1,
        // segment 0. Each must round-trip and leave the segment and position in range.
        RaceCanvas.trackParams[18] = 10;
        Sprite base = new Sprite(3, -1, 19, -1, null, false);
        Sprite car = new Sprite(3, -1, 19, -1, null, false);
        base.placeOnTrack(1, 0, 0, 0);
        int[] distances = {0, 1, 1023, 1024, 10239, 10240, 25000, -1, -1024, -1025, -10240, -10241, -25000};
        for (int distance : distances) {
            car.placeNear(base, distance);
            assertEquals(distance, car.distanceTo(base));
            assertTrue(car.segment >= 0 && car.segment < 10 && car.segmentPos >= 0 && car.segmentPos < 1024);
        }
        // One unit behind lap 1, segment 0 is lap 0, segment 9, the last segment of the lap
        // before.
        car.placeNear(base, -1);
        assertEquals(0, car.lap);
        assertEquals(9, car.segment);
    }

    @Test
    public void raceOrderCountsOpponentsAheadWithTiesByRow() {
        // Column 0 is progress, and updateAll writes into column 2 the number of rows 0 to 6
        // ahead, with an equal row earlier in the table counting as ahead. Row 1 (500) has row 0
        // (tie) and row 2 (900): 2. Row 4 (100) has rows 0 to 3: 4. Row 7 (600) has only row 2: 1.
        Sprite.raceOrder = new int[][] {{500, 0, 0}, {500, 0, 0}, {900, 0, 0}, {100, 0, 0}, {100, 0, 0}, {100, 0, 0},
                {100, 0, 0}, {600, 0, 0}};
        Sprite.racing = false;
        Sprite.updateAll(4096);
        int[] ahead = {1, 2, 0, 3, 4, 5, 6, 1};
        for (int row = 0; row < 8; row++) {
            assertEquals("row " + row, ahead[row], Sprite.raceOrder[row][2]);
        }
        // While racing, rows move on from gearSpeeds[3]. Row 0 gains 102400 * 60 / 100 >> 6 = 960,
        // reaching 1460, and row 6 gains 576. Row 2, held by the rival with rank 2, and row 7 stay
        // where they are.
        RaceCanvas.player = new Sprite(1, -1, 1, 0, null, true);
        RaceCanvas.player.gearSpeeds[3] = 102400;
        RaceCanvas.rivalCar = new Sprite(2, -1, 1, 0, null, true);
        RaceCanvas.rivalCar.active = true;
        RaceCanvas.rivalCar.rank = 2;
        Sprite.racing = true;
        Sprite.updateAll(4096);
        assertEquals(900, Sprite.raceOrder[2][0]);
        assertEquals(500 + (102400 * 60 / 100 >> 6), Sprite.raceOrder[0][0]);
        assertEquals(100 + (102400 * 36 / 100 >> 6), Sprite.raceOrder[6][0]);
        assertEquals(600, Sprite.raceOrder[7][0]);
        Sprite.racing = false;
    }

    @Test
    public void theRivalStandsForTheOpponentNextToThePlayer() {
        RaceCanvas.trackParams[18] = 10;
        RaceCanvas.trackParams[8] = 300;
        RaceCanvas.segmentLanes = new byte[10];
        RaceCanvas.rivalActive = true;
        Sprite player = new Sprite(1, -1, 1, 0, null, true);
        player.placeOnTrack(1, 0, 0, 0);
        Sprite rival = new Sprite(2, -1, 1, 0, null, true);
        RaceCanvas.player = player;
        RaceCanvas.rivalCar = rival;
        // all level, two segments ahead: the rival is the last of them, so the player is 8th
        Sprite.raceOrder = new int[][] {{2100, 0, 0}, {2100, 0, 0}, {2100, 0, 0}, {2100, 0, 0}, {2100, 0, 0},
                {2100, 0, 0}, {2100, 0, 0}, {0, 0, 0}};
        Sprite.racing = true;
        // Seven rows are level at 2100, and the rival takes the last of them, row 6, sits 2100
        // ahead of the player, and leaves row 6 with six rows ahead.
        rival.updateRival(0);
        assertTrue(rival.active);
        assertEquals(6, rival.rank);
        assertEquals(2100, rival.distanceTo(player));
        assertEquals(6, Sprite.raceOrder[6][2]);
        // moved away ahead of another opponent, it leaves, and the nearer one takes its place
        for (int k = 0; k < 6; k++) {
            // Row 3 at 2500 becomes the nearest row ahead once the rival is 4000 ahead. The first
            // call drops the rival (rank 7); the second call takes up row 3.
            Sprite.raceOrder[k][0] = 50000;
        }
        Sprite.raceOrder[3][0] = 2500;
        rival.placeNear(player, 4000);
        rival.updateRival(0);
        assertFalse(rival.active);
        assertEquals(7, rival.rank);
        rival.updateRival(0);
        assertEquals(3, rival.rank);
        Sprite.racing = false;
    }

    @Test
    public void bonusesLieOnSegmentObjectsLapAfterLap() {
        // On eight segments, segment 2 holds object type 3 at lane 150, and segment 5 holds type 0
        // at -150. Each new bonus goes to the middle of the next object's segment. The third wraps
        // around to segment 2 of the next lap: 8 * 1024 + 2 * 1024 + 512 = 10752.
        RaceCanvas.trackParams[18] = 8;
        RaceCanvas.segmentObjectTypes = new short[] {-1, -1, 3, -1, -1, 0, -1, -1};
        RaceCanvas.segmentObjects = new short[] {0, 0, 150, 0, 0, -150, 0, 0};
        Sprite.nextBonus = 0;
        int[] progress = {2 * 1024 + 512, 5 * 1024 + 512, 10 * 1024 + 512};
        int[] kinds = {3, 0, 3};
        int[] lanes = {150, -150, 150};
        for (int k = 0; k < 3; k++) {
            Sprite bonus = new Sprite(5, -1, 23, -1, null, false);
            bonus.updateBonus(0);
            assertTrue(bonus.active);
            assertEquals(progress[k], bonus.lapDistance());
            assertEquals(kinds[k], bonus.aiState);
            assertEquals(lanes[k], bonus.laneX);
        }
        // With no segment objects, a new bonus stays inactive.
        RaceCanvas.segmentObjectTypes = new short[] {-1, -1, -1, -1, -1, -1, -1, -1};
        Sprite none = new Sprite(5, -1, 23, -1, null, false);
        none.updateBonus(0);
        assertFalse(none.active);
    }

    @Test
    public void aSequenceThatDoesNotLoopStopsOnItsLastStep() {
        // Sequence 29 has two steps, frames 4 and 5, with delays 2 and 1. Three calls pass both
        // steps: the sprite that does not loop stops and stays on step 1, while the looping one is
        // back on step 0.
        Sprite.sequenceOffsets[29] = new short[] {0, 2};
        Sprite.sequenceFrames[29] = new byte[] {4, 5};
        Sprite.sequenceDelays[29] = new byte[] {2, 1};
        Sprite.sequenceFlags[29] = new byte[4];
        Sprite once = new Sprite(-1, 29, 0, null, false);
        Sprite looping = new Sprite(-1, 29, 0, null, true);
        for (int frame = 0; frame < 3; frame++) {
            once.animate();
            looping.animate();
        }
        assertTrue(once.finished);
        assertEquals(1, once.step);
        assertFalse(looping.finished);
        assertEquals(0, looping.step);
        once.animate();
        assertEquals(1, once.step);
    }
}
