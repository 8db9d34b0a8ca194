/*
 * Exposes the milliseconds-since-boot clock, deep sleep included, as one shared callable returning
 * a boxed Long.
 */
package app.ui

import android.os.SystemClock

/** Supplies [SystemClock.elapsedRealtime] as a function value. */
class ElapsedRealtimeSupplier : () -> Any {
    override operator fun invoke(): Any = SystemClock.elapsedRealtime()

    companion object {
        @JvmField
        val elapsedRealtimeClock = ElapsedRealtimeSupplier()
    }
}
