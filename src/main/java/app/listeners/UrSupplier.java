/*
 * Wraps one of two static ur2 methods as a Function0; id 0 passes the owner as a p7.u1_2, while
 * any other id first casts it to p7.d1_2, which fails unless the owner is that type.
 */
package app.listeners;

import yads.ur2;

public final class UrSupplier implements kotlin.jvm.functions.Function0 {
    public final int id;
    public final p7.u1_2 owner;

    public UrSupplier(p7.u1_2 owner, int i) {
        this.id = i;
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        switch (this.id) {
            case 0:
                return ur2.b(this.owner);
            default:
                return ur2.a((p7.d1_2) this.owner);
        }
    }
}
