/*
 * Adapts one target object to many single-method callback interfaces. Each override casts target,
 * and usually its argument, to the types that method expects and forwards the call. The kind value
 * picks a branch only in invoke, b(Any?) and a(); the other overrides ignore it. A target or
 * argument of the wrong type fails with ClassCastException at call time.
 */
package app.listeners

import android.graphics.drawable.Drawable
import android.view.Display
import android.widget.TextView
import app.ui.ListAccessMode
import app.ui.ListFocus
import app.ui.PendingListFocus
import dev.valvitix.prototype.DirectUpdateActivity
import dev.valvitix.prototype.HomeActivity
import yads.cf
import yads.dn0
import yads.ef
import yads.fk5
import yads.fq3
import yads.hc2
import yads.hf4
import yads.hj1
import yads.j90
import yads.js
import yads.lh3
import yads.m54
import yads.mh3
import yads.ms0
import yads.mw2
import yads.n12
import yads.nk4
import yads.o06
import yads.ob3
import yads.ok4
import yads.oq5
import yads.ov
import yads.pf0
import yads.pr2
import yads.qd2
import yads.qe2
import yads.qq1
import yads.r22
import yads.rn0
import yads.rp
import yads.rr2
import yads.s22
import yads.s95
import yads.sb4
import yads.sc2
import yads.ty5
import yads.v2
import yads.vn4
import yads.vy
import yads.w32
import yads.wa4
import yads.wb2
import yads.yg3
import yads.yr4
import yads.yy5
import yads.z32
import yads.zi3

class CallbackAdapter(val kind: Int, val target: Any?) : yr4, lh3, j90, sb4, ov, vy, r22, js, ob3, pr2, p6.a_2, qe2, ok4, m54, hj1, dn0, ty5, y0.h, d.b_2 {

    override fun a_5(o: Any?): Int {
        return mh3.a(target as hc2, o as yg3)
    }

    override fun accept(o: Any?) {
        (target as v4.f0_2).b(o as w2.b_2)
    }

    override fun apply(o: Any?): Any? {
        return (target as sc2).a(o as fk5)
    }

    override fun b(e: Exception) {
        n12.a(target as n12, e)
    }

    fun c(drawable: Drawable) {
        rr2.a(target as r7.r_2, drawable)
    }

    fun d(display: Display) {
        (target as yy5).a(display)
    }

    override fun get(): Any? {
        return s95.a(target as TextView)
    }

    /**
     * Kinds 9 and 14 to 18 have their own branches. Any other kind falls through to z32.a, so the
     * target must then be a zi3.
     */
    override fun invoke(o: Any?) {
        when (kind) {
            9 -> rn0.a(target as cf, o as ef)
            14 -> (target as w32).a(o as hf4)
            15 -> w32.a(target as fq3, o as hf4)
            16 -> w32.a(target as pf0, o as hf4)
            17 -> w32.a(target as ms0, o as hf4)
            18 -> w32.a(target as o06, o as hf4)
            else -> z32.a(target as zi3, o as hf4)
        }
    }

    override fun a(l: Long): Long {
        return (target as wb2).a(l)
    }

    /**
     * Kind 25 expects a DirectUpdateActivity target; every other kind treats the target as a
     * HomeActivity.
     */
    override fun b(o: Any?) {
        when (kind) {
            25 -> {
                val updateActivity = target as DirectUpdateActivity
                DirectUpdateActivity.onPermissionResult(updateActivity, o as d.a_2)
            }
            else -> {
                val activity = target as HomeActivity
                // Returns without change when no list is being edited. Clearing the id first makes
                // a repeated call a no-op.
                val mlContext = activity.editingListId ?: return
                activity.editingListId = null
                // The pending focus targets the edited list in manage mode and is tagged with the
                // activity's current interactionCount before restoreFocus applies it.
                activity.pendingFocus = PendingListFocus(
                    focus = ListFocus(
                        listId = mlContext,
                        accessMode = ListAccessMode.MANAGE,
                    ),
                    token = activity.interactionCount,
                )
                activity.restoreFocus()
            }
        }
    }

    override fun a_4(): List<*> {
        return qq1.a(target as ArrayList<*>)
    }

    override fun a(vn: vn4): s22 {
        return oq5.a(target as s22, vn)
    }

    /**
     * Kinds 2 and 7 have their own branches; any other kind passes the target itself to wa4.a.
     */
    override fun a() {
        when (kind) {
            2 -> mw2.b(target as rp)
            7 -> qd2.a(target as v2)
            else -> wa4.a(target as wa4)
        }
    }

    override fun a(l: Long, l1: Long, l2: Long) {
        (target as nk4).a(l, l1, l2)
    }
}
