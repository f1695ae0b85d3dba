/*
 * Stand-in for javax.microedition.m3g.Camera (JSR-184). No served package implements M3G;
 * this plain stand-in draws nothing and holds only the members the game calls.
 */
package javax.microedition.m3g;

public class Camera {
    /**
     * M3G, unlike this, refuses a fovy outside 0 to 180.
     */
    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
    }
}
