/*
 * Plays races through the emulator from one game shared by every test, each test starting at the
 * main menu and starting a quick race on a track with Game. To reach a situation within seconds,
 * the helpers and tests write Sprite fields directly: the player near the finish line, or a car or
 * bonus just ahead. They then drive with held keys and check RaceCanvas and Sprite fields. Each
 * test ends back at the main menu, either through the finish screens or through Game.endRace.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Races driven as a player drives them; where a test needs a situation (the last lap, a car or a
 * bonus ahead) it puts the objects there and lets the race run into it.
 */
public class RaceTest {
    @BeforeClass
    public static void startGame() {
        Game.toMainMenu();
    }

    @Before
    public void atMainMenu() {
        // This waits up to 30 seconds, since the previous test may still be passing through the
        // finish screens.
        Game.waitState(12, 30000);
    }

    // puts the player near the end of the last lap and drives over the line
    static void crossLine() {
        Sprite player = RaceCanvas.player;
        // The player is put on lap lapCount, two segments before the end of the lap
        // (trackParams[18] is the segment count), at the speed gearSpeeds[3]. Driving for 3
        // seconds then crosses the line, and position 0 shows the player finished first.
        player.placeOnTrack(RaceCanvas.lapCount, RaceCanvas.trackParams[18] - 2, 0, player.laneX);
        player.speed = player.gearSpeeds[3];
        Game.drive(Game.UP, 3000);
        assertTrue(RaceCanvas.raceOver);
        assertEquals(0, RaceCanvas.position);
    }

    static void finishRace() {
        crossLine();
        // State 27 follows the finish; the callers then wait for the menu or the story.
        Game.waitState(27, 20000);
    }

    // places a sprite straight ahead of the player, in its lane
    static void placeAhead(Sprite sprite, int distance) {
        Sprite player = RaceCanvas.player;
        // Taking the player's laneX puts the sprite in the player's path; setting active lets the
        // race update and draw it.
        sprite.placeNear(player, distance);
        sprite.laneX = player.laneX;
        sprite.active = true;
    }

