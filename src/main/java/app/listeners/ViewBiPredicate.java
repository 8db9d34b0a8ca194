/*
 * Adapts one of two ww1 static checks to Function2, fixing an owner and a uv item and taking a
 * View and a jv0 per call; id 0 calls ww1.b and any other id ww1.a.
 */
package app.listeners;

import android.view.View;

import yads.jv0;
import yads.uv;
import yads.ww1;

public final class ViewBiPredicate implements kotlin.jvm.functions.Function2 {
    public final int id;
    public final uv item;
    public final ww1 owner;

    public ViewBiPredicate(ww1 owner, uv item, int i) {
        this.id = i;
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        boolean b;
        int id = this.id;
        // Both casts run before the switch, so a wrong argument type fails whatever the id; the
        // boolean result is boxed to fit the Function2 return type.
        View view = (View) obj;
        jv0 state = (jv0) obj2;
        switch (id) {
            case 0:
                b = ww1.b(this.owner, this.item, view, state);
                break;
            default:
                b = ww1.a(this.owner, this.item, view, state);
                break;
        }
        return Boolean.valueOf(b);
    }
}
