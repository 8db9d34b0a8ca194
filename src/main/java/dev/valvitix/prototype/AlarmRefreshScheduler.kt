/*
 * The application's scheduler (GrnApplication.scheduler), read by the catalogue's live preview
 * (PreviewController). The app's one alarm is the sleep timer that the player arms
 * (GrnApplication.sleepSession, ExoPlayerForwarder variant 13): when its deadline passes it runs
 * the callbacks registered in its map, on the main thread. The player registers itself while it is
 * started (PlayerAction 22); these classes do the same for the catalogue, so that a sleep timer
 * that runs out while a live preview plays also ends the preview.
 */
package dev.valvitix.prototype

import android.widget.Toast
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.valvitix.direct.R
import kotlinx.coroutines.awaitCancellation

/** Registers and removes the callbacks that the sleep timer runs when its deadline passes. */
class AlarmManagerScheduler(private val app: GrnApplication) {

    @Suppress("UNCHECKED_CAST")
    private val callbacks: LinkedHashMap<Any, Any>
        get() = app.sleepSession.holder as LinkedHashMap<Any, Any>

    fun register(owner: Any, callback: () -> Any?) {
        callbacks[owner] = callback
    }

    fun unregister(owner: Any) {
        callbacks.remove(owner)
    }
}

class AlarmRefreshScheduler(private val app: GrnApplication, private val alarms: AlarmManagerScheduler) {

    /**
     * While [activity] is started, an expiring sleep timer stops the live preview when
     * [previewRunning] reports it playing, and says so the way the player does. Suspends until the
     * activity is destroyed; the registration is dropped each time the activity stops.
     */
    suspend fun collect(activity: MainActivity, previewRunning: () -> Any?) {
        activity.repeatOnLifecycle(Lifecycle.State.STARTED) {
            alarms.register(activity) {
                if (previewRunning() == true && !activity.isFinishing) {
                    activity.previewController?.stop()
                    Toast.makeText(activity, R.string.sleep_timer_expired, Toast.LENGTH_LONG).show()
                }
                Unit
            }
            try {
                awaitCancellation()
            } finally {
                alarms.unregister(activity)
            }
        }
    }
}
