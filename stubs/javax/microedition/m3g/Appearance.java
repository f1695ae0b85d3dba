/*
 * Stand-in for javax.microedition.m3g.Appearance (JSR-184). No served package implements M3G;
 * this plain stand-in draws nothing and holds only the members the game calls.
 * It keeps the compositing mode, polygon mode and textures, which the game reads back.
 */
package javax.microedition.m3g;

public class Appearance {
    private CompositingMode compositingMode;
    private PolygonMode polygonMode;
    private final Texture2D[] textures = new Texture2D[2];

    public void setCompositingMode(CompositingMode mode) {
        compositingMode = mode;
    }

    public CompositingMode getCompositingMode() {
        return compositingMode;
    }

    public void setPolygonMode(PolygonMode mode) {
        polygonMode = mode;
    }

    public PolygonMode getPolygonMode() {
        return polygonMode;
    }

    public void setTexture(int index, Texture2D texture) {
        textures[index] = texture;
    }

    public Texture2D getTexture(int index) {
        return textures[index];
    }

    /**
     * Ignores the material; M3G's Appearance keeps it for getMaterial.
     */
    public void setMaterial(Material material) {
    }

    public void setFog(Fog fog) {
    }
}
