/*
 * Suspending helpers that each run one UI task for an activity. Blocking work goes to
 * Dispatchers.IO through withContext, and the rest runs back on the caller's dispatcher to update
 * views, show toasts or navigate. Most of them catch ordinary exceptions but rethrow
 * CancellationException, so cancelling the calling coroutine still stops them. After the
 * background step, several recheck activity state before touching the UI, because that state may
 * have changed while the IO work ran: the lifecycle, the closing flag, and whether the same
 * dialog, request, row or catalog is still current. rowSelectionCase loops and refreshes a cached
 * guide every 30 seconds until the row stops qualifying.
 */
package app.ui

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.Lifecycle
import com.valvitix.direct.R
import dev.valvitix.prototype.CloudManagementActivity
import dev.valvitix.prototype.GrnApplication
import dev.valvitix.prototype.GuideActivity
import dev.valvitix.prototype.HomeActivity
import dev.valvitix.prototype.MainActivity
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import app.content.ContentFilter
import app.backup.ChannelRow
import app.home.SourceChannel
import app.home.SourceConfig
import app.util.currentProgramme
import app.util.nextProgramme

/**
 * Delegates straight to the loader, so any failure or cancellation from loadSource reaches the
 * caller unchanged.
 */
suspend fun loadSourceCase(
    loader: ContentLoader,
    sourceId: String,
    name: String,
    url: String,
    source: SourceConfig,
) {
    loader.loadSource(sourceId, name, url, source)
}

// Collecting the state flow never completes.
suspend fun identityCase(
    activity: CloudManagementActivity,
    statusView: TextView,
    primaryButton: Button,
    secondaryButton: Button,
    revealButton: Button,
): Nothing {
    // Requires the activity's application to be a GrnApplication, or the cast throws.
    val application = activity.application as GrnApplication
    application.cloudManager.state.collect { state ->
        activity.showCloudState(state, statusView, primaryButton, secondaryButton, revealButton)
    }
}

suspend fun guideFetchCase(
    activity: GuideActivity,
    result: Pair<*, *>,
    source: SourceConfig,
    name: String,
    channel: SourceChannel,
) {
    try {
        // The fetch runs on IO. If it throws, handleLoadError gets the exception, and loadingGuide
        // and any pending reload are left untouched.
        withContext(Dispatchers.IO) {
            activity.fetchProgrammes(result, source, name, channel)
        }
        activity.loadingGuide = false
        // A reload queued during the fetch runs now: the request is cleared and lastReloadAt is
        // reset to 0 before reload(false) is called.
        if (activity.hasPendingReload()) {
            activity.pendingReload = null
            activity.lastReloadAt = 0L
            activity.reload(false)
        }
    } catch (exception: CancellationException) {
        // Rethrown so the generic catch below does not report cancellation as a load error.
        throw exception
    } catch (exception: Exception) {
        activity.handleLoadError(exception)
    }
}

suspend fun rowSelectionCase(activity: MainActivity, row: ChannelRow) {
    // If the coroutine is cancelled during this 180 ms wait, the cache is never read.
    delay(180L)
    val application = activity.application as GrnApplication
    val repository = application.channelsRepository
    // Each pass rereads the cached guide, and the loop ends once the activity drops below STARTED
    // or starts closing.
    while (activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) && !activity.closing) {
        val loaded = withContext(Dispatchers.IO) {
            repository.loadCachedGuide(row, activity, application)
        }
        // With no cached guide, the view is cleared only if the preview still shows this row, and
        // the task ends.
        if (loaded == null) {
            val preview = activity.livePreview
            if (preview != null) {
                val view = preview.cachedGuideView
                if (preview.currentRow == row) {
                    view.text = ""
                    view.visibility = View.GONE
                }
            }
            return
        }
        val (snapshot, entry, programmes) = loaded
        val filter = ContentFilter(activity)
        // The cached guide is only shown while the repository and the row still match what was loaded.
        val stillCurrent = runCatching {
            // runCatching turns any exception from these checks into false, which hides the guide
            // below.
            repository.currentSnapshot() == snapshot &&
                repository.channelEntry(row.channelId) == entry &&
                filter.isVisible(row.category, row.title) &&
                filter.isVisible(entry.second.category, entry.second.title)
        }.getOrDefault(false)
        if (stillCurrent &&
            activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) &&
            !activity.closing
        ) {
            val preview = activity.livePreview
            if (preview != null) {
                val view = preview.cachedGuideView
                // If any of these fails, the view is left as it is, but the loop still waits and
                // rechecks.
                if (preview.isActive &&
                    preview.guideEnabled &&
                    preview.currentRow == row &&
                    preview.isPlaying(row) &&
                    preview.visibleRows.any { it == row }
                ) {
                    val now = System.currentTimeMillis()
                    val current = currentProgramme(programmes, now, { it.startMillis }, { it.endMillis })
                    val next = nextProgramme(programmes, now, { it.startMillis }, { it.endMillis })
                    val timeFormat = android.text.format.DateFormat.getTimeFormat(preview.context)
                    // listOfNotNull drops a missing programme, so a guide with only a current
                    // programme yields one line and no trailing newline.
                    var text = listOfNotNull(
                        current?.let { preview.formatGuideLine(timeFormat, R.string.live_cached_guide_now, it) },
                        next?.let { preview.formatGuideLine(timeFormat, R.string.live_cached_guide_next, it) },
                    ).joinToString("\n")
                    if (text.isBlank()) {
                        text = preview.context.getString(R.string.live_cached_guide_empty)
                    }
                    view.text = text
                    view.visibility = View.VISIBLE
                }
            }
            // The guide text is rebuilt every 30 seconds so "now" and "next" follow the clock.
            delay(30000L)
            continue
        }
        // The cached data no longer matches, so the guide is hidden for this row and the loop
        // stops.
        val preview = activity.livePreview
        if (preview != null) {
            val view = preview.cachedGuideView
            if (preview.currentRow == row) {
                view.text = ""
                view.visibility = View.GONE
            }
        }
        return
    }
}

