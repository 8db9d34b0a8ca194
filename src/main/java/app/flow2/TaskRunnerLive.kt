/*
 * The parts of TaskRunner.kt that the app uses: the coroutine bodies that project code launches
 * (importPickedFile, loadGuide, loadNotices, offerDirectUpdate, refreshService, loadTitleDetails). R8 merged them with
 * other jobs and a kotlinx ChannelFlow internal that no project code reaches and that do not compile
 * against this app version; TaskRunner.kt stays beside this file as it came, out of the build.
 */
package app.flow2

import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import com.valvitix.direct.R
import dev.valvitix.prototype.DirectUpdateActivity
import dev.valvitix.prototype.GrnApplication
import dev.valvitix.prototype.GuideActivity
import dev.valvitix.prototype.HomeActivity
import dev.valvitix.prototype.NoticesActivity
import dev.valvitix.prototype.TitleDetailsActivity
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import app.home.SourceConfig
import app.config.UpdateResult
import app.ui.LifecycleObserverCallback
import app.ui.DialogViews
import app.ui.ImportSelection
import app.ui.LibraryViewModel
import app.ui.LoadingSpinnerView
import app.sync.ActivityTaskCoroutine

class TaskRunner {
    suspend fun importPickedFile(
        viewModel: LibraryViewModel,
        selection: ImportSelection,
        uri: Uri
    ) {
        // This waits for the first state that is not loading, so an import never starts from a
        // half-loaded state.
        val state = viewModel.uiStateFlow.first { !it.loading }
        // Nor while a session runs or the session manager is taken.
        if (!state.removing && !state.mutationBusy) {
            if (state.sourceId == selection.sourceId && state.generation == selection.generation) {
                viewModel.startLoad(SourceConfig("file", uri.toString(), "", ""), selection)
            } else {
                // The selection changed since the picker opened, so the pending request is dropped
                // and progress reset instead of importing into the new selection.
                viewModel.uiState.value = state.copy(
                    imported = 0L,
                    invalid = 0L,
                    message = R.string.import_selection_changed
                )
            }
        }
    }

    suspend fun loadGuide(activity: GuideActivity) {
        activity.pendingSelection = withContext(Dispatchers.IO) { activity.getGrnApplication().repository.loadPair(activity.intent.getLongExtra("channel_id", -1L)) }
        val item = activity.pendingSelection?.second
        activity.selectedRequest = item
        if (item == null) {
            activity.showError(R.string.guide_unavailable, null)
            return
        }
        if (!activity.isChannelAvailable(item)) {
            // The request is cleared before the locked state is shown, so a channel the lock forbids
            // is not kept as the current request.
            activity.selectedRequest = null
            activity.showLockedState()
            return
        }
        activity.playlistSource = withContext(Dispatchers.IO) { activity.getGrnApplication().repository.activeSource(false) }
        // resumed is set before the load, which checks it, so onStart can refresh the guide later.
        activity.resumed = true
        activity.loadGuide()
    }

    suspend fun loadNotices(
        activity: NoticesActivity,
        progress: LoadingSpinnerView,
        text: TextView
    ) {
        val notices = try {
            withContext(Dispatchers.IO) { ActivityTaskCoroutine(activity, 6).run() as String }
        } catch (_: IOException) {
            activity.getString(R.string.notices_unavailable)
        }
        progress.visibility = View.GONE
        text.text = notices
    }

    suspend fun offerDirectUpdate(
        preferences: SharedPreferences,
        activity: HomeActivity,
        canPrompt: () -> Boolean
    ) {
        try {
            val offer = withContext(Dispatchers.IO) { activity.fetchUpdateOffer() }
            val lastPrompted = preferences.getInt("last_prompted_version", 0)
            // Prompt once per newer version, only while the screen is in front
            if (offer.code > 141 && offer.code > lastPrompted && !activity.isFinishing &&
                !activity.isDestroyed && activity.hasWindowFocus() &&
                activity.lifecycle.currentState == Lifecycle.State.RESUMED && canPrompt()
            ) {
                val dialog = DialogViews.createDialogBuilder(activity)
                    .setTitle(R.string.direct_update_available)
                    .setMessage(activity.getString(R.string.direct_update_available_message, offer.name))
                    .setPositiveButton(R.string.direct_update_open) { _, _ ->
                        activity.startActivity(Intent(activity, DirectUpdateActivity::class.java))
                    }
                    .setNegativeButton(R.string.direct_update_later, null)
                    .create()
                val observer = LifecycleObserverCallback(dialog)
                // The observer is removed on dismiss so the lifecycle stops referencing a dialog
                // that is closed.
                dialog.setOnDismissListener { activity.lifecycle.removeObserver(observer) }
                activity.lifecycle.addObserver(observer)
                DialogViews.styleDialog(dialog, true)
                // The version is stored only after the dialog is shown, so the same version is not
                // offered again, even if it is dismissed with Later.
                preferences.edit().putInt("last_prompted_version", offer.code).apply()
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown. Any other failure while fetching or showing skips the
            // prompt without a message.
            throw error
        } catch (_: Exception) {
        }
    }

    suspend fun refreshService(
        view: TextView,
        app: GrnApplication,
        button: () -> Button
    ) {
        val result = withContext(Dispatchers.IO) { app.checkForUpdates(true) }
        // Any result other than FAILED counts as done.
        view.setText(if (result == UpdateResult.FAILED) R.string.service_refresh_failed else R.string.service_refresh_done)
        view.visibility = View.VISIBLE
        button().isEnabled = true
    }

    suspend fun loadTitleDetails(scope: CoroutineScope, activity: TitleDetailsActivity) {
        try {
            val entry = withContext(Dispatchers.IO) { activity.resolveSelection() }
            if (entry == null) {
                activity.status.setText(R.string.title_details_changed)
                return
            }
            val item = entry.item
            activity.titleView.text = item.name
            activity.open.setText(if (item.kind == "series") R.string.title_details_episodes else R.string.title_details_play)
            // Open is enabled before the details load, so it works even if details never arrive.
            activity.open.isEnabled = true
            val context = scope.coroutineContext
            val details = withContext(Dispatchers.IO) { entry.loadDetails(context) }
            val current = withContext(Dispatchers.IO) { activity.resolveSelection() }
            // The title changed while the details were loading
            if (current == null) {
                activity.information.removeAllViews()
                activity.open.isEnabled = false
                activity.status.setText(R.string.title_details_changed)
                return
            }
            val fields = listOf(
                R.string.title_details_genre to details?.genre,
                R.string.title_details_year to details?.year,
                R.string.title_details_rating to details?.rating,
                R.string.title_details_duration to details?.duration,
                R.string.title_details_director to details?.director,
                R.string.title_details_cast to details?.cast
            )
            for ((label, value) in fields) {
                // Fields with no value are left out rather than shown empty.
                if (value != null) {
                    val line = activity.getString(R.string.title_details_field, activity.getString(label), value)
                    DialogViews.addBottomSpaced(
                        activity.information,
                        DialogViews.createTextView(activity, line, 14.0f, DialogViews.hintColor)
                    )
                }
            }
            // When details or their plot are null, a placeholder text is shown instead.
            val plot = details?.plot ?: activity.getString(R.string.title_details_empty)
            DialogViews.addBottomSpaced(activity.information, DialogViews.createBodyText(activity, plot, 16.0f, 4))
            activity.status.text = ""
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            activity.status.setText(R.string.title_details_failed)
            activity.retry.visibility = View.VISIBLE
        }
    }
}
