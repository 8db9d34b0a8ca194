/*
 * Hands an ef to one of three rn0 static writers with a fixed cf target and int value; id 0 picks
 * a, id 1 picks b and any other id picks c.
 */
package app.listeners;

import yads.cf;
import yads.ef;
import yads.ob3;
import yads.rn0;

public final class PageEntryWriter implements ob3 {
    public final int id;
    public final cf target;
    public final int value;

    public PageEntryWriter(cf target, int i, int i2) {
        // The selector is the last constructor argument, so new PageEntryWriter(t, 5, 1) stores
        // value 5 and later calls rn0.b(t, 5, obj).
        this.id = i2;
        this.target = target;
        this.value = i;
    }

    @Override
    public final void invoke(Object obj) {
        switch (this.id) {
            case 0:
                rn0.a(this.target, this.value, (ef) obj);
                return;
            case 1:
                rn0.b(this.target, this.value, (ef) obj);
                return;
            default:
                rn0.c(this.target, this.value, (ef) obj);
                return;
        }
    }
}
