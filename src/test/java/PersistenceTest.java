/*
 * Checks that saved progress survives a restart of the MIDlet on the same record store. The test
 * writes progress into RaceCanvas, lets the car select screen save it, and quits through the exit
 * prompt. It then zeroes the fields and starts the game again with Game.start, which keeps the
 * store file, unlike toMainMenu. The values can only come back from the store.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PersistenceTest {
    /**
     * Money, cars, parts, colours and career saved in IMA_RACE2.5 come back when the MIDlet starts
     * anew.
     */
    @Test
    public void progressIsThereAgainAfterARestart() {
        Game.toMainMenu();
        RaceCanvas.money = 4321;
        RaceCanvas.ownedCars = 5;
        RaceCanvas.careerProgress = 3;
        RaceCanvas.carColors[2] = 4;
        RaceCanvas.installedParts[13] = 2;
        RaceCanvas.ownedParts[13] = 7;
        // the car select saves on the way back to the shop
        Game.choose(10, 1);
        Game.waitState(7, 3000);
        Game.choose(1, 0);
        Game.waitState(30, 3000);
        Game.press(Game.SOFT_RIGHT);
        Game.waitState(7, 3000);
        Game.press(Game.SOFT_RIGHT);
        Game.waitState(12, 3000);
        Game.choose(10, 5);
        Game.waitState(13, 3000);
        // The exit prompt's second entry ends the MIDlet, which state -1 shows.
        Game.pick(9, 1);
        Game.waitState(-1, 3000);
        // The fields are static, so they would outlive the MIDlet in this JVM; zeroing them means
        // the checks below pass only if loading restores them.
        RaceCanvas.money = 0;
        RaceCanvas.ownedCars = 1;
        RaceCanvas.careerProgress = 0;
        RaceCanvas.carColors[2] = 0;
        RaceCanvas.installedParts[13] = 0;
        RaceCanvas.ownedParts[13] = 0;
        Game.start();
        // Only state 10 is awaited, before any key is pressed, so the values are those loaded at
        // startup.
        Game.waitState(10, 20000);
        assertEquals(4321, RaceCanvas.money);
        assertEquals(5, RaceCanvas.ownedCars);
        assertEquals(3, RaceCanvas.careerProgress);
        assertEquals(4, RaceCanvas.carColors[2]);
        assertEquals(2, RaceCanvas.installedParts[13]);
        assertEquals(7, RaceCanvas.ownedParts[13]);
    }
}
