import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.imageio.ImageIO;

/**
 * Writes every resource file of the game into src/main/resources, or the folder given. Run from
 * the repo root: java tools/MakeResources.java
 * All art is a blank stand-in: each image, sheet frame and glyph is one flat colour, at the size
 * the game's layout uses. The output is the same on every run.
 */
public class MakeResources {
    // the output folder; a test passes another one to compare
    static String OUT = "src/main/resources/";

    // a byte buffer written big-endian, as DataInputStream reads it
    static final class Out extends DataOutputStream {
        Out() {
            super(new ByteArrayOutputStream());
        }

        byte[] bytes() {
            return ((ByteArrayOutputStream) out).toByteArray();
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length > 0) {
            OUT = args[0] + "/";
        }
        new File(OUT).mkdirs();
        writeSheets();
        writeAnims();
        writeSinTable();
        writeTexts();
        writeStory();
        writeImages();
        writeTracks();
        for (int id = 0; id < 10; id++) {
            write("sfx" + id, midi(id));
        }
    }

    static void write(String name, byte[] data) throws IOException {
        FileOutputStream file = new FileOutputStream(OUT + name);
        file.write(data);
        file.close();
    }

    // ---- colours ----

    // amount 0..256 of b over a
    static int mix(int a, int b, int amount) {
        int result = 0;
        for (int shift = 0; shift < 24; shift += 8) {
            int ca = a >> shift & 0xff;
            int cb = b >> shift & 0xff;
            result |= (ca + ((cb - ca) * amount >> 8)) << shift;
        }
        return result;
    }

    // one of ten shades from dark to light, so digit boxes can be told apart
    static int digitColor(int base, int digit) {
        return mix(base, 0xffffff, 20 * digit);
    }

    // ---- sprite sheets ----

    /**
     * frames[k] = {width, height, part, variant, palette index}; palettes[p] = ARGB colours, index
     * 0 transparent and never used by a frame.
     */
    static byte[] sheet(int[][] frames, int[][] palettes) throws IOException {
        Out o = new Out();
        o.writeShort(frames.length);
        for (int[] f : frames) {
            o.writeShort(f[0]);
            o.writeShort(f[1]);
            o.writeByte(f[2]);
            o.writeByte(f[3]);
        }
        o.writeByte(palettes.length);
        o.writeByte(palettes[0].length);
        for (int[] palette : palettes) {
            for (int color : palette) {
                o.writeInt(color);
            }
        }
        for (int[] f : frames) {
            for (int k = 0; k < f[0] * f[1]; k++) {
                o.writeByte(f[4]);
            }
        }
        return o.bytes();
    }

    // rows {width, height, rgb}: one palette, frame k in colour k + 1
    static byte[] flatSheet(int[][] rows) throws IOException {
        int[][] frames = new int[rows.length][];
        int[] palette = new int[rows.length + 1];
        for (int k = 0; k < rows.length; k++) {
            frames[k] = new int[] {rows[k][0], rows[k][1], -1, 0, k + 1};
            palette[k + 1] = 0xff000000 | rows[k][2];
        }
        return sheet(frames, new int[][] {palette});
    }

    // font: frame = ASCII code - 32; letters, digits, signs and space in four colours
    static int[][] font(int width, int height, int letters) {
        int[][] rows = new int[95][];
        for (int k = 0; k < 95; k++) {
            char c = (char) (k + 32);
            int color = Character.isLetter(c) ? letters : Character.isDigit(c) ? 0xffe080 : 0xa0c0ff;
            rows[k] = new int[] {width, height, color};
        }
        rows[0] = new int[] {width * 2 / 3, height, 0x303030};
        return rows;
    }

    // garage paints, as the game's paint choices; race cars start from a colour of their own
    static final int[] PAINTS = {0xa6abaf, 0xff0000, 0xd7e171, 0x099fd1, 0x07cd5a};
    static final int[] RACE_PAINTS = {0xd02020, 0xe0c020, 0x2050e0, 0xe07020, 0x20b040};
    static final int[] PART_COLORS = {0x202020, 0x4040c0, 0x808080, 0x101010, 0xc0c0c0};

    // race car: 0-6 bodies per pose (3 straight, 0 hard left, 6 hard right), 7 + 4p + v part p variant v
    static final int[][] CAR = new int[27][];
    // part boxes {width, height, x, y} relative to the body's bottom centre
    static final int[][] CAR_PARTS = {{36, 4, -18, -28}, {16, 6, -8, -20}, {44, 3, -22, -9}, {10, 6, -22, -6}, {6, 3, 10, -4}};
    // garage car: 0 car, 1 + 4p + l overlays, 21 stats panel, 22 + 4p + l panel marks
    static final int[][] GARAGE = new int[42][];

    // five paints; the player's car is drawn in palette 0, so that one stands out from the grey road
    static byte[] carSheet(int car, int shade) throws IOException {
        int[][] palettes = new int[5][22];
        for (int p = 0; p < 5; p++) {
            palettes[p][1] = 0xff000000 | mix(RACE_PAINTS[(car + p) % 5], shade, 64);
            for (int part = 0; part < 5; part++) {
                for (int v = 0; v < 4; v++) {
                    palettes[p][2 + 4 * part + v] = 0xff000000 | mix(PART_COLORS[part], 0xffff00, 40 * v);
                }
            }
        }
        return sheet(CAR, palettes);
    }

