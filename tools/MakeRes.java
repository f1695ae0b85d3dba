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
 * form: the bitmap font (plain glyphs drawn with a system font) and the blank sprite sets that
 * stand in for the missing art. Rerun from the project root with: java tools/MakeRes.java
 */
public class MakeRes {
    static final String DIR = "src/main/resources/res/";

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        write("font", font());
        write("blank", blankSprites(24, 2, 4, 16, 16));
        write("splash", plainScreen(240, 40, 0xFFF0E0C8));
        BufferedImage badge = new BufferedImage(20, 10, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = badge.createGraphics();
        g.setColor(new java.awt.Color(0xE04020));
        g.fillRect(0, 0, 20, 10);
        g.dispose();
        javax.imageio.ImageIO.write(badge, "png", new java.io.File(DIR + "new"));
    }

    static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(DIR + name)) {
            out.write(data);
        }
    }

    static void u8(ByteArrayOutputStream o, int v) { o.write(v & 0xFF); }

    static void u16(ByteArrayOutputStream o, int v) { o.write(v & 0xFF); o.write((v >> 8) & 0xFF); }

    static void u32(ByteArrayOutputStream o, int v) { u16(o, v); u16(o, v >>> 16); }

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
        for (int f = 0; f < anims * frames; f++) { u8(o, f % frames % entries); u8(o, 1); u8(o, 0); u8(o, 0); u8(o, 0); }
        u16(o, anims);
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
        u8(o, w); u8(o, h);
        int[][] parts = {{0, 0, 0}, {0, h, 0}, {0, 2 * h, 0}, {1, 0, 0x10}, {1, 3 * h, 0x10}, {2, 0, 0x10}, {2, 80, 0x10}};
        u16(o, parts.length);
        for (int[] p : parts) { u8(o, p[0]); u8(o, 0); u8(o, p[1]); u8(o, p[2]); }
        int[][] entries = {{2, 5}, {3, 0}, {2, 3}};
        u16(o, entries.length);
        for (int[] e : entries) { u8(o, e[0]); u8(o, 0); u16(o, e[1]); }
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
        for (int left = w * h; left > 0; left -= 127) { u8(px, 128 + Math.min(127, left)); u8(px, 0); }
        u16(o, px.size());
        o.write(px.toByteArray(), 0, px.size());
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
            int w = Math.max(1, fm.charWidth(c));
            BufferedImage img = new BufferedImage(w, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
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
        u8(o, 2);
        for (int p = 0; p < ink.length; p++) { u32(o, 0); u32(o, ink[p]); }
        u16(o, 0x5602);
        for (int i = 0; i < count; i++) { u16(o, pixels[i].length); o.write(pixels[i], 0, pixels[i].length); }
        return o.toByteArray();
    }
}
