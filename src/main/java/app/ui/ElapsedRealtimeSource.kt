/*
 * Exposes the elapsed-realtime clock, in milliseconds since boot, as a no-argument function
 * returning a boxed Long.
 */
package app.ui

import android.os.SystemClock

/** Function reference to [SystemClock.elapsedRealtime]. */
internal class ElapsedRealtimeSource : () -> Any {
    override fun invoke(): Any {
        return SystemClock.elapsedRealtime()
    }

    companion object {
        @JvmField
        val ELAPSED_REALTIME = ElapsedRealtimeSource()
    }
}
