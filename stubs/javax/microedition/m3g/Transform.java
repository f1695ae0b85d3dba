/*
 * Stand-in for javax.microedition.m3g.Transform (JSR-184). No served package implements M3G;
 * this plain stand-in holds only what the game calls. It keeps the 4x4 matrix it is given.
 */
package javax.microedition.m3g;

public class Transform {
    private final float[] matrix = new float[16];

    public Transform() {
        matrix[0] = matrix[5] = matrix[10] = matrix[15] = 1f;
    }

    /** Sets the 16 row-major matrix elements. */
    public void set(float[] m) {
        // A short array throws IndexOutOfBoundsException here, IllegalArgumentException in M3G.
        System.arraycopy(m, 0, matrix, 0, 16);
    }

    /** Copies the 16 row-major matrix elements out. */
    public void get(float[] m) {
        System.arraycopy(matrix, 0, m, 0, 16);
    }
}
