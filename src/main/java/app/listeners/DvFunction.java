/*
 * Turns one Function1 call into a dv0.a call on the stored ArrayDeque; id 0 casts the argument to
 * jv0 and any other id casts it to ke1.
 */
package app.listeners;

import yads.dv0;
import yads.jv0;
import yads.ke1;

public final class DvFunction implements kotlin.jvm.functions.Function1 {
    public final int id;
    public final kotlin.collections.ArrayDeque queue;

    public DvFunction(kotlin.collections.ArrayDeque queue, int i) {
        this.id = i;
        this.queue = queue;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.id) {
            case 0:
                return dv0.a(this.queue, (jv0) obj);
            default:
                return dv0.a(this.queue, (ke1) obj);
        }
    }
}
