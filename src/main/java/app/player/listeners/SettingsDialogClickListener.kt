/*
 * Runs the action confirmed in a SettingsActivity dialog: mode 0 clears all app data, and any
 * other mode starts artwork caching. Each path first sets its running flag, refreshes the controls
 * and shows a status line, then starts the work.
 */
package app.player.listeners

import android.app.ActivityManager
import android.content.Context
import android.content.DialogInterface
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.valvitix.direct.R
import kotlinx.coroutines.launch

class SettingsDialogClickListener(
    val activity: SettingsActivity,
    val mode: Int
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        when (mode) {
            0 -> activity.run {
                // Clicks from a dialog that is no longer the activity's current one are ignored,
                // as are clicks while either job runs.
                if (resetRunning || cacheRunning || this.dialog !== dialog || !canStart()) return
                resetRunning = true
                refreshControls()
                resetStatus.apply {
                    visibility = View.VISIBLE
                    setText(R.string.reset_data_running)
                }
                // A thrown exception counts as failure, and only a failure undoes the running
                // state here.
                val result = try {
                    (getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).clearApplicationUserData()
                } catch (e: Exception) {
                    false
                }
                if (!result) {
                    resetRunning = false
                    refreshControls()
                    resetStatus.setText(R.string.reset_data_failed)
                }
            }
            else -> activity.run {
                if (cacheRunning || this.dialog !== dialog || !canStart()) return
                cacheRunning = true
                refreshControls()
                cacheStatus.apply {
                    visibility = View.VISIBLE
                    setText(R.string.artwork_cache_running)
                }
                // Caching runs in lifecycleScope, so it is cancelled if the activity is destroyed.
                lifecycleScope.launch { cacheArtwork(activity) }
            }
        }
    }
}
