package app.ui

import android.os.SystemClock

/**
 * Wraps SystemClock.elapsedRealtime, milliseconds since boot including deep sleep, as a function
 * value.
 */
class ElapsedRealtimeFunction3 : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()

    companion object {
        // Shared instance standing for SystemClock::elapsedRealtime.
        @JvmField
        val INSTANCE: () -> Long = ElapsedRealtimeFunction3()
    }
}
