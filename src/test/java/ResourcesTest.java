import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class ResourcesTest {
    @Test
    public void theGeneratorRemakesTheCommittedFiles() throws Exception {
        File remade = new File("target/remade");
        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        Process process = new ProcessBuilder(java, "tools/MakeResources.java", remade.getPath()).inheritIO().start();
        assertEquals(0, process.waitFor());
        File resources = new File("src/main/resources");
        String[] names = resources.list();
        String[] made = remade.list();
        Arrays.sort(names);
        Arrays.sort(made);
        assertArrayEquals(names, made);
        for (String name : names) {
            assertArrayEquals(name, Files.readAllBytes(new File(resources, name).toPath()),
                    Files.readAllBytes(new File(remade, name).toPath()));
        }
    }

    /**
     * Every track loads, and each of its segments is drawn, with no exception reported.
     */
    @Test
    public void everyTrackLoadsAndDrawsAWholeLap() {
        Game.toMainMenu();
        for (int track = 0; track < 13; track++) {
            Game.startQuickRace(track);
            Sprite player = RaceCanvas.player;
            for (int segment = 0; segment < RaceCanvas.trackParams[18]; segment += 3) {
                player.placeOnTrack(1, segment, 0, player.laneX);
                Game.frames(1);
            }
            Game.endRace();
        }
        assertEquals("", Game.errors.toString());
    }
}
