@file:Suppress("UNCHECKED_CAST")

package androidx.lifecycle

import kotlin.coroutines.Continuation

import kotlinx.coroutines.flow.FlowCollector

/**
 * Merged suspend lambda in the call shape of [r_2]: captures, a continuation slot, then the kind
 * [m]. Only kind 3 is written here. Its one call site, app.flow2.ContextCollector, passes null in
 * the continuation slot, so the slot is not kept; the body runs each time the lambda is invoked
 * with its argument. The other kinds that call sites name are bodies found elsewhere in the tree
 * or still missing, and get no constructor here, so a call with their captures does not compile
 * into a lambda that has no body.
 */
class i0_2 private constructor(
    @JvmField val o: Any?,
    @JvmField val m: Int
) : suspend (Any?) -> Unit {

    /** Kind 3: o is the downstream collector. */
    constructor(downstream: FlowCollector<*>, continuation: Continuation<Any?>?, m: Int) : this(downstream, m)

    override suspend fun invoke(p1: Any?) {
        // Kind 3 hands each value on to the downstream collector unchanged; ContextCollector runs
        // it inside the collector's own context.
        (o as FlowCollector<Any?>).emit(p1)
    }
}
