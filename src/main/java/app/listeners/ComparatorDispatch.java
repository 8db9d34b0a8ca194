/*
 * Supplies one Comparator whose ordering rule is picked by the id given at construction: ids 0 to
 * 3 defer to static comparison methods, id 4 orders by an int field, and any other id orders byte
 * arrays.
 */
package app.listeners;

import java.util.Comparator;

import yads.a55;
import yads.m66;
import yads.mu;
import yads.nu;
import yads.q93;
import yads.r00;
import yads.u66;

public final class ComparatorDispatch implements Comparator {
    public final int id;

    public ComparatorDispatch(int i) {
        this.id = i;
    }

    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        int a;
        switch (this.id) {
            case 0:
                return nu.a((mu) obj, (mu) obj2);
            case 1:
                a = q93.a((a55) obj, (a55) obj2);
                return a;
            case 2:
                return r00.a((r00) obj, (r00) obj2);
            case 3:
                return u66.a((m66) obj, (m66) obj2);
            case 4:
                // Descending order of the b field
                x2.d_2 other = (x2.d_2) obj2;
                // For example, b values 3 and 7 give Integer.compare(7, 3) = 1, so the element
                // holding 3 sorts after the one holding 7.
                return Integer.compare(other.b, ((x2.d_2) obj).b);
            default:
                // Shorter arrays first, equal lengths compared byte by byte
                byte[] left = (byte[]) obj;
                byte[] right = (byte[]) obj2;
                // Lengths are non-negative, so their difference cannot overflow; lengths 2 and 5
                // give -3, and the loop below then never runs.
                a = left.length == right.length ? 0 : left.length - right.length;

                for(int i = 0; a == 0 && i < left.length; ++i) {
                    // Bytes are signed, so (byte) 0x80 counts as -128 and sorts below 0x7F; {1, 2}
                    // against {1, 5} stops at index 1 with 2 - 5 = -3.
                    a = left[i] - right[i];
                }
                return a;
        }
    }
}
