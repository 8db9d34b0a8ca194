/*
 * Fixed-size List view of array slots from start inclusive to end exclusive. Values are boxed on
 * read, and set writes straight into the array. Indexes that callers pass are relative to start
 * and are checked against size(), which is end minus start. Views made by subList share the same
 * array, so a write through one view shows in all of them.
 */
package app.primitives;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.Collections;
import java.util.List;
import java.util.RandomAccess;

import app.util3.DrawableUtil;

import app.iptv.AppUtils;

public final class IntArrayView extends AbstractList implements RandomAccess, Serializable {
    public final int[] array;
    public final int start;
    public final int end;

    public IntArrayView(int start, int end, int[] array) {
        this.array = array;
        this.start = start;
        this.end = end;
    }

    /**
     * AppUtils.indexOf searches only between start and end; a non-Integer argument always gives
     * false.
     */
    @Override
    public boolean contains(Object obj) {
        if (obj instanceof Integer) {
            int intValue = ((Integer) obj).intValue();
            int from = this.start;
            int to = this.end;
            if (AppUtils.indexOf(intValue, from, to, this.array) != -1) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // Two views are compared slot by slot at their own offsets, so views over different arrays
        // or positions can still be equal; any other object goes to AbstractList.equals.
        if (obj instanceof IntArrayView) {
            IntArrayView intArrayView = (IntArrayView) obj;
            int size = size();
            if (intArrayView.size() != size) {
                return false;
            }
            for (int i = 0; i < size; i++) {
                if (this.array[this.start + i] != intArrayView.array[intArrayView.start + i]) {
                    return false;
                }
            }
            return true;
        }
        return super.equals(obj);
    }

    @Override
    public Object get(int index) {
        DrawableUtil.checkElementIndex(index, size());
        return Integer.valueOf(this.array[this.start + index]);
    }

    @Override
    public int hashCode() {
        // Uses the List.hashCode formula, so a view and an ArrayList holding the same Integers
        // hash alike, which matches the equality fallback.
        int hash = 1;
        for (int i = this.start; i < this.end; i++) {
            hash = (hash * 31) + this.array[i];
        }
        return hash;
    }

    @Override
    public int indexOf(Object obj) {
        int offset;
        if (obj instanceof Integer) {
            int intValue = ((Integer) obj).intValue();
            int to = this.end;
            int from = this.start;
            // The search returns an array position, and subtracting start makes it relative to the
            // view: with start 2 and a match in slot 3, the result is 1.
            int indexOf = AppUtils.indexOf(intValue, from, to, this.array);
            if (indexOf >= 0) {
                offset = from;
                return indexOf - offset;
            }
        }
        return -1;
    }

    @Override
    public boolean isEmpty() {
        // Views from subList are never empty, because an empty range there yields the shared empty
        // list instead.
        return false;
    }

    @Override
    public int lastIndexOf(Object obj) {
        if (obj instanceof Integer) {
            int intValue = ((Integer) obj).intValue();
            // Scans backward from end - 1 and stops below start, so the result is -1 when no slot
            // matches.
            int i = this.end - 1;
            while (true) {
                if (i < this.start) {
                    i = -1;
                    break;
                }
                if (this.array[i] == intValue) {
                    break;
                }
                i--;
            }
            if (i >= 0) {
                return i - this.start;
            }
            return -1;
        }
        return -1;
    }

    @Override
    public Object set(int index, Object element) {
        Integer num = (Integer) element;
        DrawableUtil.checkElementIndex(index, size());
        int position = this.start + index;
        int previous = this.array[position];
        // Throws NullPointerException on a null element before the array is changed.
        num.getClass();
        this.array[position] = num;
        return previous;
    }

    @Override
    public int size() {
        return this.end - this.start;
    }

    @Override
    public List subList(int fromIndex, int toIndex) {
        DrawableUtil.checkPositionIndexes(fromIndex, toIndex, size());
        if (fromIndex == toIndex) {
            return Collections.EMPTY_LIST;
        }
        int[] array = this.array;
        int start = this.start;
        // Offsets are shifted by start, so subList(1, 3) of a view that starts at 2 covers array
        // slots 3 and 4.
        return new IntArrayView(fromIndex + start, start + toIndex, array);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(size() * 5);
        sb.append('[');
        // Reads the first slot without a size check, which relies on the view being non-empty.
        sb.append(this.array[this.start]);
        int i = this.start;
        while (true) {
            i++;
            if (i >= this.end) {
                break;
            }
            sb.append(", ");
            sb.append(this.array[i]);
        }
        sb.append(']');
        return sb.toString();
    }
}
