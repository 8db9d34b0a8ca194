/*
 * Keeps the history settings screen in step with its view model: the cloud status text, the error
 * line and a numbered device list are refreshed on every state emission while the screen is
 * started.
 */
package app.ui

import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.valvitix.direct.R
import dev.valvitix.prototype.HistorySettingsActivity

internal suspend fun HistorySettingsActivity.run() {
    // Collection stops when the activity stops and starts again on start, so no views are updated
    // while it is in the background.
    repeatOnLifecycle(Lifecycle.State.STARTED) {
        viewModel.state.collect {
            val status = when (it.sync) {
                is CloudSyncStatus.Synced -> R.string.cloud_status_synced
                is CloudSyncStatus.Syncing -> R.string.cloud_status_waiting
                is CloudSyncStatus.NotSynced -> R.string.cloud_status_device_sync
            }
            cloudStatus.text = getString(status)
            errorText.visibility = if (it.sync !is CloudSyncStatus.Synced) View.VISIBLE else View.GONE
            errorText.text = getString(
                R.string.history_sync_failed,
                it.holderError ?: getString(R.string.cloud_status_change_rejected),
            )
            // Labels count from one, so the device at index 0 is shown as item 1.
            devices.setItems(it.devices.mapIndexed { index, device ->
                LabelItem(index + 1, DialogViews.primaryLabel(device.name, device.identifier, this@run))
            })
        }
    }
}
