import static org.junit.Assert.fail;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.PrintStream;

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

    static final StringBuffer errors = new StringBuffer();

    static void start() {
        if (!(System.err instanceof Watch)) {
            System.setOut(new Watch(System.out));
            System.setErr(new Watch(System.err));
        }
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

    // moves right over a menu's entries to one and selects it
    static void choose(int menu, int entry) {
        while (RaceCanvas.menuSelection[menu] != entry) {
            press(RIGHT);
        }
        press(SELECT);
    }

    /**
     * From the main menu through the shop's track select to the start of a race on a track.
     */
    static void startQuickRace(int track) {
        choose(10, 1);
        waitState(7, 3000);
        choose(1, 2);
        waitState(34, 10000);
        while (RaceCanvas.selectedTrack != track) {
            press(RIGHT);
        }
        press(SELECT);
        waitState(38, 20000);
        waitState(35, 20000);
    }

    /**
     * Holds a key for a while in the race; a crash on the way is waited out.
     */
    static void drive(int key, long ms) {
        keyDown(key);
        sleep(ms);
        keyUp(key);
        waitState(35, 20000);
    }

    /**
     * Picks an entry of the pause menu, opened with the left soft key from a race state.
     */
    static void pauseChoice(int entry) {
        long end = System.currentTimeMillis() + 20000;
        while (RaceCanvas.state != 28 && RaceCanvas.state < 35) {
            pause(end, "no race to pause");
        }
        if (RaceCanvas.state != 28) {
            press(SOFT_LEFT);
            waitState(28, 3000);
        }
        pick(12, entry);
    }

    // moves down a menu's entries to one and selects it
    static void pick(int menu, int entry) {
        while (RaceCanvas.menuSelection[menu] != entry) {
            press(DOWN);
        }
        press(SELECT);
    }

    // ends a loaded race through the pause menu and its confirm, back to the main menu
    static void endRace() {
        pauseChoice(3);
        waitState(29, 3000);
        pick(13, 1);
        waitState(12, 20000);
    }

    static void press(int key) {
        hold(key, 250);
    }

    static void hold(int key, long ms) {
        keyDown(key);
        sleep(ms);
        keyUp(key);
        sleep(250);
    }

    // through the emulator's event queue, which takes turns with painting
    static void keyDown(int key) {
        MIDletBridge.getMIDletAccess(IMARACE2_5.instance).getDisplayAccess().keyPressed(key);
    }

    static void keyUp(int key) {
        MIDletBridge.getMIDletAccess(IMARACE2_5.instance).getDisplayAccess().keyReleased(key);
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

    // passes all output on and keeps what reports an exception, whoever prints it
    static final class Watch extends PrintStream {
        Watch(final PrintStream stream) {
            super(new FilterOutputStream(stream) {
                public void write(byte[] data, int offset, int length) throws IOException {
                    String text = new String(data, offset, length);
                    if (text.indexOf("Exception") >= 0) {
                        errors.append(text);
                    }
                    out.write(data, offset, length);
                }
            }, true);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
