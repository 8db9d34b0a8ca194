@file:Suppress("UNCHECKED_CAST")

package androidx.lifecycle

import kotlin.coroutines.Continuation

import kotlinx.coroutines.flow.FlowCollector

/**
 * Merged suspend lambda in the call shape of [r_2]: captures, a continuation slot, then the kind
 * [m]. Only kind 3 is written here. Its one call site, app.flow2.ContextCollector, passes null in
 * the continuation slot, so the slot is not kept; the body runs each time the lambda is invoked
 * with its argument. The other kinds that call sites name are bodies found elsewhere in the tree
 * or still missing; the constructor takes only kind 3's capture, so a call with their captures
 * does not compile into a lambda that has no body.
 */
class i0_2(
    /** Kind 3: the downstream collector. */
    @JvmField val o: FlowCollector<*>,
    continuation: Continuation<Any?>?,
    @JvmField val m: Int
) : suspend (Any?) -> Unit {

    override suspend fun invoke(p1: Any?) {
        // Kind 3 hands each value on to the downstream collector unchanged; ContextCollector runs
        // it inside the collector's own context.
        (o as FlowCollector<Any?>).emit(p1)
    }
}
