/*
 * Binds a target and two ints so one object can serve two interfaces: a(int) treats the target as
 * an as and adds a third index, while invoke treats it as a cf.
 */
package app.listeners;

import yads.as;
import yads.cf;
import yads.ef;
import yads.je5;
import yads.ob3;
import yads.rn0;

public final class IndexAdapter implements je5, ob3 {
    public final Object target;
    public final int firstIndex;
    public final int secondIndex;

    public IndexAdapter(Object obj, int i, int i2) {
        this.target = obj;
        this.firstIndex = i;
        this.secondIndex = i2;
    }

    public int a(int i) {
        // Throws ClassCastException unless target is an as; invoke likewise needs a cf.
        return ((as) this.target).a(this.firstIndex, this.secondIndex, i);
    }

    @Override
    public void invoke(Object obj) {
        rn0.a((cf) this.target, this.firstIndex, this.secondIndex, (ef) obj);
    }
}
