import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExitTest {
    /**
     * "No" at the exit prompt goes back to the menu; "yes" ends the run loop and the MIDlet.
     */
    @Test
    public void exitConfirmEndsTheGame() {
        Game.toMainMenu();
        Game.press(Game.LEFT);
        Game.press(Game.SELECT);
        Game.waitState(13, 3000);
        Game.press(Game.SELECT);
        Game.waitState(12, 3000);
        Game.press(Game.SELECT);
        Game.waitState(13, 3000);
        Game.press(Game.DOWN);
        Game.press(Game.SELECT);
        Game.waitState(-1, 3000);
        int frames = RaceCanvas.frameCount;
        Game.sleep(500);
        assertEquals(frames, RaceCanvas.frameCount);
    }
}
