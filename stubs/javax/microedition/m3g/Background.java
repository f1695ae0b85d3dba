/*
 * Stand-in for javax.microedition.m3g.Background (JSR-184). No served package implements M3G;
 * this plain stand-in draws nothing and holds only the members the game calls.
 */
package javax.microedition.m3g;

public class Background {
    /** Sets the 0xAARRGGBB clear colour (nothing is cleared). */
    public void setColor(int argb) {
    }
}
