package app.ui

import android.content.Intent
import android.widget.Toast
import androidx.lifecycle.Lifecycle
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import app.backup.ChannelRow
import app.background.ParentalLock
import com.valvitix.direct.R
import dev.valvitix.prototype.MainActivity
import dev.valvitix.prototype.PlayerActivity
import dev.valvitix.prototype.SeriesActivity
import dev.valvitix.prototype.TitleDetailsActivity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Re-probes a running preview once a second while it stays the controller's current one, and
 * stops it as soon as its row is no longer current or a probe fails.
 */
private suspend fun watchPreview(
    generation: Long,
    controller: LiveHandoff,
    player: Player,
    row: ChannelRow,
    request: PreviewRequest
) {
    while (true) {
        // Leave without calling stop once a newer generation or another player has taken over, so
        // a newer preview is not stopped.
        if (generation != controller.generation || controller.player !== player) return
        delay(1000L)
        // The probe runs only while the row is still current; either failure ends the loop.
        if (!controller.isCurrent(row) || !controller.probe(row, request)) break
    }
    // Stop only a preview that is still this one; a newer preview may have replaced it during the
    // delay or probe.
    if (generation == controller.generation && controller.player === player) {
        controller.stop()
    }
}

/** Probes a freshly started preview, then reports the player's state or stops the preview. */
private suspend fun confirmPreview(
    controller: LiveHandoff,
    row: ChannelRow,
    request: PreviewRequest,
    generation: Long,
    player: ExoPlayer
) {
    val onState = controller.onState
    // A failed probe stops the preview, but only if the controller still holds this generation and
    // player.
    if (!controller.probe(row, request)) {
        if (generation == controller.generation && controller.player === player) {
            controller.stop()
        }
    } else if (generation == controller.generation && controller.player === player) {
        if (controller.isCurrent(row) && controller.matches(row, request.targets.second)) {
            // The error is checked before ended and playing, so a failed player reports FAILED,
            // not PREPARING.
            if (player.playerError != null) {
                controller.errorCode = player.playerError?.let { errorCodeOf(it) }
                controller.endWith(PreviewState.FAILED)
            } else if (player.playbackState == Player.STATE_ENDED) {
                controller.endWith(PreviewState.ENDED)
            } else if (player.isPlaying) {
                onState(PreviewState.PLAYING)
            } else {
                onState(PreviewState.PREPARING)
            }
        } else {
            // The row is no longer current or no longer matches the target, so the preview is
            // stopped.
            controller.stop()
        }
    }
}

/**
 * Resolves what a catalog row opens off the main thread, checks that the grid is still as it was
 * when the row was picked, then launches the row.
 */
private suspend fun runOpen(
    activity: MainActivity,
    generation: Long,
    state: CatalogUiState,
    lock: ParentalLock,
    row: ChannelRow
) {
    try {
        // A live row uses its probe result as both launch target and displayed entry; null means
        // nothing can be opened.
        val pair = withContext(Dispatchers.IO) {
            if (row.kind == "live") {
                probeLiveAvailability(activity, row)?.let { it to it }
            } else selectLaunchTarget(activity, row)
        }

        val currentState = activity.viewModel.uiStateFlow.value
        // The result is used only if the grid, page, generation and browsing state are unchanged
        // and the activity is resumed; otherwise it is dropped silently.
        val stillHere = generation == activity.catalogGeneration &&
            !activity.destroyed &&
            currentState.page === state.page &&
            MainActivity.browsingUnchanged(state, currentState) &&
            !currentState.pageLoading &&
            !currentState.pageFailure &&
            activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        if (!stillHere) return

        // No launch target: release the row and stay on the grid.
        if (pair == null) {
            activity.viewModel.setRowLatched(false)
            return
        }
        val (target, display) = pair
        // Both the launch target and the displayed entry must pass the parental lock.
        if (!lock.isAllowed(target.group, target.lockKey) || !lock.isAllowed(display.group, display.lockKey)) {
            // A locked target or entry reloads the first page instead of launching.
            activity.viewModel.loadPage(0)
            return
        }
        val playbackId = row.playbackId
        val selectionId = row.id
        val selectionKind = row.kind
        val launchesOwnActivity = selectionKind == "series" && playbackId == null
        // Movies and series open their synopsis first when the preference allows it.
        val showSynopsis = playbackId == null &&
            selectionKind in listOf("movie", "series") &&
            PlaybackPreferences(activity).prefs.getBoolean("synopsis_on_open", true)
        activity.lastLaunchedChannelId = selectionId
        // showSynopsis is tested first, so a series without a playback id opens details when the
        // preference is on and SeriesActivity only when it is off. channel_id carries the playback
        // id when there is one, otherwise the selection id.
        val intent = Intent(
            activity,
            when {
                showSynopsis -> TitleDetailsActivity::class.java
                launchesOwnActivity -> SeriesActivity::class.java
                else -> PlayerActivity::class.java
            }
        ).putExtra("channel_id", if (launchesOwnActivity || playbackId == null) selectionId else playbackId)
            .putExtra("zap_category", state.category)
            .putExtra("catalog_generation", state.catalogGeneration)
            .putExtra("catalog_source_id", state.sourceId)
            .putExtra("title_identity", target.uniqueKey())
        // A live entry hands its running preview over to the player; otherwise the preview stops.
        if (display.kind == "live") {
            // The handoff extra is added only when stopIfPlaying returns a buffer.
            activity.liveHandoff?.stopIfPlaying(row)?.let { buffer ->
                intent.putExtra("live_handoff", buffer)
            }
        } else activity.liveHandoff?.stop()
        if (launchesOwnActivity || showSynopsis) activity.startActivity(intent)
        else activity.openPlaybackLauncher.launch(intent)
        activity.synopsisOpen = true
    } catch (e: Exception) {
        // Cancellation is rethrown so that it is not reported as an open failure.
        if (e is CancellationException) throw e
        // The toast shows only if the grid generation is unchanged and the activity is resumed.
        if (generation == activity.catalogGeneration &&
            activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        ) {
            Toast.makeText(activity, R.string.library_open_failed, Toast.LENGTH_LONG).show()
        }
    }
}