    @Test
    public void quickRaceDrivesToTheFinishAndPaysThePrize() {
        int money = RaceCanvas.money;
        Game.startQuickRace(0);
        // The player starts at position 7, last of eight, and by race state 35 the countdown
        // sprite has finished.
        assertEquals(7, RaceCanvas.position);
        assertTrue(RaceCanvas.countdownSprite.finished);
        assertTrue(RaceCanvas.sounds[8] != null && RaceCanvas.sounds[9] != null);
        Sprite player = RaceCanvas.player;
        // The player's engine power is the engine value of the chosen car times 100.
        assertEquals(RaceCanvas.carEngine[RaceCanvas.raceCar] * 100, player.enginePower);
        Game.drive(Game.UP, 2000);
        assertTrue(player.speed > 0);
        assertEquals(1, player.lap);
        int fast = player.speed;
        Game.hold(Game.DOWN, 400);
        assertTrue(player.speed < fast);
        int lane = player.laneX;
        Game.hold(Game.LEFT, 400);
        assertTrue(player.laneX < lane);
        // scraping the road edge at speed shakes the view by 2 by 1 pixels at the most
        Game.keyDown(Game.UP);
        Game.keyDown(Game.LEFT);
        int shakeX = 0;
        int shakeY = 0;
        // The shake changes from frame to frame, so these values are polled in a loop for 3
        // seconds and the largest seen is kept.
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.yield()) {
            shakeX = Math.max(shakeX, Math.abs(RaceCanvas.translateX));
            shakeY = Math.max(shakeY, Math.abs(RaceCanvas.translateY));
        }
        Game.keyUp(Game.LEFT);
        Game.keyUp(Game.UP);
        // A crash from scraping is waited out before the shake is checked.
        Game.waitState(35, 20000);
        assertTrue(shakeX > 0 && shakeX <= 2 && shakeY <= 1);
        int nitro = RaceCanvas.nitro;
        // The nitro key is '0'; after three frames the boost is running and the nitro count has
        // dropped.
        Game.keyDown(Game.NITRO);
        Game.frames(3);
        assertTrue(Sprite.boostTime > 0);
        assertTrue(RaceCanvas.nitro < nitro);
        Game.keyUp(Game.NITRO);
        // the backgrounds keep the turns driven: track 0 turns from segment 5 on
        Game.press(Game.SOFT_LEFT);
        Game.waitState(28, 3000);
        // While paused, the player is moved to lap 1, segment 4, and the sky offset is recorded.
        // After driving, the curve of each segment from 4 up to the current one is added to it;
        // for example, reaching segment 8 adds the curves of segments 4 to 7. The sum must equal
        // the new sky offset.
        player.placeOnTrack(1, 4, 0, player.laneX);
        player.speed = player.gearSpeeds[3];
        int turned = RaceCanvas.skyOffsetX;
        Game.pick(12, 0);
        Game.drive(Game.UP, 2000);
        Game.press(Game.SOFT_LEFT);
        Game.waitState(28, 3000);
        for (int k = 4; k < player.segment; k++) {
            turned += RaceCanvas.segmentCurves[k];
        }
        assertTrue(player.segment > 6 && turned == RaceCanvas.skyOffsetX);
        Game.pick(12, 0);
        finishRace();
        Game.waitState(12, 20000);
        // raceStats[0] holds the first-place prize, and the money grows by exactly raceStats[16].
        assertEquals(RaceCanvas.placePrizes[0], RaceCanvas.raceStats[0]);
        assertEquals(money + RaceCanvas.raceStats[16], RaceCanvas.money);
    }

    @Test
    public void noCarCrashesThePlayerOnceTheRaceIsOver() {
        Game.startQuickRace(0);
        crossLine();
        int cash = RaceCanvas.raceCash;
        Sprite traffic = RaceCanvas.trafficCar;
        // After the finish, traffic placed in the player's lane at distance 0 and at the same
        // speed causes no crash: state stays 35 and the race cash is unchanged.
        placeAhead(traffic, 0);
        traffic.speed = RaceCanvas.player.speed;
        Game.frames(5);
        assertEquals(35, RaceCanvas.state);
        assertEquals(cash, RaceCanvas.raceCash);
        Game.waitState(27, 20000);
        Game.waitState(12, 20000);
    }

    @Test
    public void careerWinMovesTheStoryOn() {
        Game.choose(10, 0);
        Game.waitState(5, 3000);
        Game.press(Game.SELECT);
        Game.waitState(4, 10000);
        // The left soft key skips the story into the race; a win then returns to the story, with
        // careerProgress at 1 and the entry just passed being a 200 marker.
        Game.press(Game.SOFT_LEFT);
        Game.waitState(35, 30000);
        assertEquals(0, RaceCanvas.raceCar);
        finishRace();
        Game.waitState(4, 20000);
        assertEquals(1, RaceCanvas.careerProgress);
        int marker = RaceCanvas.storyIndex - 1;
        assertEquals(200, RaceCanvas.storyTypes[marker] & 0xff);
        Game.press(Game.SOFT_LEFT);
        Game.endRace();
    }

    @Test
    public void bonusesPayCashAndPassingTheRivalGainsAPlace() {
        Game.startQuickRace(1);
        Game.drive(Game.UP, 1000);
        Sprite player = RaceCanvas.player;
        Sprite bonus = RaceCanvas.bonuses[0];
        int cash = RaceCanvas.raceCash;
        // The bonus is put one segment (1024) ahead with aiState 0; driving through it adds at
        // least 100 to the race cash.
        placeAhead(bonus, 1024);
        bonus.aiState = 0;
        Game.drive(Game.UP, 2000);
        assertTrue(RaceCanvas.raceCash >= cash + 100);
        // Rows 1 to 6 are put far ahead and row 0 only 3000 ahead, so row 0 is the nearest
        // opponent; an inactive rival with rank 7 then takes it on as rank 0.
        for (int k = 1; k < 7; k++) {
            Sprite.raceOrder[k][0] = player.lapDistance() + 60000;
        }
        Sprite.raceOrder[0][0] = player.lapDistance() + 3000;
        Sprite rival = RaceCanvas.rivalCar;
        rival.active = false;
        rival.rank = 7;
        Game.frames(3);
        assertTrue(rival.active);
        assertEquals(0, rival.rank);
        assertEquals(7, RaceCanvas.position);
        // Put 3500 behind the player, the rival counts as passed: it goes inactive, the bonus
        // timer starts, and once state 35 is back, the position improves from 7 to 6.
        rival.placeNear(player, -3500);
        Game.frames(3);
        assertFalse(rival.active);
        assertTrue(RaceCanvas.bonusTimer > 0);
        Game.waitState(35, 3000);
        Game.frames(2);
        assertEquals(6, RaceCanvas.position);
        Game.endRace();
    }

    @Test
    public void hittingTrafficCrashesHalvesTheCashAndRespawns() {
        Game.startQuickRace(2);
        Game.drive(Game.UP, 1000);
        Sprite traffic = RaceCanvas.trafficCar;
        // Stopped traffic one segment ahead, with UP held, leads to crash state 36. The cash is
        // set to 1000 during the crash so the halving can be checked: 500 by state 39.
        placeAhead(traffic, 1024);
        traffic.speed = 0;
        Game.keyDown(Game.UP);
        Game.waitState(36, 5000);
        RaceCanvas.raceCash = 1000;
        Sprite player = RaceCanvas.player;
        int segment = player.segment;
        assertTrue(player.crashed && RaceCanvas.crashing);
        Game.waitState(39, 10000);
        assertEquals(500, RaceCanvas.raceCash);
        Game.waitState(35, 3000);
        Game.keyUp(Game.UP);
        assertFalse(player.crashed);
        // The player respawns in the segment where the crash happened.
        assertEquals(segment, player.segment);
        Game.endRace();
    }
}
