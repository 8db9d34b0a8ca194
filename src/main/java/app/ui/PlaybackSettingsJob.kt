/*
 * Shows the save-failure line for PlaybackSettingsActivity. Mode 0 collects the settings flow and
 * updates summaryView on each emission. Any other mode runs that collection inside
 * repeatOnLifecycle, so it starts at STARTED and is cancelled once the activity drops below it.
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
                val flow = activity.settingsModel().settings
                // collect suspends while the flow keeps emitting, so mode 0 returns only when the
                // flow completes or the coroutine is cancelled.
                flow.collect {
                    // The failure line shows only while the last save failed.
                    summaryView.visibility = if (it.failed) android.view.View.VISIBLE else android.view.View.GONE
                    if (it.failed) summaryView.setText(com.valvitix.direct.R.string.live_open_save_failed)
                }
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
