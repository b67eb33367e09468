import static org.junit.Assert.fail;

import java.io.File;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet as MicroEmulator starts it, with no window, and plays it with the key codes the
 * emulator sends. Record stores live in files under user.home, which the build points at target/.
 */
final class Game {
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int SELECT = -5;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int NITRO = '0';

    static void start() {
        IMARACE2_5 previous = IMARACE2_5.instance;
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "--resizableDevice", "240", "320",
                "IMARACE2_5"});
        long end = System.currentTimeMillis() + 20000;
        while (IMARACE2_5.instance == previous || IMARACE2_5.instance.canvas == null || RaceCanvas.state < 1) {
            pause(end, "the MIDlet did not start");
        }
    }

    /**
     * A fresh game on a fresh record store, taken to the main menu with sound off.
     */
    static void toMainMenu() {
        deleteStore();
        start();
        waitState(10, 20000);
        press(SELECT);
        waitState(11, 5000);
        press(SELECT);
        waitState(12, 20000);
    }

    static void deleteStore() {
        File store = new File(System.getProperty("user.home"), ".microemulator/suite-null/IMA_RACE2.5.rs");
        store.delete();
    }

    /**
     * Picks an entry of the pause menu, opened with the left soft key from a race state.
     */
    static void pauseChoice(int entry) {
        long end = System.currentTimeMillis() + 20000;
        while (RaceCanvas.state < 35) {
            pause(end, "no race to pause");
        }
        press(SOFT_LEFT);
        waitState(28, 3000);
        while (RaceCanvas.menuSelection[12] != entry) {
            press(DOWN);
        }
        press(SELECT);
    }

    // ends a loaded race through the pause menu and its confirm, back to the main menu
    static void endRace() {
        pauseChoice(3);
        waitState(29, 3000);
        press(DOWN);
        press(SELECT);
        waitState(12, 20000);
    }

    static RaceCanvas canvas() {
        return IMARACE2_5.instance.canvas;
    }

    static void press(int key) {
        hold(key, 250);
    }

    // through the emulator's event queue, which takes turns with painting
    static void hold(int key, long ms) {
        DisplayAccess display = MIDletBridge.getMIDletAccess(IMARACE2_5.instance).getDisplayAccess();
        display.keyPressed(key);
        sleep(ms);
        display.keyReleased(key);
        sleep(250);
    }

    static void waitState(int state, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (RaceCanvas.state != state) {
            pause(end, "state " + RaceCanvas.state + " where " + state + " was awaited");
        }
    }

    // waits out the given number of game frames
    static void frames(int count) {
        int target = RaceCanvas.frameCount + count;
        long end = System.currentTimeMillis() + count * 500L;
        while (RaceCanvas.frameCount < target) {
            pause(end, "the game stopped drawing");
        }
    }

    private static void pause(long end, String failure) {
        if (System.currentTimeMillis() > end) {
            fail(failure);
        }
        sleep(20);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
