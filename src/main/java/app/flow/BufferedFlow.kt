package app.flow

import kotlin.jvm.internal.v_2
import app.flow.h
import app.flow.i_2

// Passes on only values that differ from the one emitted before.
class BufferedFlow(@JvmField val upstream: h) : h {
    override suspend fun a(collector: i_2) {
        // Starts at the marker value, so the first upstream value always passes.
        val last = v_2(0)
        last.c = t7.i_2.a
        upstream.a(StateCollector(this, last, collector))
    }
}
