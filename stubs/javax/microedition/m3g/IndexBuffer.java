/*
 * Stand-in for javax.microedition.m3g.IndexBuffer (JSR-184). No served package implements M3G;
 * this plain stand-in draws nothing and holds only the members the game calls.
 */
package javax.microedition.m3g;

public abstract class IndexBuffer {
}
