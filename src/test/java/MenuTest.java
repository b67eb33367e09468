/*
 * Plays the screens outside the race through the emulator, from one game started at the main menu
 * and shared by every test in the class. Each test walks to a screen with Game's key presses,
 * checks the RaceCanvas fields that the screen changes, and leaves with the right soft key or
 * Game.endRace. Some tests first write money, cars or parts straight into RaceCanvas, so that a
 * purchase or a reset has known numbers to check. Every test ends back in state 12, which the next
 * test's setup waits for.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The screens outside the race, each reached from the main menu as a player reaches it.
 */
public class MenuTest {
    /**
     * Runs once for the class, so the tests share one emulator run and one record store, and
     * values one test leaves in RaceCanvas, such as money, reach the next one.
     */
    @BeforeClass
    public static void startGame() {
        Game.toMainMenu();
    }

    @Before
    public void atMainMenu() {
        // A test may still be on its way back when the previous one returns, so this waits up to
        // 20 seconds rather than assuming the menu is already shown.
        Game.waitState(12, 20000);
    }

    static void choose(int menu, int entry) {
        Game.choose(menu, entry);
    }

    /**
     * The right soft key leaves a screen; the test fails if the given state is not reached within
     * 5 seconds.
     */
    static void back(int state) {
        Game.press(Game.SOFT_RIGHT);
        Game.waitState(state, 5000);
    }

    @Test
    public void mainMenuOpensEachEntry() {
        // The screen state each main-menu entry 0 to 5 leads to; for example, entry 2 opens help
        // (15) and entry 5 the exit prompt (13).
        int[] states = {5, 7, 15, 14, 16, 13};
        for (int entry = 0; entry < 6; entry++) {
            choose(10, entry);
            Game.waitState(states[entry], 3000);
            back(12);
        }
        // LEFT wraps over the six entries: from entry 0 it lands on 5, since (0 + 5) % 6 = 5, and
        // from 3 it lands on 2.
        byte start = RaceCanvas.menuSelection[10];
        Game.press(Game.LEFT);
        assertEquals((start + 5) % 6, RaceCanvas.menuSelection[10]);
    }

    @Test
    public void helpTurnsThreePages() {
        // SELECT and the left soft key both turn the page, and page 2 wraps back to page 0.
        choose(10, 2);
        Game.waitState(15, 3000);
        assertEquals(0, RaceCanvas.helpPage);
        Game.press(Game.SELECT);
        assertEquals(1, RaceCanvas.helpPage);
        Game.press(Game.SOFT_LEFT);
        assertEquals(2, RaceCanvas.helpPage);
        Game.press(Game.SELECT);
        assertEquals(0, RaceCanvas.helpPage);
        back(12);
    }

    @Test
    public void optionsToggleSoundAndResetProgressAtOnce() throws Exception {
        // Nonzero values are set first so the reset has something to clear.
        RaceCanvas.money = 5000;
        RaceCanvas.ownedCars = 3;
        RaceCanvas.careerProgress = 4;
        RaceCanvas.installedParts[2] = 2;
        choose(10, 3);
        Game.waitState(14, 3000);
        int sound = RaceCanvas.soundOff;
        // Two SELECTs on the first entry flip the sound flag and flip it back, leaving it as the
        // test found it.
        Game.press(Game.SELECT);
        assertEquals(1 - sound, RaceCanvas.soundOff);
        Game.press(Game.SELECT);
        assertEquals(sound, RaceCanvas.soundOff);
        // The second entry resets at once, with no confirm prompt in between.
        Game.press(Game.DOWN);
        Game.press(Game.SELECT);
        assertEquals(0, RaceCanvas.money);
        assertEquals(1, RaceCanvas.ownedCars);
        assertEquals(0, RaceCanvas.careerProgress);
        assertEquals(0, RaceCanvas.installedParts[2]);
        // The reset is also written out: the first record of IMA_RACE2.5 is read back, and three
        // of its bytes are checked against the values after the reset.
        RecordStore store = RecordStore.openRecordStore("IMA_RACE2.5", false);
        byte[] record = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
        store.closeRecordStore();
        assertEquals(1, record[82]);
        assertEquals(0, record[87]);
        assertEquals(0, record[30]);
        back(12);
    }