    // garage car sheet: palette = the car's paint choice
    static byte[] garageSheet(int car) throws IOException {
        int[][] palettes = new int[5][43];
        for (int p = 0; p < 5; p++) {
            palettes[p][1] = 0xff000000 | PAINTS[p];
            for (int k = 1; k < 42; k++) {
                palettes[p][k + 1] = 0xff000000 | mix(0x203040 + car * 0x300000, 0xffffff, k * 5);
            }
        }
        return sheet(GARAGE, palettes);
    }

    // menu sheet /um frames
    static final int UM_BG = 30;         // 30-32 background strips 240x32: shop, car select, track select
    static final int UM_ENTRY = 33;      // shop entry
    static final int UM_HILITE = 34;     // shop entry highlighted
    static final int UM_TITLE = 35;      // 35-37 car titles
    static final int UM_MAP = 38;        // track map
    static final int UM_PANEL = 39;      // tuning stats panel
    static final int UM_MARK = 40;       // 40 owned, 41 installed, 42 locked level
    static final int UM_CURSOR = 43;     // level cursor
    static final int UM_BAR = 44;        // car select bottom bar
    static final int UM_MISC = 45;       // 45-56 small spares
    static final int[][] UM = new int[57][];
    static final int[] PART_ICONS = {0xc04040, 0xc08040, 0xc0c040, 0x80c040, 0x40c080, 0x40c0c0, 0x4080c0, 0x8040c0, 0xc040c0};

    // dimmed part icons sit at 19-24 and 27-29, around the map markers 25 and 26
    static int dimIcon(int part) {
        return part < 6 ? 19 + part : 21 + part;
    }

    static final int[][] UI = new int[95][];
    static final int[][] HINTS = new int[17][];
    static final int[][] MM = new int[7][];
    static final int[][] DL = {{220, 10, 0x303030}, {220, 10, 0x30c030}};
    static final int[][] XFC = {{16, 16, 0xffffff}, {12, 12, 0xffff80}, {8, 8, 0xffc040}, {24, 8, 0xc0c0c0}};
    static final int[][] CW = {{8, 8, 0x806040}, {10, 6, 0x604020}, {6, 10, 0xa08060}, {12, 4, 0x403020}};
    static final int[][] BN = new int[6][];
    static final int[][] TT = {{48, 30, 0x8080ff}, {48, 30, 0xffa040}};
    static final int[][] CS = {{4, 4, 0x3399ff}, {6, 2, 0xffffff}, {2, 6, 0xffe060}};

