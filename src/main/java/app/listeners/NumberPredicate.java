/*
 * Acts as a boolean check over single boxed numbers and over lists, and as a provider of an n62
 * array, with the id fixed at construction choosing which static check runs. The value check in
 * a(Object) and the list check in a(List) read the same id but use different ids, and b() ignores
 * the id.
 */
package app.listeners;

import android.graphics.drawable.AnimatedImageDrawable;

import java.util.List;

import yads.ai1;
import yads.ar1;
import yads.b31;
import yads.b91;
import yads.bc2;
import yads.bs1;
import yads.ch1;
import yads.cn1;
import yads.cu1;
import yads.cw0;
import yads.er5;
import yads.n62;
import yads.nb3;
import yads.s62;

public final class NumberPredicate implements er5, s62, nb3 {
    public final int id;

    public NumberPredicate(int i) {
        this.id = i;
    }

    public static boolean isAnimatedImageDrawable(Object obj) {
        // Returns false for null, since instanceof never matches null.
        return obj instanceof AnimatedImageDrawable;
    }

    @Override
    public boolean a(Object obj) {
        // Each case casts to Double or Long, so a value of the other type throws
        // ClassCastException; unboxing cases also throw NullPointerException on null, while ids 1,
        // 2, 3, 9, 10 and 22 pass the boxed value on without unboxing.
        switch (this.id) {
            case 0:
                return ai1.a(((Double) obj).doubleValue());
            case 1:
                return ai1.b((Double) obj);
            case 2:
                return ai1.c((Double) obj);
            case 3:
                return ai1.d((Double) obj);
            case 4:
                return ar1.a(((Long) obj).longValue());
            case 5:
                return ar1.b(((Long) obj).longValue());
            case 6:
                return ar1.c(((Long) obj).longValue());
            case 7:
                return ar1.d(((Long) obj).longValue());
            case 8:
                return ar1.e(((Long) obj).longValue());
            case 9:
                return b31.a((Long) obj);
            case 10:
                return b91.a((Long) obj);
            case 13:
                return bs1.a(((Double) obj).doubleValue());
            case 14:
                return bs1.a(((Long) obj).longValue());
            case 15:
                return bs1.b(((Long) obj).longValue());
            case 16:
                return bs1.c(((Long) obj).longValue());
            case 17:
                return bs1.d(((Long) obj).longValue());
            case 18:
                return bs1.e(((Long) obj).longValue());
            case 19:
                return bs1.f(((Long) obj).longValue());
            case 20:
                return bs1.g(((Long) obj).longValue());
            case 22:
                return ch1.a((Double) obj);
            case 23:
                return cn1.a(((Double) obj).doubleValue());
            case 24:
                return cn1.a(((Long) obj).longValue());
            case 25:
                return cn1.b(((Long) obj).longValue());
            case 28:
                return cw0.a(((Long) obj).longValue());
            // Ids 11, 12, 21, 26, 27 and any id above 28 or below 0 have no case of their own and
            // land here, reading the value as a Long.
            default:
                return cw0.b(((Long) obj).longValue());
        }
    }

    @Override
    public n62[] b() {
        return bc2.a();
    }

    @Override
    public boolean a(List list) {
        // Only ids 21 and 26 have list checks of their own; for example id 21 calls bs1.a(list),
        // while id 0 or any other id falls to cu1.a.
        int i = this.id;
        if (i != 21) {
            return i != 26 ? cu1.a(list) : cn1.a(list);
        }
        return bs1.a(list);
    }
}
