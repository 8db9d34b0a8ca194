package app.listeners;

import yads.aq2;
import yads.f34;
import yads.kq4;
import yads.l14;
import yads.oa3;

public final class KeyedSupplier implements kotlin.jvm.functions.Function0 {
    public final int id;
    public final kq4 key;

    public KeyedSupplier(kq4 key, int i) {
        this.id = i;
        this.key = key;
    }

    @Override
    public final Object invoke() {
        // Each id sends the same key to a different static lookup. Ids above 3 or below 0 use oa3.
        switch (this.id) {
            case 0:
                return aq2.a(this.key);
            case 1:
                return f34.a(this.key);
            case 2:
                return l14.a(this.key);
            default:
                return oa3.a(this.key);
        }
    }
}