    @Test
    public void careerStoryLeadsIntoTheRace() {
        choose(10, 0);
        Game.waitState(5, 3000);
        Game.press(Game.SELECT);
        Game.waitState(4, 10000);
        assertEquals(1, RaceCanvas.playMode);
        assertEquals(0, RaceCanvas.storyIndex);
        // The & 0xff reads the byte as unsigned, because 200 does not fit in a signed byte; a 200
        // type marks where the story hands over to the race, and entry 0 is not one.
        assertTrue((RaceCanvas.storyTypes[0] & 0xff) != 200);
        Game.press(Game.SELECT);
        assertEquals(1, RaceCanvas.storyIndex);
        // A portrait is shown only for a nonnegative index, and two frames give the game time to
        // load its image.
        if (RaceCanvas.storyPortraits[1] >= 0) {
            Game.frames(2);
            assertNotNull(RaceCanvas.portraitImage);
        }
        // SELECT is pressed until the story state is left, which happens at the 200 marker; the
        // loading state 26 follows.
        while (RaceCanvas.state == 4) {
            Game.press(Game.SELECT);
        }
        assertEquals(200, RaceCanvas.storyTypes[RaceCanvas.storyIndex] & 0xff);
        Game.waitState(26, 3000);
        Game.endRace();
    }

    @Test
    public void carSelectBuysACarWhenMoneyCoversItsPrice() {
        // With no money, SELECT on the second car opens no dialog; with 15000 it does, and buying
        // leaves 5000, so this car costs 10000. ownedCars goes from 1 to 3.
        RaceCanvas.money = 0;
        RaceCanvas.ownedCars = 1;
        RaceCanvas.selectedCar = 0;
        choose(10, 1);
        Game.waitState(7, 3000);
        choose(1, 0);
        Game.waitState(30, 3000);
        Game.press(Game.DOWN);
        assertEquals(1, RaceCanvas.menuSelection[2]);
        Game.press(Game.SELECT);
        assertEquals(0, RaceCanvas.dialogOpen);
        RaceCanvas.money = 15000;
        Game.press(Game.SELECT);
        assertEquals(1, RaceCanvas.dialogOpen);
        // DOWN then SELECT takes the dialog's second choice, which completes the purchase.
        Game.press(Game.DOWN);
        Game.press(Game.SELECT);
        assertEquals(5000, RaceCanvas.money);
        assertEquals(3, RaceCanvas.ownedCars);
        Game.press(Game.SELECT);
        Game.waitState(7, 3000);
        assertEquals(1, RaceCanvas.selectedCar);
        back(12);
    }

    @Test
    public void tuningBuysAndInstallsPartLevels() {
        RaceCanvas.money = 5000;
        choose(10, 1);
        Game.waitState(7, 3000);
        choose(1, 1);
        Game.waitState(32, 10000);
        int part = RaceCanvas.menuSelection[5];
        // Nine parts per car: car 1, part 2 is slot 1 * 9 + 2 = 11. Marking level 0 as owned lets
        // DOWN move on to level 1.
        int slot = RaceCanvas.selectedCar * 9 + part;
        RaceCanvas.ownedParts[slot] = 1;
        Game.press(Game.DOWN);
        assertEquals(1, RaceCanvas.partLevel);
        Game.press(Game.SELECT);
        assertEquals(1, RaceCanvas.dialogOpen);
        // partPrices holds four levels per part, so level 1 of part 2 is at index 2 * 4 + 1 = 9.
        assertEquals(RaceCanvas.partPrices[part * 4 + 1], RaceCanvas.dialogValues[0]);
        Game.press(Game.DOWN);
        Game.press(Game.SELECT);
        assertEquals(5000 - RaceCanvas.dialogValues[0], RaceCanvas.money);
        // Buying level 1 turns ownedParts from 1 to 3 and installs the level; UP then SELECT
        // installs level 0 again.
        assertEquals(3, RaceCanvas.ownedParts[slot]);
        assertEquals(1, RaceCanvas.installedParts[slot]);
        Game.press(Game.UP);
        Game.press(Game.SELECT);
        assertEquals(0, RaceCanvas.installedParts[slot]);
        Game.press(Game.RIGHT);
        assertEquals((part + 1) % 9, RaceCanvas.menuSelection[5]);
        back(7);
        back(12);
    }

    @Test
    public void trackSelectMovesOverThirteenTracks() {
        choose(10, 1);
        Game.waitState(7, 3000);
        choose(1, 2);
        Game.waitState(34, 10000);
        for (int track = 0; track < 13; track++) {
            assertNotNull(RaceCanvas.trackPreviews[track]);
        }
        // RIGHT and then two LEFTs end one track before the start, wrapping over 13: from track 0
        // the selection ends on 12.
        int start = RaceCanvas.selectedTrack;
        Game.press(Game.RIGHT);
        assertEquals((start + 1) % 13, RaceCanvas.selectedTrack);
        Game.press(Game.LEFT);
        Game.press(Game.LEFT);
        assertEquals((start + 12) % 13, RaceCanvas.selectedTrack);
        back(7);
        back(12);
    }
}
