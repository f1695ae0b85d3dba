/*
 * Stand-in for javax.microedition.m3g.Image2D (JSR-184). No served package implements M3G;
 * this plain stand-in draws nothing and holds only the members the game calls.
 */
package javax.microedition.m3g;

public class Image2D {
    public static final int RGB = 99;
    public static final int RGBA = 100;

    /** image is a javax.microedition.lcdui.Image. */
    public Image2D(int format, Object image) {
        if (!(image instanceof javax.microedition.lcdui.Image))
            throw new IllegalArgumentException();
    }

    /**
     * Unlike M3G, checks neither the size nor the data length.
     */
    public Image2D(int format, int width, int height, byte[] image) {
    }
}
