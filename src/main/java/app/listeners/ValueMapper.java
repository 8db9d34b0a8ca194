/*
 * Maps one value through one of 30 static converters picked by the id set at construction,
 * returning the converter's result. Ids 0 to 28 each select a fixed converter and any other id
 * selects rm1.d; several ids share a class and differ only in the method or in the cast applied to
 * the argument.
 */
package app.listeners;

import yads.g50;
import yads.hm4;
import yads.po1;
import yads.pw1;
import yads.py0;
import yads.q50;
import yads.q83;
import yads.qa1;
import yads.qk;
import yads.qt1;
import yads.qv0;
import yads.r01;
import yads.r31;
import yads.rb4;
import yads.rc1;
import yads.rm1;

public final class ValueMapper implements kotlin.jvm.functions.Function1 {
    public final int id;

    public ValueMapper(int i) {
        this.id = i;
    }

    @Override
    public final Object invoke(Object obj) {
        // Casts decide the accepted input: ids 3, 16, 17, 18 and 25 need a String, 6 a g50, 7 a
        // d8.i_2, 15 a non-null Float, and 23 and 24 a Number, while the other ids pass the object
        // through as is.
        switch (this.id) {
            case 0:
                return po1.a(obj);
            case 1:
                return po1.b(obj);
            case 2:
                return po1.c(obj);
            case 3:
                return pw1.a((String) obj);
            case 4:
                return py0.a(obj);
            case 5:
                // Only null gets past this check, since any other argument throws
                // ClassCastException, so the call always receives a null hm4.
                if (obj != null) {
                    throw new ClassCastException();
                }
                return yads.q5_2.a((hm4) null);
            case 6:
                return q50.a((g50) obj);
            case 7:
                return q83.a((d8.i_2) obj);
            case 8:
                return qa1.a(obj);
            case 9:
                return qa1.e(obj);
            case 10:
                return qa1.g(obj);
            case 11:
                return qa1.b(obj);
            case 12:
                return qa1.c(obj);
            case 13:
                return qa1.d(obj);
            case 14:
                return qa1.f(obj);
            case 15:
                return qk.a(((Float) obj).floatValue());
            case 16:
                return qt1.a((String) obj);
            case 17:
                return qv0.a((String) obj);
            case 18:
                return r01.a((String) obj);
            case 19:
                return r31.a(obj);
            case 20:
                return rb4.c(obj);
            case 21:
                return rb4.b(obj);
            case 22:
                return rb4.a(obj);
            case 23:
                return rb4.a((Number) obj);
            case 24:
                return rb4.b((Number) obj);
            case 25:
                return rc1.a((String) obj);
            case 26:
                return rm1.a(obj);
            case 27:
                return rm1.b(obj);
            case 28:
                return rm1.c(obj);
            default:
                return rm1.d(obj);
        }
    }
}
