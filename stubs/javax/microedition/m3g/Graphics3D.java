/*
 * Stand-in for javax.microedition.m3g.Graphics3D (JSR-184). No served package implements M3G;
 * this plain stand-in draws nothing and holds only the members the game calls.
 * render() only counts its calls in renderCount, so a test can see that a render pass ran.
 */
package javax.microedition.m3g;

public class Graphics3D {
    /** Number of render() calls so far. */
    public static int renderCount;

    private static Graphics3D instance;
    private Object target;

    private Graphics3D() {
    }

    public static Graphics3D getInstance() {
        if (instance == null)
            instance = new Graphics3D();
        return instance;
    }

    /** Binds a javax.microedition.lcdui.Graphics (or Image2D); a second bind without release is refused. */
    public void bindTarget(Object target) {
        if (target == null)
            throw new NullPointerException();
        if (this.target != null)
            throw new IllegalStateException();
        this.target = target;
    }

    public void releaseTarget() {
        target = null;
    }

    public void setCamera(Camera camera, Transform transform) {
    }

    public void clear(Background background) {
    }

    /**
     * Counts a call even with no bound target; M3G throws IllegalStateException then.
     */
    public void render(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance, Transform transform) {
        renderCount++;
    }
}
