import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseTest {
    /**
     * The left soft key pauses the race: resume, sound on/off, restart after its confirm ("no"
     * keeps the menu), and quit after its confirm, which saves and ends the game.
     */
    @Test
    public void pauseMenuResumesTogglesSoundRestartsAndQuits() {
        Game.toMainMenu();
        Game.startQuickRace(0);
        Game.pauseChoice(0);
        Game.waitState(35, 3000);
        Game.pauseChoice(2);
        Game.frames(2);
        assertEquals(28, RaceCanvas.state);
        assertEquals(0, RaceCanvas.soundOff);
        Game.pauseChoice(2);
        Game.frames(2);
        assertEquals(1, RaceCanvas.soundOff);
        Game.pauseChoice(1);
        Game.waitState(29, 3000);
        Game.pick(13, 0);
        Game.waitState(28, 3000);
        Game.pauseChoice(1);
        Game.waitState(29, 3000);
        Game.pick(13, 1);
        Game.waitState(26, 3000);
        Game.waitState(35, 20000);
        assertEquals(0, RaceCanvas.player.lap);
        Game.pauseChoice(4);
        Game.waitState(29, 3000);
        Game.pick(13, 1);
        Game.waitState(-1, 5000);
    }
}
