import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sheet of numbered frames (modules). Each frame is a block of palette indices; its image is made
 * in the chosen palette when it is first needed. The file holds a frame count, then per frame its
 * width, height, body part and variant, then the palettes, then the indices of every frame, so a
 * sheet reads exactly its own bytes from a stream.
 */
final class SpriteSheet {
    int frameCount;
    short[] widths;
    short[] heights;
    // a body-part frame (part 0..4) shows only when its variant is the one chosen for that part
    byte[] parts;
    byte[] variants;
    int[][] palettes;
    byte[][] indices;
    int palette;
    Image[] images;
    int[][] pixels;
    /**
     * Keeps each frame's ARGB pixels once made, for Sprite.renderPixels.
     */
    boolean keepPixels;
    int[] partVariants = new int[5];
    /**
     * Without it every body part shows variant 0.
     */
    boolean usePartVariants;

    void load(String path) {
        try {
            DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream(path));
            load(stream);
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    void load(DataInputStream stream) {
        try {
            frameCount = stream.readShort();
            widths = new short[frameCount];
            heights = new short[frameCount];
            parts = new byte[frameCount];
            variants = new byte[frameCount];
            for (int f = 0; f < frameCount; f++) {
                widths[f] = stream.readShort();
                heights[f] = stream.readShort();
                parts[f] = stream.readByte();
                variants[f] = stream.readByte();
            }
            int paletteCount = stream.readByte();
            int colorCount = stream.readByte() & 0xff;
            palettes = new int[paletteCount][colorCount];
            for (int p = 0; p < paletteCount; p++) {
                for (int c = 0; c < colorCount; c++) {
                    palettes[p][c] = stream.readInt();
                }
            }
            indices = new byte[frameCount][];
            for (int f = 0; f < frameCount; f++) {
                indices[f] = new byte[widths[f] * heights[f]];
                stream.readFully(indices[f]);
            }
            images = new Image[frameCount];
            pixels = new int[frameCount][];
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks the palette and makes the images of the first count frames now; the others are made
     * when first drawn.
     */
    void prepare(int palette, int count) {
        if (palette != this.palette) {
            clearImages();
            clearCache();
        }
        this.palette = palette;
        for (int f = 0; f < Math.min(count, frameCount); f++) {
            image(f);
        }
    }

    /**
     * Switches to another palette; frames are made anew in it.
     */
    void applyPalette(int palette) {
        clearImages();
        clearCache();
        this.palette = palette;
    }

    void replaceColor(int from, int to) {
        for (int p = 0; p < palettes.length; p++) {
            for (int c = 0; c < palettes[p].length; c++) {
                if (palettes[p][c] == from) {
                    palettes[p][c] = to;
                }
            }
        }
        clearImages();
        clearCache();
    }

    void clearImages() {
        for (int f = 0; f < frameCount; f++) {
            images[f] = null;
        }
    }

    void clearCache() {
        for (int f = 0; f < frameCount; f++) {
            pixels[f] = null;
        }
    }

    /**
     * Makes again, now, every image that was dropped.
     */
    void refresh() {
        for (int f = 0; f < frameCount; f++) {
            image(f);
        }
    }

    void release() {
        images = null;
        pixels = null;
        indices = null;
        palettes = null;
        frameCount = 0;
    }

    int frameWidth(int frame) {
        return widths[frame];
    }

    int frameHeight(int frame) {
        return heights[frame];
    }

    // the frame's colours in the current palette
    int[] pixels(int frame) {
        int[] argb = pixels[frame];
        if (argb == null) {
            byte[] source = indices[frame];
            int[] colors = palettes[palette];
            argb = new int[source.length];
            for (int k = 0; k < source.length; k++) {
                argb[k] = colors[source[k] & 0xff];
            }
            if (keepPixels) {
                pixels[frame] = argb;
            }
        }
        return argb;
    }

    Image image(int frame) {
        if (images[frame] == null) {
            images[frame] = Image.createRGBImage(pixels(frame), widths[frame], heights[frame], true);
        }
        return images[frame];
    }

    boolean shows(int frame) {
        return parts[frame] < 0 || variants[frame] == (usePartVariants ? partVariants[parts[frame]] : 0);
    }

    /**
     * Draws the frame with its top-left corner at x, y. Flag 1 mirrors it horizontally and flag 2
     * vertically.
     */
    void drawFrame(Graphics g, int frame, int x, int y, int flags) {
        if (!shows(frame)) {
            return;
        }
        // lcdui.game.Sprite transforms: 2 mirror, 1 mirror and rotate 180 (a vertical flip), 3 both
        int transform = (flags & 1) != 0 ? 2 : 0;
        if ((flags & 2) != 0) {
            transform ^= 1;
        }
        g.drawRegion(image(frame), 0, 0, widths[frame], heights[frame], transform, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
