/*
 * Wraps one of four static lw2 methods as a Function0 bound to an owner; id 0 maps to b, 1 to d, 2
 * to c and anything else to a, following no letter order.
 */
package app.listeners;

import yads.lw2;

public final class LwSupplier implements kotlin.jvm.functions.Function0 {
    public final int id;
    public final lw2 owner;

    public LwSupplier(lw2 owner, int i) {
        this.id = i;
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        switch (this.id) {
            case 0:
                return lw2.b(this.owner);
            case 1:
                return lw2.d(this.owner);
            case 2:
                return lw2.c(this.owner);
            default:
                return lw2.a(this.owner);
        }
    }
}
