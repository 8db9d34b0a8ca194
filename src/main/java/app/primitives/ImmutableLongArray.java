/*
 * Long-valued sequence made of a backing array plus a logical length that bounds every read.
 * equals compares lengths first and then each element through get, so arrays of different lengths
 * never reach the loop.
 */
package app.primitives;

import java.io.Serializable;

import app.util3.DrawableUtil;

import app.iptv.SourceRegistry;

public final class ImmutableLongArray implements Serializable {
    /**
     * Shared zero-length instance; toString returns [] for it before it reads the array.
     */
    public static final ImmutableLongArray EMPTY = new ImmutableLongArray(new long[0], 0);
    public final long[] values;
    /**
     * Must not exceed values.length, or get passes its bounds check and then fails on the array
     * access.
     */
    public final int length;

    public ImmutableLongArray(long[] values, int length) {
        this.values = values;
        this.length = length;
    }

    public final long get(int index) {
        DrawableUtil.checkElementIndex(index, this.length);
        return this.values[index];
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof ImmutableLongArray) {
            ImmutableLongArray immutableLongArray = (ImmutableLongArray) obj;
            if (this.length == immutableLongArray.length) {
                for (int i = 0; i < this.length; i++) {
                    if (get(i) != immutableLongArray.get(i)) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        int hash = 1;
        for (int i = 0; i < this.length; i++) {
            // Each element is turned into an int by SourceRegistry.longHash before the
            // 31-multiplier step, so the hash depends on that helper staying stable.
            hash = (hash * 31) + SourceRegistry.longHash(this.values[i]);
        }
        return hash;
    }

    @Override
    public final String toString() {
        int length = this.length;
        if (length == 0) {
            return "[]";
        }
        StringBuilder sb = new StringBuilder(length * 5);
        sb.append('[');
        sb.append(this.values[0]);
        for (int i = 1; i < this.length; i++) {
            sb.append(", ");
            sb.append(this.values[i]);
        }
        sb.append(']');
        return sb.toString();
    }
}
