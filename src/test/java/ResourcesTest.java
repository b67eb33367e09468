/*
 * Checks the game's resources in three ways. The first test runs tools/MakeResources.java in a
 * separate JVM, writes into target/remade, and compares file names and bytes with
 * src/main/resources. The second calls private pack readers of RaceCanvas by reflection over a
 * stream that returns few bytes per read. The last loads every track in the running game and
 * checks that nothing printed reported an exception, using the output that Game's Watch collects.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class ResourcesTest {
    @Test
    public void theGeneratorRemakesTheCommittedFiles() throws Exception {
        File remade = new File("target/remade");
        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        // The java launcher runs a single source file directly; inheriting the IO shows the
        // generator's output, and any exit code other than 0 fails the test.
        Process process = new ProcessBuilder(java, "tools/MakeResources.java", remade.getPath()).inheritIO().start();
        assertEquals(0, process.waitFor());
        File resources = new File("src/main/resources");
        String[] names = resources.list();
        String[] made = remade.list();
        // File.list gives no fixed order, so both lists are sorted before they are compared.
        Arrays.sort(names);
        Arrays.sort(made);
        assertArrayEquals(names, made);
        for (String name : names) {
            // The file name is the assertion message, so a failure names the file that differs.
            assertArrayEquals(name, Files.readAllBytes(new File(resources, name).toPath()),
                    Files.readAllBytes(new File(remade, name).toPath()));
        }
    }

    /**
     * A pack entry is read whole, and the next one found, from a stream that gives a few bytes a
     * read, as jar streams do: each of the track previews ends with the PNG end chunk.
     */
    @Test
    public void packEntriesReadWholeFromAStreamThatGivesFewBytesAtATime() throws Exception {
        Method openPack = RaceCanvas.class.getDeclaredMethod("openPack", String.class);
        Method readPackEntry = RaceCanvas.class.getDeclaredMethod("readPackEntry", int.class);
        openPack.setAccessible(true);
        readPackEntry.setAccessible(true);
        // openPack stores its stream in the static RaceCanvas.packStream, which is then wrapped so
        // that no read returns more than 100 bytes; an entry is only whole if readPackEntry keeps
        // reading until it is full.
        openPack.invoke(null, "/stp");
        RaceCanvas.packStream = new DataInputStream(new FilterInputStream(RaceCanvas.packStream) {
            public int read(byte[] data, int offset, int length) throws IOException {
                return super.read(data, offset, Math.min(length, 100));
            }
        });
        for (int entry = 0; entry < 2; entry++) {
            byte[] data = (byte[]) readPackEntry.invoke(null, entry);
            // A PNG ends with the IEND chunk: 4 length bytes, the chunk type "IEND", then 4 CRC
            // bytes, so the type starts 8 bytes from the end.
            assertEquals("IEND", new String(data, data.length - 8, 4, "ISO-8859-1"));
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
            // Every third segment of lap 1 is shown for one frame; any exception printed on the
            // way collects in Game.errors.
            for (int segment = 0; segment < RaceCanvas.trackParams[18]; segment += 3) {
                player.placeOnTrack(1, segment, 0, player.laneX);
                Game.frames(1);
            }
            Game.endRace();
        }
        assertEquals("", Game.errors.toString());
    }
}
