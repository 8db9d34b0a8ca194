/*
 * Exposes one of two static tx2 methods as a no-argument Function0 bound to an owner: id 0 calls
 * tx2.a and any other id calls tx2.b.
 */
package app.listeners;

import yads.tx2;

public final class TransactionSupplier implements kotlin.jvm.functions.Function0 {
    public final int id;
    public final tx2 owner;

    public TransactionSupplier(tx2 owner, int i) {
        this.id = i;
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        switch (this.id) {
            case 0:
                return tx2.a(this.owner);
            default:
                return tx2.b(this.owner);
        }
    }
}
