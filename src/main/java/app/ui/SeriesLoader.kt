/*
 * Loads one of two things, chosen by the constructor used: a channel preview into a player owned
 * by a PreviewController, or a series with its episodes into a SeriesActivity. The preview path
 * resolves its source on the IO dispatcher, then rechecks the owner's request token after each
 * suspension so that a newer request makes this load stop. It then takes a warm player or creates
 * one, waits until the player is ready, starts playback and launches a monitor. The series path
 * loads on IO and updates views outside those blocks; on failure it cancels the request and shows
 * either a blocked, error-with-retry or unavailable state.
 */
package app.ui

import android.view.View

import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer

import app.backup.ChannelRow

import com.valvitix.direct.R

import dev.valvitix.prototype.SeriesActivity

import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import model.Series

import util.ProviderKeys

/**
 * Runs one of two loads: the channel preview of a [PreviewController], or the
 * content of a [SeriesActivity].
 */
class SeriesLoader {
    /**
     * Request token for preview mode, compared against owner.requestToken; series mode sets it to
     * -1 and never reads it, because loadSeries uses its own local channelId.
     */
    private val channelId: Long
    private lateinit var owner: PreviewController
    private lateinit var row: ChannelRow
    /**
     * Used only as the lookup key for a warm player; loadSeries makes its own UUID instead.
     */
    private lateinit var requestId: String

    /**
     * Set only by the series constructor, while the preview fields above are set only by the
     * preview constructor; reading the other mode's lateinit fields throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var activity: SeriesActivity
    private val expectedSeries: Series?
    private val expectedKey: String?
    private val previewMode: Boolean

    constructor(channelId: Long, owner: PreviewController, row: ChannelRow, requestId: String) {
        this.channelId = channelId
        this.owner = owner
        this.row = row
        this.requestId = requestId
        this.expectedSeries = null
        this.expectedKey = null
        this.previewMode = true
    }

    /**
     * A null expectedSeries turns off the identity check in loadSeries.
     */
    constructor(activity: SeriesActivity, expectedSeries: Series?, expectedKey: String?) {
        this.channelId = -1L
        this.activity = activity
        this.expectedSeries = expectedSeries
        this.expectedKey = expectedKey
        this.previewMode = false
    }

    suspend fun load() {
        if (previewMode) {
            loadPreview()
        } else {
            loadSeries()
        }
    }

    private suspend fun loadPreview() {
        try {
            val preview = withContext(Dispatchers.IO) { owner.resolvePreview(row) }
            // A newer request took over while the source was resolving.
            if (channelId != owner.requestToken) return
            if (preview == null) {
                owner.setState(PreviewState.FAILED)
                return
            }
            // A preview that resolved but whose row is no longer active or playable clears the
            // owner instead of failing.
            if (!owner.isActive(row) || !owner.canPlay(row, preview.entry.second)) {
                owner.reset()
                return
            }
            // A warm player already has its media set, so setMediaItem and prepare run only when a
            // new player is created.
            val warm = owner.services.warmPlayers.take(requestId, row.id, preview.entry, preview.key)
            val player: ExoPlayer = warm ?: owner.createPlayer()
            PlayerSetup.configure(player)
            owner.preview = preview
            owner.player = player
            owner.services.session().previewActive = true
            owner.playerView.player = player
            owner.playerView.visibility = View.VISIBLE
            (player as c1.i0_2).v0()
            val listener = PreviewPlayerListener(channelId, owner, player, row, preview)
            owner.listener = listener
            player.addListener(listener)
            if (warm == null) {
                player.setMediaItem(MediaItem.fromUri(preview.entry.second.url))
                player.prepare()
            }
            // The owner is reset only if this is still the current request, so a stale load never
            // clears a newer preview.
            if (!owner.awaitReady(row, preview)) {
                if (channelId == owner.requestToken) {
                    owner.reset()
                }
                return
            }
            if (channelId != owner.requestToken) return
            // Another load or a reset may have replaced the owner's player during the wait.
            if (owner.player !== player) return
            if (owner.isActive(row) && owner.canPlay(row, preview.entry.second)) {
                player.playWhenReady = true
                if (warm == null) {
                    player.prepare()
                }
                owner.job = owner.host.lifecycleScope.launch {
                    PreviewMonitor(channelId, owner, player, row, preview).run()
                }
                return
            }
            owner.reset()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (channelId == owner.requestToken) {
                owner.setState(PreviewState.FAILED)
            }
        }
    }

    private suspend fun loadSeries() {
        val requestId = UUID.randomUUID().toString()
        // Falls back to -1 when the intent has no channel_id extra.
        val channelId = activity.intent.getLongExtra("channel_id", -1L)
        try {
            val loaded = withContext(Dispatchers.IO) { activity.loadSeries(channelId) }
                ?: throw IllegalStateException("Missing series")
            val key = loaded.first
            val series = loaded.second
            // For example, if the loaded key differs from expectedKey, the page shows unavailable
            // and the loaded series is not stored.
            if (expectedSeries != null && (series != expectedSeries || key != expectedKey)) {
                activity.showUnavailable()
                return
            }
            activity.series = series
            activity.seriesKey = key
            if (!activity.isAllowed(series)) {
                activity.showBlocked()
                return
            }
            activity.seriesTitle.text = series.title
            val favorite = activity.favorite
            val isFavorite = withContext(Dispatchers.IO) { activity.isFavorite(channelId) }
            favorite.setText(if (isFavorite) R.string.remove_favorite else R.string.add_favorite)
            activity.refreshState()
            withContext(Dispatchers.IO) { activity.loadEpisodes(loaded, requestId, channelId) }
            // Reads activity.series again after episodes load, then rechecks isAllowed and matches
            // before showing the episode list.
            val current = activity.series
            if (current != null && activity.isAllowed(current)) {
                if (!activity.matches(current, activity.seriesKey)) {
                    activity.showUnavailable()
                    return
                }
                activity.showEpisodes()
                activity.refreshState()
                return
            }
            activity.showBlocked()
        } catch (e: Exception) {
            // NonCancellable lets the request cleanup finish even when the failure is itself a
            // cancellation, which is rethrown only afterwards.
            withContext(NonCancellable + Dispatchers.IO) { activity.cancelRequest(requestId) }
            if (e is CancellationException) throw e
            val current = activity.series
            // A series that is no longer allowed shows blocked rather than an error.
            if (current != null && !activity.isAllowed(current)) {
                activity.showBlocked()
                return
            }
            activity.showError(R.string.episodes_failed)
            activity.retryLoad.isEnabled = true
            val series = activity.series
            if (series == null) {
                activity.showUnavailable()
                return
            }
            // A failed provider check replaces the error view with the load-failed state;
            // cancellation is still rethrown.
            val result = try {
                withContext(Dispatchers.IO) { activity.checkProvider(series) }
            } catch (e2: Exception) {
                if (e2 is CancellationException) throw e2
                activity.showLoadFailed()
                return
            }
            // A true first value keeps the error view with retry visibility decided; otherwise the
            // series is shown as unavailable.
            if (result.first) {
                val provider = result.second
                // Retry is only offered for xtream sources that belong to this series.
                activity.retryLoad.visibility =
                    if (provider != null && provider.type == "xtream" && series.sourceKey == ProviderKeys.keyOf(provider)) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
                activity.refreshState()
                return
            }
            activity.showUnavailable()
        }
    }
}
