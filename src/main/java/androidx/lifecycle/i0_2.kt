@file:Suppress("UNCHECKED_CAST")

package androidx.lifecycle

import android.app.Application
import app.ui.VpnManager
import kotlin.coroutines.Continuation

import kotlinx.coroutines.flow.FlowCollector

/**
 * Merged suspend lambda in the call shape of [r_2]: captures, a continuation slot, then the kind
 * [m]. The call sites pass null in the continuation slot, so the slot is not kept; the body runs
 * each time the lambda is invoked with its argument. Kinds written here: 3 (app.flow2.
 * ContextCollector) and 26 (Home). The other kinds that call sites name are bodies found elsewhere
 * in the tree or still missing.
 */
class i0_2(
    /** Kind 3: the downstream collector; kind 26: the activity. */
    @JvmField val o: Any?,
    /** Kind 26: the application. */
    @JvmField val p: Any?,
    continuation: Continuation<Any?>?,
    @JvmField val m: Int
) : suspend (Any?) -> Unit {

    constructor(o: Any?, continuation: Continuation<Any?>?, m: Int) : this(o, null, continuation, m)

    override suspend fun invoke(p1: Any?) {
        when (m) {
            // Kind 3 hands each value on to the downstream collector unchanged; ContextCollector
            // runs it inside the collector's own context.
            3 -> (o as FlowCollector<Any?>).emit(p1)
            // Home's refresh of the VPN trial state, at most once a minute until it is initialized.
            26 -> VpnManager.refresh(p as Application)
            else -> throw IllegalStateException("unknown kind")
        }
    }
}
