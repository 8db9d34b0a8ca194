/*
 * Read-only list of ints backed by an array whose first length slots are the elements. of() copies
 * its arguments, so later changes to the caller's array do not reach the instance. get, equals,
 * hashCode and toString read only the first length slots, so trailing slots in the backing array
 * play no part.
 */
package app.primitives;

import java.io.Serializable;

import app.util3.DrawableUtil;

public final class ImmutableIntArray implements Serializable {
    /**
     * Shared zero-length instance.
     */
    public static final ImmutableIntArray EMPTY = new ImmutableIntArray(new int[0], 0);
    public final int[] values;
    public final int length;

    /**
     * Stores the array without copying; length may be smaller than values.length.
     */
    public ImmutableIntArray(int[] values, int length) {
        this.values = values;
        this.length = length;
    }

    public static ImmutableIntArray of(int... elements) {
        int length = elements.length;
        DrawableUtil.checkArgument("the total number of elements must fit in an int", length <= 2147483646);
        int[] copy = new int[length];
        System.arraycopy(elements, 0, copy, 0, length);
        return new ImmutableIntArray(copy, copy.length);
    }

    public final int get(int index) {
        // The index is checked against length, not the backing array's size, so slots past length
        // cannot be read.
        DrawableUtil.checkElementIndex(index, this.length);
        return this.values[index];
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof ImmutableIntArray) {
            ImmutableIntArray immutableIntArray = (ImmutableIntArray) obj;
            // Equal lengths and equal elements are enough; the backing arrays may differ in size.
            if (this.length == immutableIntArray.length) {
                for (int i = 0; i < this.length; i++) {
                    if (get(i) != immutableIntArray.get(i)) {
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
            // Same 31-based scheme as Arrays.hashCode over the used slots; [1, 2] gives
            // (1*31+1)*31+2 = 994.
            hash = (hash * 31) + this.values[i];
        }
        return hash;
    }

    @Override
    public final String toString() {
        int length = this.length;
        if (length == 0) {
            return "[]";
        }
        // Reserves about five characters per element so most arrays print without regrowing the
        // builder.
        StringBuilder sb = new StringBuilder(length * 5);
        sb.append('[');
        // The first element is written before the loop so ", " appears only between elements.
        sb.append(this.values[0]);
        for (int i = 1; i < this.length; i++) {
            sb.append(", ");
            sb.append(this.values[i]);
        }
        sb.append(']');
        return sb.toString();
    }
}
