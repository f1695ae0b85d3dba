/*
 * Stand-in for javax.microedition.m3g.Texture2D (JSR-184). No served package implements M3G;
 * this plain stand-in draws nothing and holds only the members the game calls.
 * setFiltering refuses values outside the JSR-184 range, as the game falls back when it does.
 */
package javax.microedition.m3g;

public class Texture2D {
    public static final int FILTER_BASE_LEVEL = 208;
    public static final int FILTER_LINEAR = 209;
    public static final int FILTER_NEAREST = 210;
    public static final int FUNC_REPLACE = 228;

    /**
     * Unlike M3G, takes sizes that are not powers of two.
     */
    public Texture2D(Image2D image) {
        if (image == null)
            throw new NullPointerException();
    }

    public void setFiltering(int levelFilter, int imageFilter) {
        if (levelFilter < FILTER_BASE_LEVEL || levelFilter > FILTER_NEAREST
                || imageFilter < FILTER_LINEAR || imageFilter > FILTER_NEAREST)
            throw new IllegalArgumentException();
    }

    public void setBlending(int func) {
    }
}
