import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the game's binary data files under src/main/resources/res/ in their plainest working
 * form: the bitmap font (plain glyphs drawn with a system font), the blank sprite sets that
 * stand in for the missing art, and the home scene's data: its objects, walk grid, placeholder
 * meshes, the dog's skeleton and state tables, petting zones, textures, materials and a camera
 * path. Rerun from the project root with: java tools/MakeRes.java
 */
public class MakeRes {
    static final String DIR = "src/main/resources/res/";

    public static void main(String[] args) throws IOException {
        // Lets the AWT drawing in font() and the badge run without a display.
        System.setProperty("java.awt.headless", "true");
        write("font", font());
        write("blank", blankSprites(24, 2, 4, 16, 16));
        // plainScreen covers 3 * 40 * 2 + 80 = 320 rows. h may be at most 42, so that 3 * h still
        // fits a signed byte, and w at most 255.
        write("splash", plainScreen(240, 40, 0xFFF0E0C8));
        // the HUD: slot bases 0/1, corners 3/4, mood frame 5, fill 6, empty 7, water icon 8,
        // meter fill 9 and empty 10, food icon 11, mood faces 12-16, status 17; twelve palettes
        int[] hudColours = {0, 0xFF706050, 0xFFC0B090, 0xFF40A040, 0xFF303030, 0xFF3070E0, 0xFFE08020,
            0xFF905020, 0xFFD03030, 0xFFE0A030, 0xFFE0E040, 0xFF80D040, 0xFF40C0C0};
        // The box order is the HUD order above; each {1, 1, 0} box is one transparent pixel.
        write("hud", plainSprites(new int[][] {{28, 20, 1}, {28, 20, 2}, {1, 1, 0}, {1, 1, 0}, {1, 1, 0},
            {1, 1, 0}, {50, 8, 3}, {50, 8, 4}, {8, 8, 5}, {30, 8, 6}, {30, 8, 4}, {8, 8, 7},
            {8, 8, 8}, {8, 8, 9}, {8, 8, 10}, {8, 8, 11}, {8, 8, 12}, {1, 1, 0}}, hudColours, 12));
        // the play-bar item icons: 10 items, each normal then selected
        int[] iconColours = new int[21];
        int[][] icons = new int[20][];
        for (int i = 0; i < 20; i++) {
            // Even i gets a tint multiplied by i / 2 + 1 and cut to 24 bits, odd i white; index 0
            // stays transparent. For i = 8 the product 0x140A050 loses its top digit and gives
            // 0xFF40A050.
            iconColours[i + 1] = (i & 1) == 0 ? 0xFF000000 | (0x402010 * (i / 2 + 1) & 0xFFFFFF) : 0xFFFFFFFF;
            icons[i] = new int[] {18, 14, i + 1};
        }
        write("icons", plainSprites(icons, iconColours, 1));
        // marks: the hand, the hints and effects over the dog, the owner's parts: a small box
        // per animation, in turning colours
        int[] markColours = {0, 0xFFFFFFFF, 0xFFFFD040, 0xFFFF6060, 0xFF60A0FF, 0xFF60E060, 0xFFE060E0};
        int[][] marks = new int[24][];
        for (int i = 0; i < 24; i++) {
            // Cycles through colours 1 to 6, so no mark is drawn in transparent 0.
            marks[i] = new int[] {8, 8, 1 + i % 6};
        }
        write("marks", plainSprites(marks, markColours, 1));
        BufferedImage badge = new BufferedImage(20, 10, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = badge.createGraphics();
        g.setColor(new java.awt.Color(0xE04020));
        g.fillRect(0, 0, 20, 10);
        g.dispose();
        // Saved as PNG under a name with no extension; the format comes from the "png" argument,
        // not the name.
        javax.imageio.ImageIO.write(badge, "png", new java.io.File(DIR + "new"));
        // The entry index is the scene number. Scenes 1 and 2 are real entries holding only a zero
        // count and the closing 0, so the outing lands at entry 3.
        write("e", pack(homeScene(), scene(new double[0][]), scene(new double[0][]), scene(OUTING)));
        write("s0_arr.arr", homeGrid());
        write("m", pack(meshes()));
        write("dog.bmh", dogBones());
        write("a", pack(dogStates(), dogKeys(), dogOffsets()));
        write("z", zoneMap());
        write("n", pack(textures()));
        write("k", pack(materials()));
        write("p", pack(cameraPath()));
        write("r", tutorial());
    }

    /**
     * /res/r, the tutorial script Pet reads: one signed byte row count, then one 21-byte row per
     * stage: 0 action id that starts it, 1 advance even while paused, 2 unlock one more play-bar
     * slot, 3 publish the stage (DogScreen.gameStage, Game.checkStatus), 4 pause after it, 5 owner
     * effect, 6 arm a trigger on resume, 7 its action id, 8-12 step text ids (pack 2; 12 is also the
     * action icon, 255 none), 13 step count, 14 confetti when 0, 15 icon row, 16 arrow type (1 slot,
     * 2 object, 3 cell, 4 bed, 5 none), 17 arrow anim, 18 slot or cell column, 19 cell row, 20
     * object code. One stage per care action; the last row's publication ends the tutorial (63).
     */
    static byte[] tutorial() {
        int[][] rows = {
            // food: water slot unlocked, arrow at it
            {2, 0, 1, 1, 0, 0, 0, 0, 175, 176, 0, 0, 255, 2, 0, 0, 1, 0, 1, 0, 0},
            // water: toy slot unlocked, arrow at it
            {3, 0, 1, 1, 0, 0, 0, 0, 177, 178, 0, 0, 255, 2, 1, 0, 1, 0, 2, 0, 0},
            // toy: rope slot unlocked, arrow at it; the owner appears at cell (3, 11)
            {24, 0, 1, 1, 0, 1, 0, 0, 179, 180, 0, 0, 255, 2, 1, 0, 1, 0, 3, 11, 0},
            // rope (resumed here, the rope first poses the owner again): arrow at the bed
            {31, 0, 0, 1, 0, 0, 1, 31, 181, 182, 0, 0, 255, 2, 1, 0, 4, 0, 0, 0, 0},
            // bed (event 63): the last row, paused, publishes and so ends the tutorial
            {63, 0, 0, 1, 1, 0, 0, 0, 183, 184, 0, 0, 255, 2, 0, 0, 5, 0, 0, 0, 0}};
        // The count is one signed byte, so there are at most 127 rows.
        byte[] r = new byte[1 + rows.length * 21];
        r[0] = (byte) rows.length;
        // The cast keeps the low 8 bits, so 255 and ids above 127 are stored as that bit pattern.
        // Every row must hold exactly 21 values.
        for (int i = 0; i < rows.length; i++)
            for (int b = 0; b < 21; b++) r[1 + i * 21 + b] = (byte) rows[i][b];
        return r;
    }

    /**
     * FileOutputStream truncates an existing file and fails when the folder is missing; nothing
     * here creates it.
     */
    static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(DIR + name)) {
            out.write(data);
        }
    }

    /**
     * Keeps the low 8 bits only: -1 is written as 0xFF.
     */
    static void u8(ByteArrayOutputStream o, int v) { o.write(v & 0xFF); }

    /**
     * Little-endian, for the sprite and font files: 0x8888 gives 88 88, 0x27F1 gives F1 27.
     */
    static void u16(ByteArrayOutputStream o, int v) { o.write(v & 0xFF); o.write((v >> 8) & 0xFF); }

    /**
     * Low half first, with an unsigned shift: 0xFF402010 gives 10 20 40 FF.
     */
    static void u32(ByteArrayOutputStream o, int v) { u16(o, v); u16(o, v >>> 16); }

    // the scene, mesh and animation files are read with DataInputStream: big-endian

    static void be16(ByteArrayOutputStream o, int v) { u8(o, v >> 8); u8(o, v); }

    /**
     * High half first: 1 gives 00 00 00 01.
     */
    static void be32(ByteArrayOutputStream o, int v) { be16(o, v >> 16); be16(o, v); }

    /** 16.16 fixed point. */
    static int fx(double v) { return (int) Math.round(v * 65536); }

    /** 8.8 fixed point (mesh vertices, UVs, key and camera positions). */
    static int f8(double v) { return (int) Math.round(v * 256); }

    /**
     * A packed file as Game.loadResource(file, index) reads it: int count, count + 1 int offsets
     * relative to the end of that table, then the entries back to back; an empty entry is none.
     */
    static byte[] pack(byte[]... entries) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        be32(o, entries.length);
        // Offsets start at 0 right after the table, and a null entry repeats the previous offset.
        // Lengths 3, null and 5 give 0, 3, 3, 8.
        int at = 0;
        for (byte[] e : entries) { be32(o, at); at += e == null ? 0 : e.length; }
        // The closing offset is the total, so entry i's length is offset i + 1 minus offset i.
        be32(o, at);
        for (byte[] e : entries) if (e != null) o.write(e, 0, e.length);
        return o.toByteArray();
    }

    /**
     * A sprite set with no pixels (AnimSequence stops reading after the animations when there are
     * no glyphs): entries of w x h with no parts, and anims animations of frames frames each.
     */
    static byte[] blankSprites(int anims, int frames, int entries, int w, int h) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (int i = 0; i < 6; i++) u8(o, 0);
        u16(o, 0);                       // glyphs
        u16(o, 0);                       // parts
        u16(o, entries);
        for (int e = 0; e < entries; e++) { u8(o, 0); u8(o, 0); u16(o, 0); }
        for (int e = 0; e < entries; e++) { u8(o, 0); u8(o, 0); u8(o, w); u8(o, h); }
        u16(o, anims * frames);
        // Frame f of an animation shows entry f % frames % entries. With 24 animations of 2 frames
        // and 4 entries, only entries 0 and 1 appear.
        for (int f = 0; f < anims * frames; f++) { u8(o, f % frames % entries); u8(o, 1); u8(o, 0); u8(o, 0); u8(o, 0); }
        u16(o, anims);
        // Animation a's frames start at a * frames; frames must fit a byte, and anims * frames
        // must fit 16 bits.
        for (int a = 0; a < anims; a++) { u8(o, frames); u8(o, 0); u16(o, a * frames); }
        return o.toByteArray();
    }

    /**
     * A plain full-screen placeholder (the splash): one w x h glyph of one colour, run-length
     * encoded. Offsets are signed bytes, so the screen is covered by nesting: entry 1 stacks three
     * strips, entry 2 two of entry 1, and entry 0 (animation 0) two of entry 2, 3 * h * 2 + 80 rows.
     */
    static byte[] plainScreen(int w, int h, int argb) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (int i = 0; i < 6; i++) u8(o, 0);
        u16(o, 1);
        // The one glyph is w x h; both must fit a byte.
        u8(o, w); u8(o, h);
        // Parts 0 to 2 place the glyph at rows 0, h and 2h. Parts 3 to 6 carry 0x10 and name entry
        // 1 at 0 and 3h, then entry 2 at 0 and 80. With h = 40, entry 2 spans 240 rows, and its
        // two copies overlap by 160.
        int[][] parts = {{0, 0, 0}, {0, h, 0}, {0, 2 * h, 0}, {1, 0, 0x10}, {1, 3 * h, 0x10}, {2, 0, 0x10}, {2, 80, 0x10}};
        u16(o, parts.length);
        for (int[] p : parts) { u8(o, p[0]); u8(o, 0); u8(o, p[1]); u8(o, p[2]); }
        // {part count, first part}: entry 0 uses parts 5 and 6, entry 1 parts 0 to 2, entry 2
        // parts 3 and 4.
        int[][] entries = {{2, 5}, {3, 0}, {2, 3}};
        u16(o, entries.length);
        for (int[] e : entries) { u8(o, e[0]); u8(o, 0); u16(o, e[1]); }
        // Each entry's bounds are w wide and 255 tall, the largest a byte holds.
        for (int[] e : entries) { u8(o, 0); u8(o, 0); u8(o, w); u8(o, 255); }
        u16(o, 1);
        u8(o, 0); u8(o, 1); u8(o, 0); u8(o, 0); u8(o, 0);
        u16(o, 1);
        u8(o, 1); u8(o, 0); u16(o, 0);
        u16(o, 0x8888);
        u8(o, 1);
        u8(o, 1);
        u32(o, argb);
        // I127RLE: a byte above 127 is a run of b - 128 copies of the next index byte
        u16(o, 0x27F1);
        ByteArrayOutputStream px = new ByteArrayOutputStream();
        // Runs hold at most 127 pixels, the most a byte above 127 can give. 240 x 40 = 9600 pixels
        // make 75 full runs and one of 75, 152 bytes in all.
        for (int left = w * h; left > 0; left -= 127) { u8(px, 128 + Math.min(127, left)); u8(px, 0); }
        // A u16 length, so the packed pixel data must stay under 65536 bytes.
        u16(o, px.size());
        o.write(px.toByteArray(), 0, px.size());
        return o.toByteArray();
    }

    /**
     * Plain coloured boxes: glyph, part, entry and one-frame animation i are all box i, given as
     * {width, height, colour index}; colour 0 is transparent. The palette is repeated palettes times.
     */
    static byte[] plainSprites(int[][] boxes, int[] colours, int palettes) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        int n = boxes.length;
        for (int i = 0; i < 6; i++) u8(o, 0);
        u16(o, n);
        // Sizes are single bytes, so a box is at most 255 x 255.
        for (int[] b : boxes) { u8(o, b[0]); u8(o, b[1]); }
        u16(o, n);
        for (int i = 0; i < n; i++) { u8(o, i); u8(o, 0); u8(o, 0); u8(o, 0); }
        u16(o, n);
        for (int i = 0; i < n; i++) { u8(o, 1); u8(o, 0); u16(o, i); }
        for (int[] b : boxes) { u8(o, 0); u8(o, 0); u8(o, b[0]); u8(o, b[1]); }
        u16(o, n);
        for (int i = 0; i < n; i++) { u8(o, i); u8(o, 1); u8(o, 0); u8(o, 0); u8(o, 0); }
        u16(o, n);
        for (int i = 0; i < n; i++) { u8(o, 1); u8(o, 0); u16(o, i); }
        u16(o, 0x8888);
        u8(o, palettes);
        // colours.length must fit a byte; every palette repeats the same list.
        u8(o, colours.length);
        for (int p = 0; p < palettes; p++) for (int c : colours) u32(o, c);
        // Per glyph, a u16 count and then one colour-index byte per pixel, unpacked, unlike the
        // splash's runs.
        u16(o, 0x5602);
        for (int[] b : boxes) {
            u16(o, b[0] * b[1]);
            for (int k = 0; k < b[0] * b[1]; k++) u8(o, b[2]);
        }
        return o.toByteArray();
    }

    /** The characters 32 to 126 as glyphs 0 to 94, one part each in entry 0, six palettes. */
    static byte[] font() {
        Font f = new Font(Font.SANS_SERIF, Font.PLAIN, 11);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics fm = probe.createGraphics().getFontMetrics(f);
        int height = fm.getAscent() + fm.getDescent();
        int count = 95;
        byte[][] pixels = new byte[count][];
        int[] widths = new int[count];
        for (int i = 0; i < count; i++) {
            char c = (char) (32 + i);
            // charWidth may give 0; a width of at least 1 keeps every glyph a real image.
            int w = Math.max(1, fm.charWidth(c));
            BufferedImage img = new BufferedImage(w, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            // With antialiasing off and the alpha cut at 128 below, pixels come out hard: 1 is
            // ink, 0 is clear.
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setFont(f);
            g.setColor(java.awt.Color.WHITE);
            g.drawString(String.valueOf(c), 0, fm.getAscent());
            g.dispose();
            widths[i] = w;
            pixels[i] = new byte[w * height];
            for (int y = 0; y < height; y++)
                for (int x = 0; x < w; x++)
                    pixels[i][y * w + x] = (byte) ((img.getRGB(x, y) >>> 24) > 128 ? 1 : 0);
        }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (int i = 0; i < 6; i++) u8(o, 0);
        u16(o, count);
        for (int i = 0; i < count; i++) { u8(o, widths[i]); u8(o, height); }
        u16(o, count);
        for (int i = 0; i < count; i++) { u8(o, i); u8(o, 0); u8(o, 0); u8(o, 0); }
        u16(o, 1);
        // Entry 0 holds all 95 parts from part 0; its bounds are 8 wide and the font height tall.
        u8(o, count); u8(o, 0); u16(o, 0);
        u8(o, 0); u8(o, 0); u8(o, 8); u8(o, height);
        u16(o, 1);
        u8(o, 0); u8(o, 1); u8(o, 0); u8(o, 0); u8(o, 0);
        u16(o, 1);
        u8(o, 1); u8(o, 0); u16(o, 0);
        // palettes 0-5: white, dark, dark red (link row), brown (menus), orange (headings), black (outline)
        int[] ink = {0xFFFFFFFF, 0xFF202040, 0xFFA01010, 0xFF402010, 0xFFFFB040, 0xFF000000};
        u16(o, 0x8888);
        u8(o, ink.length);
        // Two colours a palette: 0 (transparent), then the ink, so pixel index 1 takes the
        // palette's colour.
        u8(o, 2);
        for (int p = 0; p < ink.length; p++) { u32(o, 0); u32(o, ink[p]); }
        u16(o, 0x5602);
        for (int i = 0; i < count; i++) { u16(o, pixels[i].length); o.write(pixels[i], 0, pixels[i].length); }
        return o.toByteArray();
    }

    // ------------------------------------------------------------------ the home scene (scene 0)

    /**
     * Scene 0's objects: type, x, z (y is 0), heading in degrees and, for an item, its variant
     * when not 0. The dog starts at the origin.
     */
    static final double[][] HOME = {
        {199, -3.6, 6.0, 0}, {200, -2.0, 6.0, 0}, {202, 4.4, 5.6, 0},     // food and water bowls, bed
        {201, 2.4, 1.6, 0}, {57, -5.6, -2.4, 0}, {53, -1.6, -5.2, 180},    // toy, ring, item 0 (the ball)
        {53, 4.0, -4.4, 180, 1}, {187, 6.0, -1.6, 270}, {186, 0.0, -5.6, 0}}; // item 1, the owner, the panel

    /**
     * /res/e, entry 0 (the entry is the scene number PathGrid.load finds in "/res/s0_e"): int
     * count, then per object int type, localPos x y z and angles x y z (16.16; y the heading),
     * int extraLen and the extra bytes (item 53: int variant), and
     * last int 0 (no groups of four extra ints).
     */
    /** The outing (scene 3, play-bar slot 4): the panel that play-bar item 6 places at the hand. */
    static final double[][] OUTING = {{186, 0.0, -3.0, 0}};

    static byte[] homeScene() {
        return scene(HOME);
    }

    /** A scene's records: objects as {type, x, z, heading[, variant]}, all on the floor. */
    static byte[] scene(double[][] objects) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        be32(o, objects.length);
        for (double[] h : objects) {
            // x and z are written as 16.16 and y as 0: -3.6 becomes -235930.
            be32(o, (int) h[0]);
            be32(o, fx(h[1])); be32(o, 0); be32(o, fx(h[2]));
            // The heading stays in degrees, only scaled: 270 becomes 17694720.
            be32(o, 0); be32(o, fx(h[3])); be32(o, 0);
            // Only type 53 carries extra bytes: length 4, then the variant, which is 0 when the
            // row has no fifth value.
            if (h[0] == 53) { be32(o, 4); be32(o, h.length > 4 ? (int) h[4] : 0); } else be32(o, 0);
        }
        be32(o, 0);
        return o.toByteArray();
    }

    /**
     * /res/s0_arr.arr, the walk grid Game.loadGrid reads: u8 cols, u8 rows, the cells row-major
     * (0xFF blocked, 0 free), u8 box count, then per box left, right (excl), top, bottom (excl) in
     * cells. A 22 x 18 room (0.8 units a cell, centred on the origin) walled by a border, with the
     * cells under the bowls and the bed blocked; they stand against the +z wall, so no narrow
     * corridor runs behind them. The boxes hold only free cells, cover every free cell and
     * overlap their neighbours, as PathGrid.findPath routes through box overlaps.
     */
    static byte[] homeGrid() {
        int cols = 22, rows = 18;
        // {column, row}: the bowls at columns 6 and 8 on row 16, leaving 7 free, and the bed's
        // block at columns 15 to 17, rows 15 and 16.
        int[][] blocked = {{6, 16}, {8, 16}, {15, 15}, {16, 15}, {17, 15}, {15, 16}, {16, 16}, {17, 16}};
        // {left, right, top, bottom}, right and bottom exclusive; {7, 8, 1, 17} is the one-column
        // gap between the bowls.
        int[][] boxes = {{1, 21, 1, 15}, {1, 15, 1, 16}, {1, 6, 1, 17}, {7, 8, 1, 17}, {9, 15, 1, 17}, {18, 21, 1, 17}};
        byte[] cells = new byte[cols * rows];
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < cols; c++)
                if (r == 0 || c == 0 || r == rows - 1 || c == cols - 1) cells[r * cols + c] = (byte) 0xFF;
        for (int[] b : blocked) cells[b[1] * cols + b[0]] = (byte) 0xFF;
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < cols; c++) {
                int in = 0;
                for (int[] b : boxes) if (c >= b[0] && c < b[1] && r >= b[2] && r < b[3]) in++;
                // A cell must be free exactly when some box holds it. A grid that breaks this
                // throws here before s0_arr.arr is written, though the files written earlier stay.
                if ((cells[r * cols + c] == 0) != (in > 0)) throw new IllegalStateException("box cover at " + c + "," + r);
            }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // cols, rows and every box edge must fit a byte.
        u8(o, cols); u8(o, rows);
        o.write(cells, 0, cells.length);
        u8(o, boxes.length);
        for (int[] b : boxes) for (int v : b) u8(o, v);
        return o.toByteArray();
    }

    // ------------------------------------------------------------------ meshes

    /** Mesh indexes: 1 the default object box, 2 the ground shadow; the others are object types. */
    static final int MESH_COUNT = 232, MAT_OBJECTS = 18, MAT_SHADOW = 19, MAT_ROPE = 54;

    /**
     * Boxes of the dog, on its bones: x0, x1, y0, y1, z0, z1, bone. It faces +z. Its head is where
     * ChaseCamera's close views aim at the dog: about 1 to 1.5 up and ahead of its feet.
     */
    static final double[][] DOG = {
        {-0.4, 0.4, 0.5, 1.1, -0.9, 0.6, 1},       // body
        {-0.3, 0.3, 0.9, 1.5, 0.6, 1.24, 5},       // head
        {-0.3, 0.3, 0, 0.5, -0.7, 0.4, 6}};        // legs

    /**
     * /res/m, entry i = mesh i (Game.meshes[i]); an empty entry is no mesh. Entry: u8 kind (0
     * MeshPart, 1 SkinnedMesh), s8 material (the appearance slot and /res/k entry; -1 none: the
     * dog's appearance is set by DogActor), s16 radius (8.8), u16 vertex count n, n x s16 x y z
     * (8.8), n x s16 u v (8.8, 0..256 over the texture), skinned only n x u8 bone (weight 1.0),
     * u8 strip count and u8 per strip length: triangle strips over consecutive vertices from 0.
     */
    static byte[][] meshes() {
        // A null slot becomes an empty entry in pack: no mesh.
        byte[][] m = new byte[MESH_COUNT][];
        m[1] = mesh(0, MAT_OBJECTS, new double[][] {{-0.15, 0.15, 0, 0.3, -0.15, 0.15, 0}});
        // Flat (y0 == y1), so it has only its top face, 0.01 above the floor.
        m[2] = mesh(0, MAT_SHADOW, new double[][] {{-0.8, 0.8, 0.01, 0.01, -0.8, 0.8, 0}});
        m[53] = mesh(0, MAT_OBJECTS, new double[][] {{-0.125, 0.125, 0, 0.25, -0.125, 0.125, 0}});
        m[57] = mesh(0, MAT_OBJECTS, new double[][] {{-0.4, 0.4, 0, 0.8, -0.05, 0.05, 0}});
        m[187] = mesh(0, MAT_OBJECTS, new double[][] {{-0.25, 0.25, 0, 1.7, -0.15, 0.15, 0}});
        m[199] = mesh(0, MAT_OBJECTS, new double[][] {{-0.2, 0.2, 0, 0.12, -0.2, 0.2, 0}});
        // Both bowls share one array, which pack writes twice.
        m[200] = m[199];
        m[201] = mesh(0, MAT_OBJECTS, new double[][] {{-0.1, 0.1, 0, 0.2, -0.1, 0.1, 0}});
        m[202] = mesh(0, MAT_OBJECTS, new double[][] {{-0.8, 0.8, 0, 0.25, -0.6, 0.6, 0}});
        // 229 to 231 get the same dog mesh.
        m[229] = m[230] = m[231] = mesh(1, -1, DOG);
        return m;
    }

    /**
     * One mesh of boxes (a flat box, y0 == y1, is its top face only), four vertices a face in
     * strip order. u runs along z and v down y over the whole mesh, so every face maps into the
     * texture and a ray hit gives UVs from 0 to 1 (DogActor reads the petting zones by them).
     */
    static byte[] mesh(int kind, int material, double[][] boxes) {
        // Bounds over all the boxes, so the UVs spread across the whole mesh.
        double x0 = 1e9, x1 = -1e9, y0 = 1e9, y1 = -1e9, z0 = 1e9, z1 = -1e9;
        for (double[] b : boxes) {
            x0 = Math.min(x0, b[0]); x1 = Math.max(x1, b[1]); y0 = Math.min(y0, b[2]);
            y1 = Math.max(y1, b[3]); z0 = Math.min(z0, b[4]); z1 = Math.max(z1, b[5]);
        }
        java.util.List<double[]> verts = new java.util.ArrayList<>();
        for (double[] b : boxes) {
            double[][] c = {{b[0], b[1]}, {b[2], b[3]}, {b[4], b[5]}};
            // each face: the axis it is normal to and its side; a flat box has only its top face
            for (int axis = b[2] == b[3] ? 1 : 0; axis < (b[2] == b[3] ? 2 : 3); axis++)
                for (int side = b[2] == b[3] ? 1 : 0; side < 2; side++)
                    for (int i = 0; i < 4; i++) {
                        // A full box gives 3 axes x 2 sides x 4 = 24 vertices, a flat one 4. The
                        // corners run (0,0), (1,0), (0,1), (1,1) over the other two axes, the
                        // order of a four-vertex strip.
                        double[] v = new double[4];
                        v[axis] = c[axis][side];
                        v[(axis + 1) % 3] = c[(axis + 1) % 3][i & 1];
                        v[(axis + 2) % 3] = c[(axis + 2) % 3][i >> 1];
                        // The bone index, written only for skinned meshes.
                        v[3] = b[6];
                        verts.add(v);
                    }
        }
        double radius = 0;
        // The radius is the farthest vertex from the origin, not from the box centre.
        for (double[] v : verts) radius = Math.max(radius, Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]));
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // A material of -1 is written as 0xFF.
        u8(o, kind); u8(o, material);
        // The + 1 keeps the rounded 8.8 radius at or above the true one. Mesh 1's corner (0.15,
        // 0.3, 0.15) lies 0.367 away: 94 + 1 = 95.
        be16(o, f8(radius) + 1);
        be16(o, verts.size());
        for (double[] v : verts) { be16(o, f8(v[0])); be16(o, f8(v[1])); be16(o, f8(v[2])); }
        for (double[] v : verts) {
            // For the dog, the body's back at z -0.9 gets u 0 and the head's front at 1.24 gets
            // 256. A flat mesh (y1 == y0) gets v 0.
            be16(o, z1 > z0 ? f8((v[2] - z0) / (z1 - z0)) : 0);
            be16(o, y1 > y0 ? f8((y1 - v[1]) / (y1 - y0)) : 0);
        }
        if (kind == 1) for (double[] v : verts) u8(o, (int) v[3]);
        // One strip a face. The dog's 3 boxes give 72 vertices and 18 strips; the count must fit a
        // byte.
        u8(o, verts.size() / 4);
        for (int f = 0; f < verts.size() / 4; f++) u8(o, 4);
        return o.toByteArray();
    }

    // ------------------------------------------------------------------ the dog's skeleton and states

    /**
     * The dog's bones: parent (lower index) and the bind position in the dog's frame. 4 mouth,
     * 5 head (turned by the push), 7 top of the head and 8 nose are the ones DogActor reads.
     */
    static final double[][] BONES = {
        {0, 0, 0, 0}, {0, 0, 0.8, 0}, {1, 0, 1.0, -0.9}, {1, 0, 1.1, 0.6}, {3, 0, 1.0, 1.24},
        {3, 0, 1.2, 0.9}, {1, 0, 0.3, 0}, {5, 0, 1.6, 0.9}, {5, 0, 1.24, 1.24}};

    /**
     * /res/dog.bmh, Game.defaultBones (and altBones): 16 big-endian ints a bone: parent, the bind
     * translation from the parent (16.16; bone 0's comes from the keys), then the 12-int inverse
     * bind matrix (columns x, y, z axis, translation): identity turned, minus the bind position.
     */
    static byte[] dogBones() {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // 16 ints a bone, so the 9 bones make 576 bytes.
        for (double[] b : BONES) {
            // Bone 0 is its own parent, and b == p compares the same array, so its translation is
            // written as it stands (0).
            double[] p = BONES[(int) b[0]];
            be32(o, (int) b[0]);
            // Relative to the parent: bone 4 from bone 3 is (0, -0.1, 0.64), written as 0, -6554,
            // 41943.
            for (int i = 1; i <= 3; i++) be32(o, fx(b[i] - (b == p ? 0 : p[i])));
            // The rotation is the identity; only the bind translation is undone.
            int[] inverse = {65536, 0, 0, 0, 65536, 0, 0, 0, 65536, -fx(b[1]), -fx(b[2]), -fx(b[3])};
            for (int v : inverse) be32(o, v);
        }
        return o.toByteArray();
    }

    /** Dog states (AnimObject's frameTable, one animation each); the code asks for states up to 75. */
    static final int STATES = 96;

    /**
     * /res/a entry 0, Game.frameTableData: one big-endian int a state, bits 13-14 type (0 clip, 1
     * transition), bit 15 loop, bits 16-23 start posture, bits 24-31 end posture. Every state is a
     * plain clip from posture 1 (standing) to posture 1, so DogActor never needs a transition.
     * No loop bit: it turns on AnimObject's root motion, which takes the heading from the root
     * bone, while the walk (75) and the run (55) move the dog along DogActor's path.
     */
    static byte[] dogStates() {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // 1 << 16 | 1 << 24 = 0x01010000: start and end posture 1, with the type and loop bits 0.
        for (int s = 0; s < STATES; s++) be32(o, 1 << 16 | 1 << 24);
        return o.toByteArray();
    }

    /**
     * /res/a entry 1, Game.keyPositionsTable: big-endian shorts, one key frame a state of
     * bones * 3 + 3 shorts: the root translation (8.8) and per bone the x y z of a unit
     * quaternion (1.15, w implied): all 0, the bind pose.
     */
    static byte[] dogKeys() {
        // 96 x (9 x 3 + 3) x 2 = 5760 bytes. The per-state stride must match dogOffsets.
        return new byte[STATES * (BONES.length * 3 + 3) * 2];
    }

    /** /res/a entry 2, Game.frameOffsetsTable: STATES + 1 big-endian ints, state i's keys start (in shorts). */
    static byte[] dogOffsets() {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // State s starts at s * 30 shorts; the last of the 97 offsets, 2880, marks the end of the
        // keys.
        for (int s = 0; s <= STATES; s++) be32(o, s * (BONES.length * 3 + 3));
        return o.toByteArray();
    }

    // ------------------------------------------------------------------ petting zones

    /** Game.terrainCodes: the zone colours Pointer tells apart; 0 is no zone. */
    static final int[] ZONES = {0, 0xFF00, 0xFF0000, 0xFF0080, 0xFFFF, 0xFFFFFF, 0xFF8000, 0xFFFF00, 0xFF80, 0x8000FF, 0xFF, 0, 0, 0, 0, 0};

    /**
     * /res/z, the petting zones DogActor.terrainAt reads at the UV of a ray hit on the dog: a
     * 16 x 16 map of zone codes (indexes into terrainCodes) row-major, u (tail to nose) across
     * and v (top to bottom) down, then the 16 zone colours (3 bytes each, big-endian) and u8
     * width, u8 height. DogActor indexes the map from the start of the file; the loader reads the
     * trailer. Zones by the dog's shape: tail 6, head 2 with its top 7, back 1, flank 8, belly 10.
     */
    static byte[] zoneMap() {
        int w = 16, h = 16;
        double[] body = DOG[0], head = DOG[1];
        // The same span the mesh UVs use: z from the body's back (-0.9) to the head's front
        // (1.24), y from the head's top (1.5) down to 0, the legs' bottom. A DOG box moved past
        // these edges puts the UVs off this map.
        double z0 = body[4], z1 = head[5], y1 = head[3];
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (int r = 0; r < h; r++)
            for (int c = 0; c < w; c++) {
                // the centre of the cell, back on the dog as the mesh's UVs put it
                double z = z0 + (c + 0.5) / w * (z1 - z0), y = y1 - (r + 0.5) / h * y1;
                // Head cells start at z 0.6, with y 1.3 and up as the top (7). The tail is the
                // body's last 0.3 at the back, and the rest splits at y 0.8 and 0.5. Column 0's
                // centre, z -0.83, is tail.
                u8(o, z >= head[4] ? (y >= head[3] - 0.2 ? 7 : 2) : z < body[4] + 0.3 ? 6
                        : y >= (body[2] + body[3]) / 2 ? 1 : y >= body[2] ? 8 : 10);
            }
        // Each colour is 3 bytes, high first: 0x8000FF gives 80 00 FF.
        for (int code : ZONES) { u8(o, code >> 16); be16(o, code); }
        u8(o, w); u8(o, h);
        return o.toByteArray();
    }

    // ------------------------------------------------------------------ textures, materials, camera

    /**
     * /res/n, the textures: u8 width, u8 height, then RGB (3 bytes) or RGBA (4 bytes) texels,
     * plain 4 x 4 colours. 0 to 3 the dog's forms and variants (DogActor picks them), 4 the rope,
     * 5 the scene objects, 6 the ground shadow (half-transparent black).
     */
    static byte[][] textures() {
        int[] argb = {0xFF8B5A2B, 0xFFD2B48C, 0xFF808080, 0xFFF0F0F0, 0xFFC03030, 0xFFA07850, 0x60000000};
        byte[][] t = new byte[argb.length][];
        for (int i = 0; i < argb.length; i++) {
            // Only a colour whose alpha is not 0xFF gets RGBA texels; here that is just the
            // shadow.
            boolean alpha = argb[i] >>> 24 != 0xFF;
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            // At 4 x 4, an opaque texture takes 50 bytes and one with alpha 66.
            u8(o, 4); u8(o, 4);
            for (int p = 0; p < 16; p++) {
                u8(o, argb[i] >> 16); u8(o, argb[i] >> 8); u8(o, argb[i]);
                if (alpha) u8(o, argb[i] >>> 24);
            }
            t[i] = o.toByteArray();
        }
        return t;
    }

    /**
     * /res/k, the materials, entry = appearance slot (Game.appearances): u8 flags (1 perspective
     * correction, 2 alpha blending), u8 texture (/res/n entry). Slots 0 to 17 the dog (form * 6 +
     * variant * 2; the odd alternates are left empty), 18 the scene objects, 19 the shadow, 54
     * the rope.
     */
    static byte[][] materials() {
        byte[][] k = new byte[64][];
        int[] dogTexture = {0, 0, 0, 1, 1, 2, 3, 3, 3};
        // Only even slots 0 to 16 are filled: slot 14 (form 2, variant 1) takes texture 3. The odd
        // slots stay empty entries.
        for (int i = 0; i < dogTexture.length; i++) k[i * 2] = new byte[] {0, (byte) dogTexture[i]};
        k[MAT_OBJECTS] = new byte[] {0, 5};
        // Flag 2 blends, paired with the one RGBA texture.
        k[MAT_SHADOW] = new byte[] {2, 6};
        k[MAT_ROPE] = new byte[] {0, 4};
        return k;
    }

    /**
     * /res/p entry 0, a camera path (ChaseCamera mode 6): per key 7 big-endian shorts, the eye
     * x y z (8.8) and a quaternion x y z w (any scale) that turns (0, -1, 0) into the view
     * direction. Eight keys come down from above and behind the dog's start to a view of it.
     */
    static byte[] cameraPath() {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (int i = 0; i < 8; i++) {
            // The eye moves from (0, 9, -12) at t 0 to (0, 4, -7) at t 1, always looking at (0,
            // 0.5, 0).
            double t = i / 7.0, ex = 0, ey = 9 - 5 * t, ez = -12 + 5 * t;
            double dx = -ex, dy = 0.5 - ey, dz = -ez, len = Math.sqrt(dx * dx + dy * dy + dz * dz);
            dx /= len; dy /= len; dz /= len;
            // the shortest turn from a = (0, -1, 0) to d: (a x d, 1 + a . d), normalised
            double qx = -dz, qz = dx, qw = 1 - dy, q = Math.sqrt(qx * qx + qz * qz + qw * qw);
            // dy stays negative on this path, so qw = 1 - dy is above 1 and q is never 0; a view
            // straight up would make q 0.
            be16(o, f8(ex)); be16(o, f8(ey)); be16(o, f8(ez));
            // Scaled to 32767 and truncated. y is 0, as a x d has no y part; key 0 looks along
            // about (0, -0.578, 0.816).
            be16(o, (int) (qx / q * 32767)); be16(o, 0); be16(o, (int) (qz / q * 32767)); be16(o, (int) (qw / q * 32767));
        }
        return o.toByteArray();
    }
}
