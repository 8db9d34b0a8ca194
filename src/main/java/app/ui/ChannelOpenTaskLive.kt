/*
 * The part of ChannelOpenTask.kt that the app uses: runOpen, which MainActivity.playRow launches.
 * The file's two other functions, watchPreview and confirmPreview, are private, nothing calls
 * them, and they drive a preview controller of another version (LiveHandoff, PreviewRequest,
 * PreviewState) that no file holds; this app's PreviewController watches its own preview.
 * ChannelOpenTask.kt stays beside this file as it came, out of the build.
 */
package app.ui

import android.content.Intent
import android.widget.Toast
import androidx.lifecycle.Lifecycle
import app.backup.ChannelRow
import app.background.ParentalLock
import app.home.SourceChannel
import com.valvitix.direct.R
import dev.valvitix.prototype.GrnApplication
import dev.valvitix.prototype.MainActivity
import dev.valvitix.prototype.PlayerActivity
import dev.valvitix.prototype.SeriesActivity
import dev.valvitix.prototype.TitleDetailsActivity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The probe of a live row: its channel while the row still stands in the readable selection
 * (AppContainer.loadPair reads only the selected list's current generation) as a live channel;
 * null when it is gone.
 */
private fun probeLiveAvailability(activity: MainActivity, row: ChannelRow): SourceChannel? =
    (activity.application as GrnApplication).repository.findChannel(row.id)?.takeIf { it.kind == "live" }

/**
 * What a film, series or episode row launches and what it shows: the channel of its playback id
 * when it has one (a series row that continues an episode) and the row's own channel. Null when
 * either is no longer in the readable selection.
 */
private fun selectLaunchTarget(activity: MainActivity, row: ChannelRow): Pair<SourceChannel, SourceChannel>? {
    val repository = (activity.application as GrnApplication).repository
    val display = repository.findChannel(row.id) ?: return null
    val playbackId = row.playbackId ?: return display to display
    val target = repository.findChannel(playbackId) ?: return null
    return target to display
}

/**
 * Resolves what a catalog row opens off the main thread, checks that the grid is still as it was
 * when the row was picked, then launches the row.
 */
internal suspend fun runOpen(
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
        // MainActivity holds the row only while this job runs (playJob), so returning releases it.
        if (pair == null) {
            return
        }
        val (target, display) = pair
        // Both the launch target and the displayed entry must pass the parental lock.
        if (!lock.isAllowed(target.group, target.adult) || !lock.isAllowed(display.group, display.adult)) {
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
            .putExtra("catalog_generation", state.generation)
            .putExtra("catalog_source_id", state.sourceId)
            .putExtra("title_identity", target.uniqueKey())
        // A live entry hands its running preview over to the player; otherwise the preview stops.
        if (display.kind == "live") {
            // The handoff extra is added only when stopIfPlaying returns a buffer.
            activity.previewController?.stopIfPlaying(row)?.let { buffer ->
                intent.putExtra("live_handoff", buffer)
            }
        } else activity.previewController?.stop()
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
