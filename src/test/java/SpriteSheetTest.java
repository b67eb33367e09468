/*
 * Loads sprite sheets from classpath resources with no emulator running and checks their rules:
 * several sheets read one after another from a single stream, body-part frames filtered by
 * variant, and palettes and replaced colours carried into the frame pixels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

/**
 * The sheet rules the screens rest on; these need no emulator.
 */
public class SpriteSheetTest {
    @Test
    public void threeSheetsReadBackToBackFromTheGaragePack() throws Exception {
        // The first byte is the entry count. Each entry's header is skipped byte by byte until a
        // byte without the 0x80 bit. Three sheets of 42 frames follow, and the stream must end
        // right after them.
        DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/6.pak"));
        int entries = stream.readByte();
        for (int entry = 0; entry < entries; entry++) {
            while ((stream.readUnsignedByte() & 0x80) != 0) {}
        }
        for (int car = 0; car < 3; car++) {
            SpriteSheet sheet = new SpriteSheet();
            sheet.load(stream);
            assertEquals(42, sheet.frameCount);
        }
        assertEquals(-1, stream.read());
    }

    @Test
    public void bodyPartFramesShowOnlyTheChosenVariant() {
        SpriteSheet sheet = new SpriteSheet();
        sheet.load("/rac0");
        // By default, exactly one frame of part 2 is shown, and it is variant 0.
        int shown = 0;
        for (int frame = 0; frame < sheet.frameCount; frame++) {
            if (sheet.parts[frame] == 2 && sheet.shows(frame)) {
                assertEquals(0, sheet.variants[frame]);
                shown++;
            }
        }
        assertEquals(1, shown);
        // Once part 2's variant is set to 3 and variants are in use, a part 2 frame shows only if
        // it is variant 3; frames with a negative part always show.
        sheet.partVariants[2] = 3;
        sheet.usePartVariants = true;
        for (int frame = 0; frame < sheet.frameCount; frame++) {
            if (sheet.parts[frame] == 2) {
                assertEquals(sheet.variants[frame] == 3, sheet.shows(frame));
            }
            if (sheet.parts[frame] < 0) {
                assertTrue(sheet.shows(frame));
            }
        }
    }

    @Test
    public void palettesAndReplacedColoursReachTheFramePixels() {
        SpriteSheet car = new SpriteSheet();
        car.load("/rac0");
        // keepPixels is set before prepare so that pixels() can return the frame's pixels. After
        // palette 1 is applied, the first pixel is palette 1's colour for that pixel's index byte,
        // read as unsigned.
        car.keepPixels = true;
        car.prepare(0, 0);
        int first = car.pixels(0)[0];
        car.applyPalette(1);
        assertTrue(first != car.pixels(0)[0]);
        assertEquals(car.palettes[1][car.indices[0][0] & 0xff], car.pixels(0)[0]);
        SpriteSheet sparks = new SpriteSheet();
        sparks.load("/cs");
        // After the replacement, no pixel of any frame keeps the old colour, and at least one
        // pixel has the new one.
        sparks.replaceColor(0xff3399ff, 0x12345678);
        boolean replaced = false;
        for (int frame = 0; frame < sparks.frameCount; frame++) {
            for (int pixel : sparks.pixels(frame)) {
                assertTrue(pixel != 0xff3399ff);
                replaced |= pixel == 0x12345678;
            }
        }
        assertTrue(replaced);
    }
}
