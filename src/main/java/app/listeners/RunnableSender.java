/*
 * Defers one of three calls on a qj3 to a Runnable, passing the target, info and data captured at
 * construction in that order.
 */
package app.listeners;

import yads.qj3;
import yads.rj3;
import yads.vb3;
import yads.xi3;

public final class RunnableSender implements Runnable {
    public final int id;
    public final vb3 info;
    public final rj3 target;
    public final xi3 data;
    public final qj3 value;

    public RunnableSender(qj3 value, rj3 target, vb3 info, xi3 data, int i) {
        this.id = i;
        this.value = value;
        this.target = target;
        this.info = info;
        this.data = data;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Id 0 runs value.b, id 1 runs value.a and any other id runs value.c; the fields are
        // final, so every run repeats the same call on the same objects.
        switch (this.id) {
            case 0:
                this.value.b(this.target, this.info, this.data);
                return;
            case 1:
                this.value.a(this.target, this.info, this.data);
                return;
            default:
                this.value.c(this.target, this.info, this.data);
                return;
        }
    }
}
