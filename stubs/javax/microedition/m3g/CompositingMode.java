/*
 * Stand-in for javax.microedition.m3g.CompositingMode (JSR-184). No served package implements M3G;
 * this plain stand-in draws nothing and holds only the members the game calls.
 */
package javax.microedition.m3g;

public class CompositingMode {
    public static final int ALPHA = 64;

    public void setBlending(int mode) {
    }

    /**
     * M3G, unlike this, refuses a threshold outside 0 to 1.
     */
    public void setAlphaThreshold(float threshold) {
    }

    public void setDepthTestEnable(boolean enable) {
    }

    public void setDepthWriteEnable(boolean enable) {
    }
}
