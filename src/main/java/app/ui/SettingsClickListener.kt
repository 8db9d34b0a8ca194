/*
 * Two flags, `busy` and `operationRunning`, with `updateButtonStates()` after each change, keep a
 * second confirm from starting while one runs. The data reset runs at once on the click thread.
 * The cache trim runs in a coroutine on the activity's `lifecycleScope` and reports back when it
 * finishes. Each path also requires the activity to be resumed.
 */
package app.ui

import android.app.ActivityManager
import android.content.Context
import android.content.DialogInterface
import android.view.View
import com.valvitix.direct.R
import dev.valvitix.prototype.GrnApplication
import dev.valvitix.prototype.SettingsActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import kotlin.coroutines.cancellation.CancellationException

/**
 * Confirm handler of the settings dialogs: mode 0 resets the app data, any other mode clears the
 * artwork cache. Both only act while [SettingsActivity.activeDialog] is the clicked dialog.
 */
class SettingsClickListener(
    val settings: SettingsActivity,
    val mode: Int,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        if (mode == 0) {
            // A reset is refused while either flag is set. `busy` is raised before the call, so
            // buttons lock at once.
            if (!settings.busy && !settings.operationRunning && settings.activeDialog === dialog && settings.isActiveAndResumed()) {
                settings.busy = true
                settings.updateButtonStates()
                settings.resetStatus.visibility = View.VISIBLE
                settings.resetStatus.setText(R.string.reset_data_running)
                val cleared = try {
                    val activityManager = settings.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                    // On success the system ends the app's process, so only the failure path below
                    // restores the UI. A thrown exception counts as failure.
                    activityManager.clearApplicationUserData()
                } catch (_: Exception) {
                    false
                }
                if (!cleared) {
                    settings.busy = false
                    settings.updateButtonStates()
                    settings.resetStatus.setText(R.string.reset_data_failed)
                }
            }
        } else {
            // The flag is raised before the coroutine starts, so a repeated confirm is ignored
            // until the result comes back.
            if (!settings.operationRunning && settings.activeDialog === dialog && settings.isActiveAndResumed()) {
                settings.operationRunning = true
                settings.updateButtonStates()
                settings.cacheStatus.visibility = View.VISIBLE
                settings.cacheStatus.setText(R.string.artwork_cache_running)
                settings.lifecycleScope.launch {
                    // `trimCache()` gives a Boolean result. Any other exception counts as a failed
                    // trim.
                    val result = try {
                        (settings.application as GrnApplication).backend.trimCache()
                    } catch (_: CancellationException) {
                        // Cancellation is rethrown, not reported as a failed trim, so a cancelled
                        // scope ends the coroutine without touching the views.
                        throw CancellationException()
                    } catch (_: Exception) {
                        false
                    }
                    // Status and buttons are updated even while the activity is paused, so they
                    // show the result when it comes back; a destroyed activity cancels this first.
                    if (!settings.isDestroyed) {
                        settings.operationRunning = false
                        settings.updateButtonStates()
                        settings.cacheStatus.setText(if (result) R.string.artwork_cache_cleared else R.string.artwork_cache_failed)
                    }
                }
            }
        }
    }
}