    static void writeSheets() throws IOException {
        for (int pose = 0; pose < 7; pose++) {
            CAR[pose] = new int[] {48, 28, -1, 0, 1};
        }
        for (int part = 0; part < 5; part++) {
            for (int v = 0; v < 4; v++) {
                CAR[7 + 4 * part + v] = new int[] {CAR_PARTS[part][0], CAR_PARTS[part][1], part, v, 2 + 4 * part + v};
            }
        }
        GARAGE[0] = new int[] {120, 60, -1, 0, 1};
        for (int k = 1; k < 42; k++) {
            int[] size = k < 21 ? new int[] {18, 10} : k == 21 ? new int[] {60, 12} : new int[] {10, 10};
            GARAGE[k] = new int[] {size[0], size[1], -1, 0, k + 1};
        }
        for (int k = 0; k < 57; k++) {
            UM[k] = new int[] {8, 8, mix(0x2040a0, 0xffffff, k * 2)};
        }
        for (int d = 0; d < 10; d++) {
            UM[d] = new int[] {7, 10, digitColor(0x2060c0, d)};
        }
        for (int p = 0; p < 9; p++) {
            UM[10 + p] = new int[] {40, 20, PART_ICONS[p]};
            UM[dimIcon(p)] = new int[] {40, 20, mix(PART_ICONS[p], 0x000000, 160)};
        }
        UM[25] = new int[] {6, 6, 0xffff00};
        UM[26] = new int[] {6, 6, 0xff4000};
        UM[UM_BG] = new int[] {240, 32, 0x102050};
        UM[UM_BG + 1] = new int[] {240, 32, 0x103040};
        UM[UM_BG + 2] = new int[] {240, 32, 0x203010};
        UM[UM_ENTRY] = new int[] {180, 36, 0x3050a0};
        UM[UM_HILITE] = new int[] {180, 36, 0x60a0ff};
        UM[UM_TITLE] = new int[] {200, 16, 0xa0a0ff};
        UM[UM_TITLE + 1] = new int[] {200, 16, 0xa0ffa0};
        UM[UM_TITLE + 2] = new int[] {200, 16, 0xffa0a0};
        UM[UM_MAP] = new int[] {200, 120, 0x406030};
        UM[UM_PANEL] = new int[] {88, 68, 0x202840};
        UM[UM_MARK] = new int[] {10, 10, 0x4080ff};
        UM[UM_MARK + 1] = new int[] {10, 10, 0x40ff40};
        UM[UM_MARK + 2] = new int[] {10, 10, 0x404040};
        UM[UM_CURSOR] = new int[] {6, 6, 0xffffff};
        UM[UM_BAR] = new int[] {240, 84, 0x182838};
        write("um", flatSheet(UM));

        // HUD: 0-3 countdown, 14 win, 23 lose, 46-53 position and lap digits, 64 icon,
        // 67-70 nitro fills, 71-80 speed digits, 84-93 cash digits, 94 label; the rest small spares
        for (int k = 0; k < 95; k++) {
            UI[k] = new int[] {8, 8, mix(0x803020, 0xffffff, k * 2)};
        }
        UI[0] = new int[] {40, 40, 0xff2020};
        UI[1] = new int[] {40, 40, 0xff8020};
        UI[2] = new int[] {40, 40, 0xffff20};
        UI[3] = new int[] {60, 40, 0x20ff20};
        UI[14] = new int[] {120, 40, 0x40c040};
        UI[23] = new int[] {120, 40, 0xc04040};
        for (int d = 0; d < 10; d++) {
            if (d < 8) {
                UI[46 + d] = new int[] {10, 25, digitColor(0xa04000, d)};
            }
            UI[71 + d] = new int[] {7, 10, digitColor(0x806000, d)};
            UI[84 + d] = new int[] {11, 14, digitColor(0x008040, d)};
        }
        UI[64] = new int[] {30, 17, 0xe0c000};
        UI[67] = new int[] {118, 10, 0xff8000};
        UI[68] = new int[] {118, 10, 0xffff00};
        UI[69] = new int[] {118, 10, 0x00c0ff};
        UI[70] = new int[] {118, 10, 0x303030};
        UI[94] = new int[] {8, 20, 0xe0e0e0};
        write("ui", flatSheet(UI));

        // hints: 0 help next, 2-4 soft keys, 5 and 7 tuning arrows, 9-12 and 13-16 cursor arrows
        for (int k = 0; k < 17; k++) {
            HINTS[k] = new int[] {8, 8, mix(0x00c0c0, 0xffffff, (k % 4) * 48)};
        }
        HINTS[0] = new int[] {16, 12, 0x00ffff};
        HINTS[2] = new int[] {16, 12, 0x40ff40};
        HINTS[3] = new int[] {16, 12, 0xff4040};
        HINTS[4] = new int[] {16, 12, 0x40ff40};
        HINTS[5] = new int[] {8, 12, 0xffff00};
        HINTS[7] = new int[] {8, 12, 0xffff00};
        write("ht", flatSheet(HINTS));

        // main menu: 0-5 entries, 6 highlight
        for (int k = 0; k < 6; k++) {
            MM[k] = new int[] {140, 20, mix(0xc06000, 0xffffff, k * 24)};
        }
        MM[6] = new int[] {150, 26, 0xffffff};
        write("mm", flatSheet(MM));

        for (int k = 0; k < 6; k++) {
            BN[k] = new int[] {20, 20, new int[] {0xff0000, 0x00ff00, 0x0000ff, 0xffff00, 0xff00ff, 0x00ffff}[k]};
        }
        write("bn", flatSheet(BN));
        write("tt", flatSheet(TT));
        // the game replaces spark colour 0xff3399ff with its track colour
        write("cs", flatSheet(CS));
        write("xfc", flatSheet(XFC));
        write("cw", flatSheet(CW));
        write("dl", flatSheet(DL));
        write("ct", flatSheet(font(6, 8, 0xe0e0e0)));
        write("cfp", flatSheet(font(11, 12, 0xc0ffc0)));
        write("ac", flatSheet(new int[][] {{100, 50, 0x505050}, {100, 50, 0x606060}, {100, 50, 0x707070}}));
        write("cd0", flatSheet(new int[][] {{16, 16, 0xffffff}}));
        for (int car = 0; car < 4; car++) {
            write("rac" + car, carSheet(car, 0x000000));
        }
        for (int car = 0; car < 3; car++) {
            write("grac" + car, carSheet(car, 0xffffff));
        }
        write("6.pak", pack(new byte[][] {garageSheet(0), garageSheet(1), garageSheet(2)}));
    }

    // pack: entry count byte, each size as 7-bit groups low first (0x80 = more), then the entries
    static byte[] pack(byte[][] entries) throws IOException {
        Out o = new Out();
        o.writeByte(entries.length);
        for (byte[] entry : entries) {
            int size = entry.length;
            while (size >= 0x80) {
                o.writeByte(size & 0x7f | 0x80);
                size >>= 7;
            }
            o.writeByte(size);
        }
        for (byte[] entry : entries) {
            o.write(entry);
        }
        return o.bytes();
    }

    // ---- animations (/anim.bin) ----

    // a module of sheet frame k: centred on the position, or centred with its bottom on it
    static int[] centred(int[][] sheet, int k) {
        return new int[] {k, -sheet[k][0] / 2, -sheet[k][1] / 2, 0};
    }

    static int[] standing(int[][] sheet, int k) {
        return new int[] {k, -sheet[k][0] / 2, -sheet[k][1], 0};
    }

    static int[] at(int k, int x, int y) {
        return new int[] {k, x, y, 0};
    }

    // full-screen background of 10 strips, then extra modules on top
    static int[][] background(int strip, int[]... extra) {
        int[][] modules = new int[10 + extra.length][];
        for (int k = 0; k < 10; k++) {
            modules[k] = at(strip, 0, 32 * k);
        }
        System.arraycopy(extra, 0, modules, 10, extra.length);
        return modules;
    }

