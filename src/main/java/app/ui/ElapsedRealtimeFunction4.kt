/*
 * Exposes the monotonic milliseconds-since-boot clock as a plain function.
 */
package app.ui

import android.os.SystemClock

object ElapsedRealtimeFunction4 : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
