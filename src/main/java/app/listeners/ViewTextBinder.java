/*
 * Passes a fixed tv0 owner and View, plus one argument per call, to a tv0.a overload: id 0 casts
 * the argument to ov0 and any other id casts it to String.
 */
package app.listeners;

import android.view.View;

import yads.ov0;
import yads.tv0;

public final class ViewTextBinder implements kotlin.jvm.functions.Function1 {
    public final int id;
    public final tv0 owner;
    public final View value;

    public ViewTextBinder(tv0 owner, View view, int i) {
        this.id = i;
        this.owner = owner;
        this.value = view;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.id) {
            case 0:
                return tv0.a(this.owner, this.value, (ov0) obj);
            default:
                return tv0.a(this.owner, this.value, (String) obj);
        }
    }
}