    /**
     * One record: frames[f] = modules {sheet frame, dx, dy, flags}; sequences[s] = {frame, delay,
     * frame, delay, ...}. Each frame's rect is the box around its modules.
     */
    static void anim(Out o, int id, int[][] sheet, int[][][] frames, int[][] sequences) throws IOException {
        o.writeByte(id);
        o.writeShort(frames.length);
        for (int[][] modules : frames) {
            int left = 9999;
            int top = 9999;
            int right = -9999;
            int bottom = -9999;
            for (int[] m : modules) {
                left = Math.min(left, m[1]);
                top = Math.min(top, m[2]);
                right = Math.max(right, m[1] + sheet[m[0]][0]);
                bottom = Math.max(bottom, m[2] + sheet[m[0]][1]);
            }
            o.writeShort(left);
            o.writeShort(top);
            o.writeShort(right - left);
            o.writeShort(bottom - top);
        }
        o.writeByte(frames.length);
        for (int[][] modules : frames) {
            o.writeByte(modules.length);
        }
        for (int[][] modules : frames) {
            for (int[] m : modules) {
                for (int v : m) {
                    o.writeShort(v);
                }
            }
        }
        o.writeByte(sequences.length);
        for (int[] steps : sequences) {
            o.writeByte(steps.length / 2);
        }
        for (int[] steps : sequences) {
            for (int k = 0; k < steps.length; k += 2) {
                o.writeByte(steps[k]);
            }
        }
        for (int[] steps : sequences) {
            for (int k = 1; k < steps.length; k += 2) {
                o.writeByte(steps[k]);
            }
        }
        // step offsets dx, dy: none
        for (int[] steps : sequences) {
            o.write(new byte[steps.length]);
        }
    }

    // every frame one centred module of the same sheet frame
    static int[][][] eachCentred(int[][] sheet) {
        int[][][] frames = new int[sheet.length][][];
        for (int k = 0; k < sheet.length; k++) {
            frames[k] = new int[][] {centred(sheet, k)};
        }
        return frames;
    }

    // count sequences, sequence s steps through two frames from s
    static int[][] simpleSequences(int count, int frames) {
        int[][] sequences = new int[count][];
        for (int s = 0; s < count; s++) {
            sequences[s] = new int[] {s % frames, 2, (s + 1) % frames, 2};
        }
        return sequences;
    }

    static void writeAnims() throws IOException {
        Out o = new Out();
        // 0 loading bar, drawn at 10,240
        anim(o, 0, DL, new int[][][] {{at(0, 0, 0)}, {at(1, 0, 0)}}, new int[][] {{0, 1}});

        // 1 3 5 7 cars: body standing on the position, the 20 body-part boxes on it
        int[][][] car = new int[7][][];
        for (int pose = 0; pose < 7; pose++) {
            car[pose] = new int[21][];
            car[pose][0] = standing(CAR, pose);
            int shift = (pose - 3) * 2;
            for (int part = 0; part < 5; part++) {
                for (int v = 0; v < 4; v++) {
                    car[pose][1 + 4 * part + v] = at(7 + 4 * part + v, CAR_PARTS[part][2] + shift, CAR_PARTS[part][3]);
                }
            }
        }
        int[][] spin = {{0, 1, 1, 1, 2, 1, 3, 1, 4, 1, 5, 1, 6, 1}};
        for (int id = 1; id <= 7; id += 2) {
            anim(o, id, CAR, car, spin);
        }

        // 13 track decor
        anim(o, 13, CW, eachCentred(CW), simpleSequences(11, CW.length));

        // 14 menu
        int[][][] menu = new int[57][][];
        for (int k = 0; k < 57; k++) {
            menu[k] = new int[][] {at(UM_MISC + k % 12, 0, 0)};
        }
        for (int p = 0; p < 9; p++) {
            menu[p] = new int[][] {at(10 + p, 0, 0)};
            menu[9 + p] = new int[][] {at(dimIcon(p), 0, 0)};
        }
        for (int k = 0; k < 3; k++) {
            menu[18 + k] = new int[][] {at(UM_HILITE, 30, 100 + 50 * k)};
            menu[23 + k] = new int[][] {at(UM_TITLE + k, 20, 40)};
        }
        menu[21] = background(UM_BG, at(UM_ENTRY, 30, 100), at(UM_ENTRY, 30, 150), at(UM_ENTRY, 30, 200));
        menu[22] = background(UM_BG + 1);
        menu[26] = background(UM_BG + 2, at(UM_MAP, 20, 80));
        menu[38] = new int[][] {at(UM_MARK, 0, 0)};
        menu[39] = new int[][] {at(UM_MARK + 1, 0, 0)};
        menu[53] = new int[][] {at(UM_MARK + 2, 0, 0)};
        menu[40] = new int[][] {at(UM_PANEL, 148, 26)};
        menu[55] = new int[][] {at(UM_BAR, 0, 0)};
        menu[56] = new int[][] {at(UM_CURSOR, -8, 2)};
        anim(o, 14, UM, menu, new int[][] {{0, 1}});

        // 16 main menu: frame i has entry i highlighted
        int[][][] mainMenu = new int[6][][];
        for (int i = 0; i < 6; i++) {
            mainMenu[i] = new int[7][];
            mainMenu[i][0] = at(6, 45, 107 + 30 * i);
            for (int e = 0; e < 6; e++) {
                mainMenu[i][1 + e] = at(e, 50, 110 + 30 * e);
            }
        }
        anim(o, 16, MM, mainMenu, new int[][] {{0, 1}});

        // 18 HUD
        int[][][] hud = new int[78][][];
        for (int k = 0; k < 66; k++) {
            hud[k] = new int[][] {centred(UI, k)};
        }
        hud[64] = new int[][] {at(64, 4, 16)};
        for (int d = 0; d < 8; d++) {
            // speed digits 0-7 below the road view; 8 and 9 share frames 74 and 75 with the nitro bar
            hud[66 + d] = new int[][] {at(71 + d, 0, 127)};
        }
        for (int k = 0; k < 4; k++) {
            hud[74 + k] = new int[][] {at(67 + k, 0, 0)};
        }
        anim(o, 18, UI, hud, new int[][] {{0, 6, 1, 6, 2, 6, 3, 4}});

        // 19 traffic, 20 sparks, 21 effects, 22 hints, 23 bonus
        anim(o, 19, TT, new int[][][] {{standing(TT, 0)}, {standing(TT, 1)}}, new int[][] {{0, 2, 1, 2}});
        anim(o, 20, CS, eachCentred(CS), new int[][] {{0, 1, 1, 1, 2, 1}});
        anim(o, 21, XFC, eachCentred(XFC), simpleSequences(17, XFC.length));
        anim(o, 22, HINTS, eachCentred(HINTS), new int[][] {{13, 2, 14, 2, 15, 2, 16, 2}, {9, 2, 10, 2, 11, 2, 12, 2}});
        int[][][] bonus = new int[6][][];
        for (int k = 0; k < 6; k++) {
            bonus[k] = new int[][] {standing(BN, k)};
        }
        anim(o, 23, BN, bonus, new int[][] {{0, 2, 1, 2, 2, 2, 3, 2, 4, 2, 5, 2}});

        // 24-26 garage cars: 0 car and 1-20 overlays around the draw point, 21-41 a panel and its marks
        int[][][] garage = new int[42][][];
        garage[0] = new int[][] {centred(GARAGE, 0)};
        for (int k = 1; k < 21; k++) {
            int part = (k - 1) / 4;
            garage[k] = new int[][] {at(k, -53 + 22 * part, -5)};
        }
        garage[21] = new int[][] {at(21, 0, 0)};
        for (int k = 22; k < 42; k++) {
            garage[k] = new int[][] {at(k, 1 + 12 * ((k - 22) / 4), 1)};
        }
        for (int id = 24; id <= 26; id++) {
            anim(o, id, GARAGE, garage, new int[][] {{0, 1}});
        }
        o.writeByte(255);
        write("anim.bin", o.bytes());
    }

