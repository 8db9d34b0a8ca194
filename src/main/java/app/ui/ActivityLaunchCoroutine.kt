/*
 * Runs three screen actions as suspend functions on the caller's coroutine context: the season
 * picker, resuming a series, and opening a category behind the parental lock. Each one does its
 * blocking lookup on Dispatchers.IO and then, back on the calling context, checks that the request
 * is still current and the activity is still visible before it touches any UI. The activity's
 * seasonsRequestId, currentSeries, currentKey and dialog fields are shared state, so a newer
 * request makes an older result a no-op.
 */
package app.ui

import android.widget.Toast
import androidx.lifecycle.Lifecycle
import app.home.SourceChannel as MediaItem
import app.background.ParentalLock as ParentalControl
import app.util3.AppUtils
import com.valvitix.direct.R
import dev.valvitix.prototype.MainActivity
import dev.valvitix.prototype.SeriesActivity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Loads the seasons of [series] and offers them in a single-choice dialog. */
internal suspend fun showSeasonPicker(requestId: Long, activity: SeriesActivity, series: MediaItem, key: String) {
    val (seasons, hasSeasons) = try {
        // loadSeasons returns a pair, which is destructured into the season numbers and a flag
        // saying whether any exist.
        withContext(Dispatchers.IO) { activity.loadSeasons(key, series) }
    } catch (e: Exception) {
        // Cancellation is rethrown so that cancelling the coroutine ends it instead of being
        // reported as a failed load.
        if (e is CancellationException) throw e
        // The failure toast is shown only for the newest request and only while the screen is at
        // least STARTED.
        if (requestId == activity.seasonsRequestId &&
            activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        ) {
            Toast.makeText(activity, R.string.series_seasons_failed, Toast.LENGTH_LONG).show()
        }
        return
    }
    // Drop results of a stale request or when the screen is no longer visible.
    if (requestId != activity.seasonsRequestId || activity.currentSeries != series || activity.currentKey != key ||
        !activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
    ) {
        return
    }
    if (!activity.isAvailable(series)) {
        activity.showUnavailable()
        return
    }
    if (!hasSeasons) {
        activity.showNoSeasons()
        return
    }
    // Positive season numbers get a numbered label, and zero or negative values get the
    // unknown-season label.
    val labels = seasons.map { season ->
        if (season > 0) {
            activity.getString(R.string.season_number, season)
        } else {
            activity.getString(R.string.unknown_season)
        }
    }
    val items = arrayOf(activity.getString(R.string.all_seasons)) + labels
    // Any picker still open is dismissed first, so at most one season dialog is shown at a time.
    activity.seasonsDialog?.dismiss()
    val builder = DialogViews.createDialogBuilder(activity).setTitle(R.string.seasons)
    // Entry 0 is "all seasons", so the season entries are shifted by one.
    val selected = activity.selectedSeason?.let { seasons.indexOf(it) + 1 } ?: 0
    val dialog = builder.setSingleChoiceItems(
        items, selected,
        DialogClickHandler(requestId, activity, series, seasons)
    ).setNegativeButton(R.string.cancel, null)
        .create()
    DialogViews.styleDialog(dialog, true)
    // The dialog is stored so that the next call can dismiss it.
    activity.seasonsDialog = dialog
}

/** Looks up where playback of [series] stopped and continues there. */
internal suspend fun resumeSeries(activity: SeriesActivity, series: MediaItem, key: String, itemId: Long) {
    val resume = try {
        withContext(Dispatchers.IO) { activity.loadResumePoint(key, series) }
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        // This path needs RESUMED, which is stricter than the STARTED check in the season picker,
        // and it detects staleness by series and key rather than by a request id.
        if (activity.currentSeries == series &&
            activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        ) {
            Toast.makeText(activity, R.string.series_resume_failed, Toast.LENGTH_LONG).show()
        }
        return
    }
    if (activity.currentSeries != series || activity.currentKey != key ||
        !activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
    ) {
        return
    }
    if (!activity.isAvailable(series)) {
        activity.showUnavailable()
        return
    }
    if (resume != null) {
        val episode = resume.child
        val id = resume.row.playbackId
        // Playback starts only when the stored playback id matches itemId and both the parent and
        // the episode are available; every other case falls through to showNoResume.
        if (id == itemId && activity.isAvailable(resume.parent) && activity.isAvailable(episode)) {
            SeriesActivity.playEpisode(activity, id, episode.uniqueKey())
            return
        }
    }
    activity.showNoResume()
}

/** Opens a category, asking for the parental PIN first when the category is restricted. */
internal suspend fun launchCategory(categoryId: String?, activity: MainActivity, catalog: CatalogUiState, requestId: Long) {
    // A null category is never restricted, so the IO lookup is skipped.
    val restricted = if (categoryId == null) {
        false
    } else {
        withContext(Dispatchers.IO) { activity.isAdultCategory(catalog, categoryId) }
    }
    // The check is repeated after the suspension, because a newer request or catalog may have
    // replaced this one in the meantime.
    if (!MainActivity.isCurrentRequest(requestId, activity, categoryId, catalog)) {
        return
    }
    val parental = ParentalControl(activity)
    // The PIN is required only when the category is restricted and the lock is on.
    if (categoryId != null && restricted && parental.isLocked) {
        // With no PIN set yet, the user is offered a dialog to create one instead of a PIN prompt.
        if (!parental.hasPin) {
            val builder = DialogViews.createDialogBuilder(activity).setTitle(R.string.parental_title)
                .setMessage(R.string.adult_category_setup_required)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(
                    R.string.set_pin,
                    DialogClickHandler(requestId, activity, categoryId, catalog)
                )
            val dialog = DialogViews.createAndShow(builder)
            activity.categoryDialog = dialog
            dialog.setOnDismissListener(MainDialogDismissListener(activity, dialog, 3))
        } else {
            // The category opens once the PIN is accepted, if the request is still the newest.
            activity.categoryDialog = AppUtils.showParentalDialog(
                activity,
                { if (MainActivity.isCurrentRequest(requestId, activity, categoryId, catalog)) MainActivity.openCategory(activity, categoryId) },
                {},
            )
        }
    } else {
        // Unrestricted and null categories open directly.
        MainActivity.openCategory(activity, categoryId)
    }
}
