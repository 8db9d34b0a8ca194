/*
 * Exposes SystemClock.elapsedRealtime as a () -> Long with one shared instance.
 */
package app.ui

import android.os.SystemClock

class ElapsedRealtimeFunctionB : () -> Long {
    override
    fun invoke(): Long = SystemClock.elapsedRealtime()

    companion object {
        val instance = ElapsedRealtimeFunctionB()
    }
}