    // The game reads /1_conv as a cosine table: index a gives cos a and index 512 - a gives sin a,
    // in 2048ths of a turn, 4096 = 1.0. A flat straight road projects forward only this way.
    static void writeSinTable() throws IOException {
        Out o = new Out();
        for (int k = 0; k < 2048; k++) {
            long v = Math.round(StrictMath.cos(2 * Math.PI * k / 2048) * 4096);
            o.writeShort((int) Math.min(32767, v));
        }
        write("1_conv", o.bytes());
    }

    // ---- texts ----

    static final String[] TEXTS = {
        "Press a key", "Sound on?", "Yes", "No",
        "Options", "", "Sound: on", "Sound: off", "Reset game",
        "New career", "Continue",
        "Help",
        "Up, 2 or 5: accelerate", "Down or 8: brake", "Left/right, 4/6: steer", "0: nitro boost",
        "5 or select: choose", "Left soft key: OK, pause", "Right soft key: back", "5: next page",
        "Finish in the top three", "to win prize money.", "Bonuses lie on the road:", "drive over them.",
        "A crash costs half", "of your race cash.", "Spend cash in the shop.", "5: next page",
        "Career: 16 races.", "5: first page",
        "About",
        "A road racing game", "for MIDP 2.0 phones.", "", "Race a career,", "tune your car", "and buy new ones.", "",
        "Right soft key: back",
        "", "", "", "", "", "",
        "Resume", "Restart", "Sound: on", "Sound: off", "End race", "Quit game",
        "", "", "", "",
        "Engine", "Gearbox", "Tyres", "Brakes", "Spoiler", "Hood", "Skirts", "Wheels", "Exhaust",
        "Stock", "Sport", "Race", "Pro",
        "Standard", "Style 1", "Style 2", "Style 3",
        // 77 is drawn centred on 120 with the price over its right half, so spaces keep it left
        "Buy", "Not enough", "money", "Buy part?", "Buy car?", "Price:              ",
        "", "", "",
        "Harbour Loop", "Pine Pass", "Desert Run", "City Lights", "Canyon Road", "Lake Shore", "Snow Ridge",
        "Old Town", "Coast Drive", "Forest Hill", "River Bend", "Night Ring", "Summit",
        "Press 0 to fire", "your nitro for a", "burst of speed.",
        "Bonuses lie on the", "road. Drive over", "them to collect.",
        "A crash costs half", "of the cash you won", "in this race.",
        "Finish in the top", "three to win", "prize money.",
        "Buy parts in the", "shop to make your", "car faster.",
        "Watch for closed", "lanes and steer", "around them.",
    };

