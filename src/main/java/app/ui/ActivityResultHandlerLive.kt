package app.ui

import android.app.Activity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.lifecycle.viewModelScope
import dev.valvitix.prototype.MainActivity
import kotlinx.coroutines.launch

/**
 * Activity result callbacks of [MainActivity]; [_variant] selects which result is handled. The live
 * part of ActivityResultHandler.kt: variants 1 (playback settings) and 2 (the player's return),
 * which MainActivity registers. Variants 0 and 3 (another version's settings screen and folder
 * picker, through a ViewModelTask and a t7.c_2 lambda that no file holds) are registered by
 * nothing; ActivityResultHandler.kt stays as it came, out of the build.
 */
class ActivityResultHandler(
    private val _variant: Int,
    private val activity: MainActivity) : ActivityResultCallback<Any?> {

    override fun onActivityResult(result: Any?) {
        when (_variant) {
            1 -> {
                val playbackResult = result as androidx.activity.result.ActivityResult
                if (playbackResult.resultCode == android.app.Activity.RESULT_OK) {
                    val vm = activity.viewModel
                    if (!vm.sessionManager.isBusy()) vm.viewModelScope.launch {
                        vm.loadSelection()
                    }
                }
            }
            else -> {
                val received = result as ActivityResult
                // A non-OK result or a missing or non-positive id gives null, and nothing below
                // runs.
                val playbackId = if (received.resultCode != Activity.RESULT_OK) null
                    else received.data?.getLongExtra("channel_id", -1L)?.takeIf { it > 0 }
                if (playbackId != null) {
                    // Map the returned playback id back to its catalog row, if the page has one.
                    val catalogId = activity.viewModel.uiStateFlow.value.page.rows
                        .firstOrNull { it.playbackId == playbackId }?.id ?: playbackId
                    activity.lastLaunchedChannelId = catalogId
                    if (DialogViews.isTelevision(activity)) activity.returningChannelId = activity.lastLaunchedChannelId
                    // A preview is handed on only when it belongs to the returned channel.
                    val adopted = received.data?.getLongExtra("preview_channel_id", -1L)
                    val generation = received.data?.getStringExtra("preview_generation")
                    activity.pendingPreviewHandoff =
                        if (adopted != null && adopted == playbackId && generation != null) adopted to generation else null
                    activity.pendingLiveHandoff = received.data?.getStringExtra("live_handoff")
                    activity.syncPlaybackMetadata = true
                    activity.viewModel.loadPage(0)
                }
            }
        }
    }
}
