/*
 * Wraps one of 30 static ej0 calls as a no-argument Function0, choosing the call by the id fixed
 * at construction and returning its result. The owner is the only argument each call receives.
 */
package app.listeners;

import yads.ej0;

public final class ClearCacheTask implements kotlin.jvm.functions.Function0 {
    public final int id;
    public final ej0 owner;

    public ClearCacheTask(ej0 owner, int i) {
        this.id = i;
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        // Ids 0 to 28 map to distinct methods in no letter order, for example id 12 runs
        // ej0.e(owner), so renumbering a case redirects every task already built with that id; any
        // id outside the range, such as 29 or -1, falls through to ej0.a.
        switch (id) {
            case 0:
                return ej0.h(owner);
            case 1:
                return ej0.z(owner);
            case 2:
                return ej0.o(owner);
            case 3:
                return ej0.D(owner);
            case 4:
                return ej0.y(owner);
            case 5:
                return ej0.G(owner);
            case 6:
                return ej0.s(owner);
            case 7:
                return ej0.x(owner);
            case 8:
                return ej0.w(owner);
            case 9:
                return ej0.p(owner);
            case 10:
                return ej0.r(owner);
            case 11:
                return ej0.q(owner);
            case 12:
                return ej0.e(owner);
            case 13:
                return ej0.g(owner);
            case 14:
                return ej0.A(owner);
            case 15:
                return ej0.f(owner);
            case 16:
                return ej0.l(owner);
            case 17:
                return ej0.F(owner);
            case 18:
                return ej0.d(owner);
            case 19:
                return ej0.k(owner);
            case 20:
                return ej0.j(owner);
            case 21:
                return ej0.i(owner);
            case 22:
                return ej0.m(owner);
            case 23:
                return ej0.n(owner);
            case 24:
                return ej0.b(owner);
            case 25:
                return ej0.C(owner);
            case 26:
                return ej0.B(owner);
            case 27:
                return ej0.t(owner);
            case 28:
                return ej0.u(owner);
            default:
                return ej0.a(owner);
        }
    }
}