suspend fun connectionSaveCase(
    activity: MainActivity,
    text: EditText,
    dialog: AlertDialog,
    state: Ref.BooleanRef,
    name: String,
) {
    val saved = withContext(Dispatchers.IO) {
        activity.findSavedList(name)
    }
    // The lookup result is applied only if the same dialog is still being edited and the shared
    // flag is still false.
    if (activity.editingDialog === dialog && !state.element) {
        // Prefers the saved name, then a label formatted from the second value, then an empty
        // field. For example, saved = (null, 3) formats home_saved_list_number with 3.
        text.setText(
            saved?.first
                ?: saved?.second?.let { activity.getString(R.string.home_saved_list_number, it) }
                ?: ""
        )
        // Selecting all lets the user's typing replace the prefilled text.
        text.selectAll()
    }
}

suspend fun saveListCase(
    activity: MainActivity,
    application: GrnApplication,
    name: String,
    source: SourceConfig,
    selection: ImportSelection,
) {
    try {
        withContext(Dispatchers.IO) {
            application.saveSource(source, selection)
        }
        Toast.makeText(activity, R.string.list_connection_saved, Toast.LENGTH_LONG).show()
        // CLEAR_TOP returns to an existing HomeActivity instance, and finishing this activity
        // removes it from the back stack.
        activity.startActivity(
            Intent(activity, HomeActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        )
        activity.finish()
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        Toast.makeText(activity, R.string.import_selection_changed, Toast.LENGTH_LONG).show()
    } finally {
        // Runs on success, failure and cancellation, so the tentative entry under this name is
        // always removed.
        application.tentativeSourceStore.remove(name)
    }
}

suspend fun favoriteCase(
    activity: MainActivity,
    catalog: CatalogUiState,
    row: ChannelRow,
    name: String,
    group: String,
) {
    try {
        val added = withContext(Dispatchers.IO) {
            activity.toggleFavorite(row, name, group)
        }
        // A null result shows no toast, and the toast only appears while resumed and while the
        // catalog is unchanged.
        if (added != null && activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            if (MainActivity.isSameCatalog(catalog, activity.viewModel.catalogState.value)) {
                Toast.makeText(
                    activity,
                    if (added) R.string.catalog_favorite_added else R.string.catalog_favorite_removed,
                    Toast.LENGTH_SHORT,
                ).show()
            }
        }
        // On success the busy flag is cleared whatever the lifecycle state is, but after a failure
        // it is cleared only while resumed.
        activity.viewModel.setFavoriteBusy(false)
    } catch (exception: Exception) {
        // Cancellation is rethrown so it does not produce the failure toast.
        if (exception is CancellationException) {
            throw exception
        }
        if (activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            Toast.makeText(activity, R.string.series_favorite_failed, Toast.LENGTH_LONG).show()
            activity.viewModel.setFavoriteBusy(false)
        }
    }
}

suspend fun resumeCase(
    activity: MainActivity,
    request: Pair<*, *>,
    application: GrnApplication,
    sourceId: String,
    name: String,
) {
    // Waits 350 ms before renaming, and cancellation during the wait skips the rename entirely.
    delay(350L)
    val renamed = try {
        withContext(Dispatchers.IO) {
            application.renameSource(sourceId, name)
        }
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        // Any rename failure counts as not renamed, so the lists are not refreshed.
        false
    }
    // The refresh happens only if this request is still the pending rename, compared with equals,
    // and the activity is not closing.
    if (renamed && activity.pendingRename == request && !activity.closing) {
        activity.refreshLists()
        // During a search the selected row is not reshown, although the lists are still refreshed.
        if (!activity.isSearching) {
            activity.showRow(activity.selectionHeader.selectedRow)
        }
    }
}
