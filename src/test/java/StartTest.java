import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    /**
     * Splash, the sound prompt (yes turns sound on), the blinking title and the menu loading with
     * its tip lead to the main menu.
     */
    @Test
    public void startGoesFromTheSplashToTheMainMenu() {
        Game.deleteStore();
        Game.start();
        Game.waitState(2, 5000);
        Game.waitState(10, 20000);
        assertEquals(1, RaceCanvas.soundOff);
        Game.press(Game.UP);
        Game.press(Game.SELECT);
        Game.waitState(11, 5000);
        assertEquals(0, RaceCanvas.soundOff);
        Game.press(Game.RIGHT);
        Game.waitState(8, 5000);
        assertTrue(RaceCanvas.tipIndex >= 0 && RaceCanvas.tipIndex < 5);
        Game.frames(3);
        assertTrue(RaceCanvas.loadStep > 1);
        Game.waitState(12, 20000);
        assertTrue(RaceCanvas.mainMenuSprite != null && RaceCanvas.garageCars[2] != null);
    }
}
