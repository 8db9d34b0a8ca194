/*
 * Collects the playback settings flow from the activity's view model into the collector from
 * s7.f_2, together with summaryView. A non-zero mode wraps that collection in
 * repeatOnLifecycle(STARTED), so it restarts each time the activity starts and is cancelled when
 * it stops.
 */
package app.ui

import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import dev.valvitix.prototype.PlaybackSettingsActivity

class PlaybackSettingsJob(
    private val activity: PlaybackSettingsActivity,
    private val summaryView: TextView,
    private val mode: Int
) {
    suspend fun run(): Any? {
        return when (mode) {
            0 -> {
                val flow = activity.getViewModel2().settings
                val collector = s7.f_2(activity, summaryView, 6)
                flow.collect(collector)
            }

            else -> {
                activity.repeatOnLifecycle(Lifecycle.State.STARTED) {
                    PlaybackSettingsJob(activity, summaryView, 0).run()
                }
                Unit
            }
        }
    }
}
