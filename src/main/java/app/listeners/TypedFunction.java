/*
 * Sends one Function1 argument to an ix2.a overload chosen by id, casting it to md2 for id 0, r9
 * for id 1 and mo2 for any other id; a wrong type throws ClassCastException.
 */
package app.listeners;

import yads.ix2;
import yads.md2;
import yads.mo2;
import yads.r9;

public final class TypedFunction implements kotlin.jvm.functions.Function1 {
    public final int id;
    public final ix2 owner;

    public TypedFunction(ix2 owner, int i) {
        this.id = i;
        this.owner = owner;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.id) {
            case 0:
                return ix2.a(this.owner, (md2) obj);
            case 1:
                return ix2.a(this.owner, (r9) obj);
            default:
                return ix2.a(this.owner, (mo2) obj);
        }
    }
}
