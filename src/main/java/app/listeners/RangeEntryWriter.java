/*
 * Forwards an ef to rn0.a or rn0.b together with a fixed cf, an int and a pair of longs, choosing
 * rn0.a for id 0 and rn0.b for any other id.
 */
package app.listeners;

import yads.cf;
import yads.ef;
import yads.ob3;
import yads.rn0;

public final class RangeEntryWriter implements ob3 {
    public final int id;
    public final cf target;
    public final long end;
    public final long start;
    public final int value;

    public RangeEntryWriter(cf target, int i, long j, long j2, int i2) {
        // The selector comes last; the first long is kept as start and the second as end, and
        // invoke passes them back in that same order.
        this.id = i2;
        this.target = target;
        this.value = i;
        this.start = j;
        this.end = j2;
    }

    @Override
    public final void invoke(Object obj) {
        switch (this.id) {
            case 0:
                rn0.a(this.target, this.value, this.start, this.end, (ef) obj);
                return;
            default:
                rn0.b(this.target, this.value, this.start, this.end, (ef) obj);
                return;
        }
    }
}
