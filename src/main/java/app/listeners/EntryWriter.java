/*
 * Hands an ef to one of two rn0 static writers together with the cf and xi3 captured at
 * construction; id 0 picks rn0.a and any other id picks rn0.b.
 */
package app.listeners;

import yads.cf;
import yads.ef;
import yads.ob3;
import yads.rn0;
import yads.xi3;

public final class EntryWriter implements ob3 {
    public final int id;
    public final xi3 data;
    public final cf value;

    public EntryWriter(cf value, xi3 data, int i) {
        this.id = i;
        this.value = value;
        this.data = data;
    }

    @Override
    public final void invoke(Object obj) {
        switch (this.id) {
            case 0:
                rn0.a(this.value, this.data, (ef) obj);
                return;
            default:
                rn0.b(this.value, this.data, (ef) obj);
                return;
        }
    }
}
