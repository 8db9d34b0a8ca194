/*
 * Exposes SystemClock.elapsedRealtime as a Function0<Long> by delegation, so any () -> Long clock
 * parameter can be given milliseconds since boot.
 */
package app.player.listeners

import android.os.SystemClock

object ElapsedRealtimeFunction :
        Function0<Long> by SystemClock::elapsedRealtime
