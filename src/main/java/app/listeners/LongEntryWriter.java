/*
 * Passes an ef to rn0.a along with a fixed cf, long and int, in an argument order decided by which
 * constructor built the instance.
 */
package app.listeners;

import yads.cf;
import yads.ef;
import yads.ob3;
import yads.rn0;

public final class LongEntryWriter implements ob3 {
    public final int id;
    public final cf target;
    public final long longValue;
    public final int intValue;

    public LongEntryWriter(cf target, int i, long j) {
        // This constructor takes the int before the long and sets id to 1, so invoke calls the
        // rn0.a overload that takes the int first.
        this.id = 1;
        this.target = target;
        this.longValue = j;
        this.intValue = i;
    }

    @Override
    public final void invoke(Object obj) {
        switch (this.id) {
            case 0:
                rn0.a(this.target, this.longValue, this.intValue, (ef) obj);
                return;
            default:
                rn0.a(this.target, this.intValue, this.longValue, (ef) obj);
                return;
        }
    }

    public LongEntryWriter(cf target, long j, int i) {
        // Taking the long first sets id to 0, which keeps invoke on the long-first rn0.a overload.
        this.id = 0;
        this.target = target;
        this.longValue = j;
        this.intValue = i;
    }
}
