package app.ui

// The live part of GuideCoroutine.kt: the cases that the app calls (identityCase through
// CloudManagementActivity, guideFetchCase, favoriteCase). GuideCoroutine.kt stays as it came, out
// of the build; its other cases have no caller and name another version's classes.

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
import app.backup.ChannelRow
import app.home.SourceChannel
import app.home.SourceConfig

// Collecting the state flow never completes.
suspend fun identityCase(
    activity: CloudManagementActivity,
    statusView: TextView,
    primaryButton: Button,
    secondaryButton: Button,
    revealButton: Button,
): Nothing {
    val application = activity.application as GrnApplication
    application.stateHolder.stateStore.collect { state ->
        activity.showCloudState(state, statusView, primaryButton, secondaryButton, revealButton)
    }
}

suspend fun guideFetchCase(
    activity: GuideActivity,
    result: Pair<*, *>?,
    source: SourceConfig?,
    name: String,
    channel: SourceChannel,
) {
    try {
        withContext(Dispatchers.IO) {
            SessionConfigTask().fetchGuide(activity, result, source, name, channel)
        }
        activity.refreshing = false
        // Once imported, the guide is shown again from the first page of the stored programmes.
        if (activity.checkSelectionState()) {
            activity.programmes = null
            activity.guideOffset = 0L
            activity.refreshGuide(false)
        }
    } catch (exception: CancellationException) {
        // Rethrowing cancellation lets the coroutine stop instead of reporting it through
        // handleLoadError as a load failure.
        throw exception
    } catch (exception: Exception) {
        activity.handleLoadError(exception)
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
        // A null result shows no toast, but the busy flag is still cleared.
        if (added != null && activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            // The toast is shown only if the catalog on screen is still the one the favorite was
            // toggled in.
            if (MainActivity.isSameCatalog(catalog, activity.viewModel.uiStateFlow.value)) {
                Toast.makeText(
                    activity,
                    if (added) R.string.catalog_favorite_added else R.string.catalog_favorite_removed,
                    Toast.LENGTH_SHORT,
                ).show()
            }
        }
        activity.channelActionPending = false
    } catch (exception: Exception) {
        if (exception is CancellationException) {
            throw exception
        }
        if (activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            Toast.makeText(activity, R.string.series_favorite_failed, Toast.LENGTH_LONG).show()
            activity.channelActionPending = false
        }
    }
}
