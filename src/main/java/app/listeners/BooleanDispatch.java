/*
 * Maps one Function1 call to one of four qq1 static methods chosen by the id given at
 * construction, casting the argument to the type that branch expects.
 */
package app.listeners;

import yads.qq1;
import yads.wq1;

public final class BooleanDispatch implements kotlin.jvm.functions.Function1 {
    public final int id;
    public final wq1 owner;

    public BooleanDispatch(wq1 owner, int i) {
        this.id = i;
        this.owner = owner;
    }

    @Override
    public final Object invoke(Object obj) {
        // Id 0 and any id other than 0 to 2 unbox a Boolean, so null throws NullPointerException
        // and a non-Boolean throws ClassCastException; id 2 unboxes an Integer, and id 1 passes
        // the object as is.
        switch (this.id) {
            case 0:
                return qq1.b(this.owner, ((Boolean) obj).booleanValue());
            case 1:
                return qq1.a(this.owner, obj);
            case 2:
                return qq1.a(this.owner, ((Integer) obj).intValue());
            default:
                return qq1.a(this.owner, ((Boolean) obj).booleanValue());
        }
    }
}
