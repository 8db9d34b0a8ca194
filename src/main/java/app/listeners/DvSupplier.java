/*
 * Wraps one of three static dv0 methods as a no-argument Function0 bound to an owner: id 0 calls
 * d, id 1 calls b and any other id calls c.
 */
package app.listeners;

import yads.dv0;

public final class DvSupplier implements kotlin.jvm.functions.Function0 {
    public final int id;
    public final dv0 owner;

    public DvSupplier(dv0 owner, int i) {
        this.id = i;
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        switch (this.id) {
            case 0:
                return dv0.d(this.owner);
            case 1:
                return dv0.b(this.owner);
            default:
                return dv0.c(this.owner);
        }
    }
}
