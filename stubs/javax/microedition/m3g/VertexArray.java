/*
 * Stand-in for javax.microedition.m3g.VertexArray (JSR-184). No served package implements M3G;
 * this plain stand-in draws nothing and holds only the members the game calls.
 * It keeps the data given to set() (numVertices * numComponents values).
 */
package javax.microedition.m3g;

public class VertexArray {
    private final int numComponents;
    private short[] shorts;
    private byte[] bytes;

    /** componentSize 1 keeps bytes, 2 keeps shorts. */
    public VertexArray(int numVertices, int numComponents, int componentSize) {
        this.numComponents = numComponents;
        if (componentSize == 1)
            bytes = new byte[numVertices * numComponents];
        else
            shorts = new short[numVertices * numComponents];
    }

    public void set(int firstVertex, int numVertices, short[] values) {
        // On a byte array, NullPointerException here; M3G throws IllegalStateException.
        System.arraycopy(values, 0, shorts, firstVertex * numComponents, numVertices * numComponents);
    }

    public void set(int firstVertex, int numVertices, byte[] values) {
        System.arraycopy(values, 0, bytes, firstVertex * numComponents, numVertices * numComponents);
    }
}
