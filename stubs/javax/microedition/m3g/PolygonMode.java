/*
 * Stand-in for javax.microedition.m3g.PolygonMode (JSR-184). No served package implements M3G;
 * this plain stand-in draws nothing and holds only the members the game calls.
 */
package javax.microedition.m3g;

public class PolygonMode {
    public static final int SHADE_FLAT = 164;

    /**
     * Unlike M3G, accepts any shading value.
     */
    public void setShading(int mode) {
    }

    public void setLocalCameraLightingEnable(boolean enable) {
    }

    public void setPerspectiveCorrectionEnable(boolean enable) {
    }

    public void setTwoSidedLightingEnable(boolean enable) {
    }
}
