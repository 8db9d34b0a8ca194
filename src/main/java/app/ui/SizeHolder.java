/*
 * Holds a fixed size and two cached float values that start as NaN until they are set.
 */
package app.ui;

public final class SizeHolder {
    public final float size;
    public float cachedFirst;
    public float cachedSecond;

    public SizeHolder(float f) {
        this.size = f;
        this.cachedFirst = Float.NaN;
        this.cachedSecond = Float.NaN;
    }
}
