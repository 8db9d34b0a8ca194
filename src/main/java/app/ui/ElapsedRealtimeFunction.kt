/*
 * Supplies the current elapsed-realtime clock as a reusable shared function object.
 */
package app.ui

import android.os.SystemClock

class ElapsedRealtimeFunction : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()

    companion object {
        val elapsedRealtime = ElapsedRealtimeFunction()
    }
}