    // font frame numbers: ASCII code - 32
    static void glyphs(Out o, String text) throws IOException {
        for (int k = 0; k < text.length(); k++) {
            o.writeShort(text.charAt(k) - 32);
        }
    }

    // short count, a length byte each, then each text's frame numbers
    static byte[] textFile(String[] texts) throws IOException {
        Out o = new Out();
        o.writeShort(texts.length);
        for (String text : texts) {
            o.writeByte(text.length());
        }
        for (String text : texts) {
            glyphs(o, text);
        }
        return o.bytes();
    }

    static void writeTexts() throws IOException {
        write("cti", textFile(TEXTS));
    }

    // ---- career story ----

    // {portrait or -1, text}; a null text marks the start of the next career race
    static final String[][] STORY = {
        {"-1", "A new season starts in town."}, {"0", "I am Max. Win and you go far."}, {"-1", null},
        {"1", "New one? Try to keep up."}, {"-1", null},
        {"0", "Good start. Now the pass."}, {"-1", null},
        {"-1", "The desert road is long and hot."}, {"2", "Mind the sand, rookie."}, {"-1", null},
        {"0", "Time to tune your car."}, {"-1", null},
        {"3", "City racing is my game."}, {"-1", "Lights, walls and tight turns."}, {"-1", null},
        {"1", "You again? Not this time."}, {"-1", null},
        {"-1", "Half of the season is done."}, {"0", "Keep your nitro for the end."}, {"-1", null},
        {"2", "The lake road is mine."}, {"-1", null},
        {"-1", "Snow on the ridge today."}, {"0", "Slow in the turns."}, {"-1", null},
        {"3", "Old Town has closed lanes."}, {"-1", null},
        {"1", "Last chance to beat me."}, {"-1", "The coast road waits."}, {"-1", null},
        {"0", "Only four races left."}, {"-1", null},
        {"2", "River Bend. No mistakes."}, {"-1", null},
        {"-1", "The night race is next."}, {"3", "See you at the finish."}, {"-1", null},
        {"0", "The summit. Win it all."}, {"1", "We all race for the cup."}, {"-1", "Final race."}, {"-1", null},
    };

