package app.flow

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Passes on only values that differ from the one emitted before.
class BufferedFlow(@JvmField val upstream: Flow<Any?>) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        // Starts at the marker value, so the first upstream value always passes.
        val last = Ref.ObjectRef<Any?>()
        last.element = NONE
        upstream.collect(StateCollector(this, last, collector))
    }

    companion object {
        // The marker that no value has passed yet.
        @JvmField val NONE = Any()
    }
}
