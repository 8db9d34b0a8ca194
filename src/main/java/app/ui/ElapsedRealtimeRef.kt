/*
 * Supplies the device's monotonic uptime clock, which includes sleep, as a function value.
 */
package app.ui

import android.os.SystemClock

internal object ElapsedRealtimeRef : () -> Long {
    override fun invoke(): Long {
        return SystemClock.elapsedRealtime()
    }
}
