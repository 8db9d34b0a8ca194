/*
 * Receives results for several MainActivity launchers through one callback class; the variant
 * fixed at construction picks how the result is cast and handled. Variants 0 to 2 expect an
 * ActivityResult and any other value expects a nullable Uri, so pairing a variant with the wrong
 * launcher fails the cast. Handling writes fields on the activity and starts work in the view
 * model's scope.
 */
package app.ui

import android.app.Activity
import android.net.Uri
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.lifecycle.viewModelScope
import dev.valvitix.prototype.MainActivity
import kotlinx.coroutines.launch

/** Activity result callbacks of [MainActivity]; [_variant] selects which result is handled. */
private class ActivityResultHandler(
    private val _variant: Int,
    private val activity: MainActivity) : ActivityResultCallback<Any?> {

    override fun onActivityResult(result: Any?) {
        when (_variant) {
            0 -> {
                val settingsResult = result as androidx.activity.result.ActivityResult
                if (settingsResult.resultCode == android.app.Activity.RESULT_OK) {
                    val vm = activity.viewModel
                    // When the session manager reports busy, the task is skipped rather than
                    // queued.
                    if (!vm.sessionManager.isBusy()) vm.viewModelScope.launch {
                        ViewModelTask(vm, null, 1).run()
                    }
                }
                // Runs whatever the result code is, so settings are reloaded even after a cancel.
                activity.viewModel.reloadSettings()
            }
            1 -> {
                val playbackResult = result as androidx.activity.result.ActivityResult
                if (playbackResult.resultCode == android.app.Activity.RESULT_OK) {
                    val vm = activity.viewModel
                    if (!vm.sessionManager.isBusy()) vm.viewModelScope.launch {
                        ViewModelTask(vm, null, 1).run()
                    }
                }
            }
            2 -> {
                val received = result as ActivityResult
                // A missing extra yields -1, which takeIf rejects like any id of zero or below, so
                // such a result changes nothing.
                val playbackId = if (received.resultCode != Activity.RESULT_OK) null
                    else received.data?.getLongExtra("channel_id", -1L)?.takeIf { it > 0 }
                if (playbackId != null) {
                    // Map the returned playback id back to its catalog row, if the page has one.
                    val catalogId = activity.viewModel.uiStateFlow.value.page.items
                        .firstOrNull { it.playbackId == playbackId }?.id ?: playbackId
                    activity.lastLaunchedChannelId = catalogId
                    if (isTelevision(activity)) activity.returningChannelId = activity.lastLaunchedChannelId
                    // A preview is handed on only when it belongs to the returned channel.
                    val adopted = received.data?.getLongExtra("preview_channel_id", -1L)
                    val generation = received.data?.getStringExtra("preview_generation")
                    activity.pendingPreviewHandoff =
                        if (adopted != null && adopted == playbackId && generation != null) adopted to generation else null
                    // Overwritten on every accepted result, and set to null when the extra is
                    // absent.
                    activity.pendingLiveHandoff = received.data?.getStringExtra("live_handoff")
                    activity.syncPlaybackMetadata = true
                    activity.viewModel.loadPage(0)
                }
            }
            else -> {
                val treeLauncher = result as Uri?
                val pendingId = activity.pendingFolderSourceId
                // Cleared before the check, so a cancelled picker with a null Uri still consumes
                // the pending id.
                activity.pendingFolderSourceId = null
                if (treeLauncher != null && pendingId != null) {
                    val vm = activity.viewModel
                    vm.viewModelScope.launch {
                        t7.c_2(vm, pendingId, treeLauncher, null, 2).run()
                    }
                }
            }
        }
    }
}
