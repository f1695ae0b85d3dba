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
        // palettes 0-5: white, dark, yellow (link row), white (menus), orange (headings), black (outline)
        int[] ink = {0xFFFFFFFF, 0xFF202040, 0xFFFFE040, 0xFFFFFFFF, 0xFFFFB040, 0xFF000000};
        u16(o, 0x8888);
        u8(o, ink.length);
        u8(o, 2);
        for (int p = 0; p < ink.length; p++) { u32(o, 0); u32(o, ink[p]); }
        u16(o, 0x5602);
        for (int i = 0; i < count; i++) { u16(o, pixels[i].length); o.write(pixels[i], 0, pixels[i].length); }
        return o.toByteArray();
    }
}