    // pads with spaces so no word is split at the end of a row of the given width
    static String wrap(String text, int width) {
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            int column = line.length() % width;
            if (column > 0 && column + 1 + word.length() > width) {
                while (line.length() % width != 0) {
                    line.append(' ');
                }
            } else if (line.length() > 0) {
                line.append(' ');
            }
            line.append(word);
        }
        if (line.length() > 36) {
            throw new IllegalStateException("story line too long: " + text);
        }
        return line.toString();
    }

    static void writeStory() throws IOException {
        // /cf: a version byte and the story glyph size (kept by the game, not read further)
        write("cf", new byte[] {1, 11, 12, 13});
        int lines = 0;
        for (String[] entry : STORY) {
            lines += entry[1] != null ? 1 : 0;
        }
        String[] text = new String[lines];
        Out script = new Out();
        script.writeShort(STORY.length);
        int line = 0;
        for (String[] entry : STORY) {
            int portrait = Integer.parseInt(entry[0]);
            if (entry[1] != null) {
                // text runs 18 glyphs a row alone, 9 beside a portrait
                text[line] = wrap(entry[1], portrait < 0 ? 18 : 9);
                script.writeShort(line++);
            } else {
                script.writeShort(-1);
            }
            script.writeByte(portrait);
            script.writeByte(entry[1] == null ? 200 : 0);
        }
        write("cfi", textFile(text));
        write("ss", script.bytes());
    }

    // ---- images ----

    static byte[] png(int width, int height, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int[] row = new int[width];
        java.util.Arrays.fill(row, rgb);
        for (int y = 0; y < height; y++) {
            image.setRGB(0, y, width, 1, row, 0, width);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // per track: sky, ground
    static final int[][] THEMES = {
        {0x6090d0, 0x508040}, {0x80a8e0, 0x306830}, {0xe0c890, 0xc8a060}, {0x404870, 0x505050},
        {0xd09060, 0xa05830}, {0x70b0e0, 0x48905a}, {0xc0d0e0, 0xe8e8f0}, {0x90a0b0, 0x707060},
        {0x50a0e0, 0xd0c080}, {0x7080a0, 0x406040}, {0x88b8d8, 0x3c7850}, {0x101830, 0x202828},
        {0xa0b8e8, 0x8c8c8c},
    };

    static void writeImages() throws IOException {
        write("cmcc", png(240, 320, 0x000040));
        write("spl", png(160, 80, 0x4060a0));
        write("cpl", png(200, 100, 0x60a040));
        write("ps1", png(240, 320, 0x602020));
        write("rpc", png(240, 20, 0x202020));
        write("ps", png(240, 320, 0x402010));
        write("mbg", png(240, 320, 0x102030));
        write("tbg", png(240, 320, 0x203020));
        byte[][] previews = new byte[13][];
        byte[][] far = new byte[13][];
        byte[][] near = new byte[13][];
        for (int t = 0; t < 13; t++) {
            previews[t] = png(90, 60, THEMES[t][1]);
            far[t] = png(240, 80, mix(THEMES[t][0], THEMES[t][1], 96));
            near[t] = png(240, 60, mix(THEMES[t][1], 0x000000, 64));
        }
        write("stp", pack(previews));
        write("rbp", pack(far));
        write("rsp", pack(near));
        // road textures in pairs, the two of a pair alternate along the road
        byte[][] roads = new byte[18][];
        for (int k = 0; k < 18; k++) {
            int grey = 0x48 + 6 * (k / 2) + 0x28 * (k % 2);
            roads[k] = png(64, 16, grey * 0x010101);
        }
        write("rp", pack(roads));
        byte[][] portraits = new byte[4][];
        for (int k = 0; k < 4; k++) {
            portraits[k] = png(100, 150, new int[] {0xc08060, 0x6080c0, 0xc0c060, 0x80c080}[k]);
        }
        write("pop", pack(portraits));
    }

    // ---- tracks (/trp) ----

    static final int[] SEGMENTS = {64, 72, 80, 88, 96, 68, 76, 84, 92, 70, 78, 86, 94};

    // billboards {rgb, width, height}
    static final int[][] BILLBOARDS = {{0xd00020, 200, 240}, {0x3000d0, 160, 320}, {0xf0ff20, 240, 200}};

    // scenery colours are read as signed bytes, so each channel is halved to 0..127
    static void sceneryColor(Out o, int rgb) throws IOException {
        o.writeByte(0);
        o.writeByte((rgb >> 17) & 0x7f);
        o.writeByte((rgb >> 9) & 0x7f);
        o.writeByte((rgb >> 1) & 0x7f);
    }

    static void shorts(Out o, int kind, int... values) throws IOException {
        o.writeByte(kind);
        for (int v : values) {
            o.writeShort(v);
        }
    }

    // shape s: tree, building, sign on a pole, or a bank reaching to the next slice (y bit 14)
    static void shape(Out o, int s, int ground) throws IOException {
        o.writeByte(0);
        int x = 450 + 60 * (s % 8);
        int grow = s / 4;
        switch (s % 4) {
            case 0:
                o.writeByte(4);
                sceneryColor(o, 0x785028);
                shorts(o, 1, x, 0, 60, 300);
                sceneryColor(o, 0x30a030);
                shorts(o, 2, x - 120, 300, x + 180, 300, x + 30, 900 + 50 * grow);
                break;
            case 1:
                o.writeByte(4);
                sceneryColor(o, mix(0x909090, 0x806040, 64 * grow));
                shorts(o, 1, x, 0, 300, 600 + 100 * grow);
                sceneryColor(o, 0xe0e080);
                shorts(o, 1, x + 40, 300, 220, 80);
                break;
            case 2:
                o.writeByte(4);
                sceneryColor(o, 0xc0c0c0);
                shorts(o, 3, x, 0, x, 700);
                sceneryColor(o, 0x2060e0);
                shorts(o, 1, x - 100, 700, 200, 150);
                break;
            default:
                o.writeByte(2);
                sceneryColor(o, mix(ground, 0x000000, 48));
                shorts(o, 2, x, 0, x, 0x4000, x + 250, 0x4000 | 400);
                break;
        }
    }

    static void rgb(Out o, int color) throws IOException {
        o.writeByte(color >> 16);
        o.writeByte(color >> 8);
        o.writeByte(color);
    }

    static byte[] track(int t) throws IOException {
        int n = SEGMENTS[t];
        int sky = THEMES[t][0];
        int ground = THEMES[t][1];
        Random random = new Random(7919L * (t + 1));
        int[] curves = new int[n];
        int[] slopes = new int[n];
        int[] lanes = new int[n];
        int[] flags = new int[n];
        // segments 0..4 and the last 4 stay straight, flat and open
        int sign = t % 2 == 0 ? 1 : -1;
        for (int s = 5; s < n - 4;) {
            int length = Math.min(6 + random.nextInt(7), n - 4 - s);
            int curve = random.nextInt(4) == 0 ? 0 : sign * (8 + random.nextInt(17));
            if (curve != 0) {
                sign = -sign;
            }
            // eased in and out over 3 segments
            for (int k = 0; k < length; k++) {
                curves[s + k] = curve * Math.min(3, Math.min(k + 1, length - k)) / 3;
            }
            s += length;
        }
        // hills: one sine period of pitch, up then down, so each ends at its start height
        int hills = 1 + t % 3;
        int span = (n - 12) / hills;
        for (int h = 0; h < hills; h++) {
            int length = Math.min(16, span - 2) & ~1;
            int amount = 16 + (t * 7 + h * 5) % 25;
            int start = 6 + h * span;
            for (int k = 1; k < length / 2; k++) {
                int pitch = (int) Math.round(amount * StrictMath.sin(2 * Math.PI * k / length));
                slopes[start + k] = pitch;
                slopes[start + length - k] = -pitch;
            }
        }
        // roadside runs in 8 windows between the start and the end
        int window = (n - 10) / 8;
        boolean walls = t % 3 == 2;
        boolean tunnel = t % 3 == 1;
        boolean fills = t % 2 == 0;
        boolean closed = t % 3 == 0 || t % 4 == 1;
        for (int k = 0; k < window; k++) {
            if (walls) {
                flags[5 + window + k] = 64 | t & 15;
            }
            if (fills) {
                // left fill, then right fill; 0x20 ends the left run
                int half = window / 2;
                flags[5 + 2 * window + k] = k < half ? 128 | 1 : 128 | 2;
                if (k == half - 1) {
                    flags[5 + 2 * window + k] |= 0x20;
                }
            }
            if (tunnel) {
                flags[5 + 4 * window + k] = 192 | (k == 0 || k == window - 1 ? 0x10 : 0);
            }
            if (closed) {
                lanes[5 + 3 * window + k] = 1 << 2;
                lanes[5 + 6 * window + k] = (t % 5 == 0 ? 2 : 1) << 4;
            }
        }

        Out o = new Out();
        int[] colors = {
            sky, mix(sky, ground, 128), mix(ground, 0x000000, 32), ground, mix(sky, 0xffffff, 96),
            ground, mix(ground, 0x000000, 24), 0xffffff, 0xc0c0c0, 0x202060, 0xffd040,
            0x606060, 0x505050, 0x303030, 0x282828, 0x806040,
            mix(ground, 0x000000, 80), mix(ground, 0x000000, 104), 0, 0, 0,
        };
        for (int color : colors) {
            rgb(o, color);
        }
        int[] params = new int[28];
        params[4] = 1000;                       // texture scale
        params[5] = 40;                         // narrow limit
        params[6] = 400;                        // wide limit
        params[7] = 3584 + 128 * (t % 8);       // fog start
        params[8] = 300;                        // road half width
        params[10] = 900;                       // tunnel height
        params[11] = 150;                       // portal roof
        params[12] = 100;                       // portal pillar width
        params[13] = 100;                       // billboards beyond the road edge
        params[14] = BILLBOARDS.length;
        params[15] = 16;                        // scenery shapes, also the wall count
        params[16] = walls ? 1 : 0;
        params[18] = n;
        params[21] = 60;                        // far background top
        params[22] = 80;                        // near background top
        params[23] = 64;                        // far parallax
        params[24] = 32;                        // near parallax
        params[25] = 224;                       // billboard face
        params[26] = 160;                       // billboard dark side
        params[27] = 200;                       // billboard light side
        for (int p : params) {
            o.writeShort(p);
        }
        for (int s = 0; s < 16; s++) {
            shape(o, s, ground);
        }
        for (int k = 0; k < n; k++) {
            o.writeShort(curves[k]);
        }
        for (int k = 0; k < n; k++) {
            o.writeShort(slopes[k]);
        }
        for (int k = 0; k < n; k++) {
            o.writeByte(lanes[k]);
        }
        // scenery every third segment outside tunnels, every other one mirrored to the left
        for (int k = 0; k < n; k++) {
            boolean inTunnel = (flags[k] & 0xc0) == 192;
            o.writeShort(k % 3 != 1 || inTunnel ? -1 : k / 3 % 16 | (k / 3 % 2 == 1 ? 0x8000 : 0));
        }
        for (int k = 0; k < n; k++) {
            o.writeByte(flags[k]);
        }
        for (int[] board : BILLBOARDS) {
            rgb(o, board[0]);
            o.writeShort(board[1]);
            o.writeShort(board[2]);
        }
        for (int k = 0; k < n; k++) {
            boolean inTunnel = (flags[k] & 0xc0) == 192;
            o.writeShort(k % 8 != 4 || inTunnel ? -1 : k / 8 % 3 | (k / 8 % 2 == 1 ? 0x8000 : 0));
        }
        // a bonus every fourth segment, in an open lane (lanes sit at -200, 0, 200)
        for (int k = 0; k < n; k++) {
            if (k >= 6 && k < n - 6 && k % 4 == 2) {
                int left = lanes[k] >> 2 & 3;
                int right = lanes[k] >> 4 & 3;
                int lane = left + k / 4 % (3 - left - right);
                o.writeByte(k / 4 % 6);
                o.writeShort(-200 + 200 * lane);
            } else {
                o.writeByte(-1);
                o.writeShort(0);
            }
        }
        return o.bytes();
    }

    static void writeTracks() throws IOException {
        byte[][] tracks = new byte[13][];
        for (int t = 0; t < 13; t++) {
            tracks[t] = track(t);
        }
        write("trp", pack(tracks));
    }

    // ---- sounds ----

    // a format 0 MIDI file: tempo, instrument, then a short phrase of notes
    static byte[] midi(int id) throws IOException {
        int[] steps = {0, 4, 7, 12, 7, 4, 2, 5};
        int count = 4 + id % 4;
        int base = 60 + id * 5 % 12;
        int length = 24 + 12 * (id % 3);
        Out track = new Out();
        track.write(new byte[] {0, (byte) 0xff, 0x51, 3, 0x07, (byte) 0xa1, 0x20});
        track.write(new byte[] {0, (byte) 0xc0, (byte) (id * 9 % 80)});
        for (int k = 0; k < count; k++) {
            // 8 (race lost) falls, the others rise
            int note = base + (id == 8 ? -steps[k] : steps[k]);
            track.write(new byte[] {0, (byte) 0x90, (byte) note, 100});
            track.write(new byte[] {(byte) length, (byte) 0x80, (byte) note, 64});
        }
        track.write(new byte[] {0, (byte) 0xff, 0x2f, 0});
        byte[] events = track.bytes();
        Out o = new Out();
        o.writeBytes("MThd");
        o.writeInt(6);
        o.writeShort(0);
        o.writeShort(1);
        o.writeShort(96);
        o.writeBytes("MTrk");
        o.writeInt(events.length);
        o.write(events);
        return o.bytes();
    }
}
