package app.listeners;

import yads.jp1;

public final class JpSupplier implements kotlin.jvm.functions.Function0 {
    public final int id;
    public final jp1 owner;

    public JpSupplier(jp1 owner, int i) {
        this.id = i;
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        // Id 0 calls jp1.a. Every other id calls jp1.b.
        switch (this.id) {
            case 0:
                return jp1.a(this.owner);
            default:
                return jp1.b(this.owner);
        }
    }
}
