/*
 * The part of SeriesLoader.kt that the app uses: the content load of a SeriesActivity. Its other
 * mode, the channel preview (the four-argument constructor and loadPreview), drives a
 * PreviewController of another version (requestToken, setState, warm players, PreviewMonitor) that
 * no file holds, and nothing constructs it: this app's PreviewController plays its own preview.
 * SeriesLoader.kt stays beside this file as it came, out of the build.
 */
package app.ui

import android.view.View

import app.home.SourceChannel
import app.iptv.AppUtils

import com.valvitix.direct.R

import dev.valvitix.prototype.SeriesActivity

import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Loads the content of a [SeriesActivity]: the series of its channel_id, then its episodes.
 */
class SeriesLoader(
    private val activity: SeriesActivity,
    private val expectedSeries: SourceChannel?,
    private val expectedKey: String?,
) {
    suspend fun load() {
        loadSeries()
    }

    private suspend fun loadSeries() {
        // Each load gets a fresh id, so the catch block cancels exactly this request.
        val requestId = UUID.randomUUID().toString()
        // This local shadows the -1 field; a missing extra also gives -1.
        val channelId = activity.intent.getLongExtra("channel_id", -1L)
        try {
            val loaded = withContext(Dispatchers.IO) { activity.loadSeries(channelId) }
                ?: throw IllegalStateException("Missing series")
            val key = loaded.first
            val series = loaded.second
            // With an expected series, both the series and its key must match, or nothing is
            // stored.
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
            activity.seriesTitle.text = series.name
            val favorite = activity.favorite
            val isFavorite = withContext(Dispatchers.IO) { activity.isFavorite(channelId) }
            favorite.setText(if (isFavorite) R.string.remove_favorite else R.string.add_favorite)
            activity.refreshState()
            withContext(Dispatchers.IO) { activity.loadEpisodes(loaded, requestId, channelId) }
            // The series is read again after episodes load, so the checks apply to whatever is set
            // at that point.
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
            // NonCancellable lets the cancel run even while the coroutine is being cancelled, and
            // before the exception is rethrown.
            withContext(NonCancellable + Dispatchers.IO) { activity.cancelRequest(requestId) }
            if (e is CancellationException) throw e
            val current = activity.series
            // A blocked series shows as blocked, not as an error.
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
            val result = try {
                // If the provider check itself fails, only the load-failed state is shown;
                // cancellation still propagates.
                withContext(Dispatchers.IO) { activity.checkProvider(series) }
            } catch (e2: Exception) {
                if (e2 is CancellationException) throw e2
                activity.showLoadFailed()
                return
            }
            if (result.first) {
                val provider = result.second
                // Retry is only offered for xtream sources that belong to this series.
                activity.retryLoad.visibility =
                    if (provider != null && provider.kind == "xtream" && series.scope == AppUtils.sourceFingerprint(provider)) {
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
