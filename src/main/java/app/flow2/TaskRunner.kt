/*
 * Suspend helpers that screens and view models call from their own coroutines to do background
 * work and then update views, StateFlows or preferences. Blocking calls go onto Dispatchers.IO
 * through withContext, and the code after them resumes in the caller's context, where it touches
 * the UI. Several helpers rethrow CancellationException before a broad Exception catch, so that
 * cancellation still ends the caller. The lifecycle helpers wrap their work in repeatOnLifecycle,
 * which stops collecting or polling below a given state and starts again on return. The class
 * holds no state; shared state lives in the arguments, such as the poller's mutex and next poll
 * time or the backup view model's task token.
 */
package app.flow2

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.valvitix.direct.R
import dev.valvitix.prototype.DiagnosticActivity
import dev.valvitix.prototype.DirectUpdateActivity
import dev.valvitix.prototype.EditionActivity
import dev.valvitix.prototype.GrnApplication
import dev.valvitix.prototype.GuideActivity
import dev.valvitix.prototype.HomeActivity
import dev.valvitix.prototype.NoticesActivity
import dev.valvitix.prototype.TitleDetailsActivity
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.internal.ChannelFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import org.json.JSONObject
import api.ApiException
import app.ui.categories.TaggedHolder
import app.home.SourceConfig
import checks.ConfirmRequest
import edition.Plan
import service.ServiceClient
import app.config.UpdateResult
import ui.BackupPhase
import app.ui.BackupViewModel
import app.ui.DialogLifecycleObserver
import app.ui.DialogViews
import app.ui.DirectUpdateOffer
import app.ui.ImportSelection
import ui.ImportViewModel
import ui.LoadingIndicator
import ui.Navigator
import ui.PendingChange
import app.ui.PendingState
import ui.ServicePoller
import ui.SettingsPage
import app.ui.ThemedBaseActivity

class TaskRunner {
    @OptIn(InternalCoroutinesApi::class)
    suspend fun <T> emitChannel(collector: FlowCollector<T>, flow: ChannelFlow<T>) = coroutineScope {
        collector.emitAll(flow.produceImpl(this))
    }

    /**
     * The token identifies this run. The finally block compares it with viewModel.currentTask, so
     * a run that a newer task has replaced cannot clear that task's busy flag.
     */
    suspend fun runBackupTask(
        viewModel: BackupViewModel,
        token: Any?,
        action: suspend () -> Unit
    ) {
        try {
            try {
                withContext(Dispatchers.IO) { action() }
            } catch (error: CancellationException) {
                // Finished phases keep their outcome
                if (viewModel.state.value.phase !in setOf(BackupPhase.RESTORED, BackupPhase.PENDING_GUIDE, BackupPhase.EXPORTED)) {
                    // The coroutine is already cancelled here. Without NonCancellable, this
                    // withContext would throw at once and rollBack would never run.
                    withContext(NonCancellable + Dispatchers.IO) { viewModel.rollBack() }
                    viewModel.state.update { it.copy(phase = BackupPhase.CANCELLED) }
                }
            } catch (error: Exception) {
                // Other failures call discardPartial instead of rollBack and end in FAILED. The
                // exception is not rethrown, so the caller only sees it through the phase.
                if (viewModel.state.value.phase !in setOf(BackupPhase.RESTORED, BackupPhase.PENDING_GUIDE, BackupPhase.EXPORTED)) {
                    withContext(NonCancellable + Dispatchers.IO) { viewModel.discardPartial() }
                    viewModel.state.update { it.copy(phase = BackupPhase.FAILED) }
                }
            }
        } finally {
            // Only the task that is still current clears the busy state
            if (viewModel.currentTask.compareAndSet(token, null)) {
                viewModel.state.update { it.copy(busy = false) }
                // Runs at most once per run, and only for the run whose token was still current.
                viewModel.onTaskFinished()
            }
        }
    }

    suspend fun importPickedFile(
        viewModel: ImportViewModel,
        selection: ImportSelection,
        uri: Uri
    ) {
        // Suspends until the state reports that it is no longer loading, so the checks below never
        // see a half-loaded state.
        val state = viewModel.state.first { !it.loading }
        // A pick is ignored while an import is running, after one has finished, or while
        // importLock is held.
        if (!state.running && !state.finished && !viewModel.importLock.isLocked) {
            // The file is imported only if the source and profile are the same as when the picker
            // opened. For example, a selection made for profile A is rejected once the state has
            // moved on to profile B.
            if (state.sourceId == selection.sourceId && state.profileId == selection.profileId) {
                viewModel.startImport(SourceConfig("file", uri.toString(), "", ""), selection)
            } else {
                // When the selection is stale, the progress counters are reset and the pending
                // source and selection are cleared, so that neither can be reused.
                viewModel.mutableState.value = state.copy(
                    bytesRead = 0L,
                    bytesTotal = 0L,
                    messageRes = R.string.import_selection_changed,
                    pendingSource = null,
                    pendingSelection = null
                )
                viewModel.setWorking(false)
            }
        }
    }

    suspend fun loadDiagnostic(
        scope: CoroutineScope,
        activity: DiagnosticActivity,
        code: String
    ) {
        val report = withContext(Dispatchers.IO) { activity.fetchReport(code) }
        // Cancelling the scope does not stop the lines below, because they never suspend. The
        // report is still stored and shown.
        scope.cancel()
        activity.report = report
        // A null report means the code gave no result, and the screen shows the expired message.
        if (report == null) {
            activity.status.setText(R.string.diagnostic_failure_expired)
        } else {
            activity.showReport(report.summary)
        }
    }

    suspend fun installUpdate(
        activity: DirectUpdateActivity,
        file: File,
        offer: DirectUpdateOffer
    ) {
        try {
            withContext(Dispatchers.IO) { activity.download(offer, file) }
            // The authority is the package name plus ".updates", and it has to match a
            // FileProvider entry for the downloaded file's location.
            val uri = FileProvider.getUriForFile(activity, activity.packageName + ".updates", file)
            val intent = Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            activity.startActivity(intent)
            activity.status.setText(R.string.direct_update_ready)
        } catch (error: CancellationException) {
            // Rethrown so that a cancelled download is not reported as a failure.
            throw error
        } catch (_: Exception) {
            activity.status.setText(R.string.direct_update_failed)
        } finally {
            // Runs on success, on failure and on cancellation, so the install button is never left
            // disabled.
            activity.install.isEnabled = true
        }
    }

    suspend fun watchEdition(
        scope: CoroutineScope,
        activity: EditionActivity,
        plan: Plan
    ) {
        // Only the annual plan has a countdown, so for any other plan the function returns at
        // once.
        if (plan != Plan.ANNUAL) {
            return
        }
        // Refresh the annual countdown once a second
        while (scope.isActive) {
            delay(1000L)
            activity.presenter.countdown.refresh()
        }
    }

    suspend fun watchService(
        activity: ThemedBaseActivity,
        app: GrnApplication,
        view: TextView
    ) {
        // Collection starts each time the activity reaches STARTED and is cancelled when it stops.
        // The call suspends until the lifecycle is destroyed.
        activity.repeatOnLifecycle(Lifecycle.State.STARTED) {
            app.serviceStatus.collect { view.text = it }
        }
    }

    suspend fun loadGuide(activity: GuideActivity) {
        activity.selection = withContext(Dispatchers.IO) { activity.loadSelection() }
        // Only the second part of the loaded selection is used as the item.
        val item = activity.selection?.second
        activity.item = item
        if (item == null) {
            activity.showMessage(R.string.guide_unavailable, null)
            return
        }
        // If the item cannot be opened, it is cleared before the picker is shown, so no stale item
        // stays on the activity.
        if (!activity.canOpen(item)) {
            activity.item = null
            activity.showPicker()
            return
        }
        activity.source = withContext(Dispatchers.IO) { activity.loadSource() }
        activity.loaded = true
        // The source is loaded and marked as loaded in every case, but rendering waits until
        // isReady agrees.
        if (activity.isReady()) {
            activity.render(true)
        }
    }

    suspend fun markNoticeRead(
        activity: HomeActivity,
        service: ServiceClient,
        noticeId: String
    ) {
        val marked = withContext(Dispatchers.IO) { service.markNoticeRead(noticeId) }
        // The list is refreshed whether or not marking succeeded. An exception from markNoticeRead
        // skips both the refresh and the toast.
        activity.refreshNotices()
        if (!marked) {
            Toast.makeText(activity, R.string.service_notice_read_failed, Toast.LENGTH_LONG).show()
        }
    }

    suspend fun loadNotices(
        activity: NoticesActivity,
        progress: LoadingIndicator,
        text: TextView
    ) {
        // Only an IOException is turned into the unavailable text. Any other exception leaves the
        // progress indicator visible.
        val notices = try {
            withContext(Dispatchers.IO) { activity.readNotices() }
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
            // The stored value defaults to 0, so on a first run any offer above the fixed floor
            // counts as newer.
            val lastPrompted = preferences.getInt("last_prompted_version", 0)
            // Prompt once per newer version, only while the screen is in front
            if (offer.versionCode > 141 && offer.versionCode > lastPrompted && !activity.isFinishing &&
                !activity.isDestroyed && activity.hasWindowFocus() &&
                activity.lifecycle.currentState == Lifecycle.State.RESUMED && canPrompt()
            ) {
                val dialog = DialogViews.dialogBuilder(activity)
                    .setTitle(R.string.direct_update_available)
                    .setMessage(activity.getString(R.string.direct_update_available_message, offer.versionName))
                    .setPositiveButton(R.string.direct_update_open) { _, _ ->
                        activity.startActivity(Intent(activity, DirectUpdateActivity::class.java))
                    }
                    .setNegativeButton(R.string.direct_update_later, null)
                    .create()
                val observer = DialogLifecycleObserver(dialog)
                // The observer stays registered on the activity lifecycle only while the dialog is
                // open. The dismiss listener removes it when the dialog closes.
                dialog.setOnDismissListener { activity.lifecycle.removeObserver(observer) }
                activity.lifecycle.addObserver(observer)
                DialogViews.show(dialog, true)
                // The version is saved as soon as the dialog is shown, so choosing "later" still
                // prevents a second prompt for that version.
                preferences.edit().putInt("last_prompted_version", offer.versionCode).apply()
            }
        } catch (error: CancellationException) {
            // Any other failure, including a failed fetch, is dropped without a prompt.
            throw error
        } catch (_: Exception) {
        }
    }

    suspend fun poll(
        scope: CoroutineScope,
        poller: ServicePoller,
        isVisible: () -> Boolean
    ) {
        while (scope.isActive) {
            // tryLock skips this tick instead of waiting when another poll is holding the mutex.
            // The skipped tick waits for the next interval.
            if (poller.isEnabled() && isVisible() && poller.mutex.tryLock()) {
                try {
                    val now = poller.clock()
                    // For example, with an interval of 30000 and a clock reading of 100000, the
                    // next poll may happen no earlier than 130000.
                    if (now >= poller.nextPollAt) {
                        // Set before the call, so a failed poll is not retried before the next
                        // interval.
                        poller.nextPollAt = now + poller.interval
                        try {
                            withContext(Dispatchers.IO) { poller.pollOnce() }
                        } catch (error: CancellationException) {
                            throw error
                        } catch (error: Exception) {
                            // Back off for a minute on auth or conflict errors
                            if (error is ApiException && setOf(401, 409).contains(error.code)) {
                                // Measured from the end of the failed call, and it replaces the
                                // normal interval that was set above.
                                poller.nextPollAt = poller.clock() + 60000L
                            }
                        }
                    }
                } finally {
                    // Reached only when tryLock succeeded, so the mutex is unlocked only by the
                    // coroutine that locked it.
                    poller.mutex.unlock()
                }
            }
            // Every loop turn waits one interval, including turns that were skipped or were too
            // early.
            delay(poller.interval)
        }
    }

    suspend fun pollWhileStarted(
        activity: ThemedBaseActivity,
        poller: ServicePoller,
        isVisible: () -> Boolean
    ) {
        activity.repeatOnLifecycle(Lifecycle.State.STARTED) {
            // The block's scope is cancelled when the activity stops, which ends the loop.
            // nextPollAt lives on the poller, so restarting does not bring a poll forward.
            poll(this, poller, isVisible)
        }
    }

    suspend fun removeFromState(
        holder: PendingChange,
        key: String,
        value: String
    ) {
        val active = withContext(Dispatchers.IO) { holder.send(key, value) }
        // The key is removed whatever send returned.
        val remaining = holder.state.value.entries.toMutableMap()
        remaining.remove(key)
        // allowed is never reset here. It becomes true once any send returns false. For example,
        // if allowed is false and send returns false, allowed becomes true.
        holder.state.value = PendingState(
            entries = remaining.toMap(),
            allowed = holder.state.value.allowed || !active
        )
    }

    suspend fun closeChannel(job: Job?, jsonHolder: TaggedHolder) {
        // Waits for the job to complete before sending close. A null job skips the wait.
        job?.join()
        // A failed close request is swallowed, so this call never throws from the request.
        runCatching { jsonHolder.request("close", JSONObject()) }
    }

    suspend fun refreshService(
        view: TextView,
        app: GrnApplication,
        button: () -> Button
    ) {
        val result = withContext(Dispatchers.IO) { app.refreshNow() }
        // Any result other than FAILED shows the done message.
        view.setText(if (result == UpdateResult.FAILED) R.string.service_refresh_failed else R.string.service_refresh_done)
        view.visibility = View.VISIBLE
        // The button is looked up only after the refresh has finished.
        button().isEnabled = true
    }

    suspend fun loadTitleDetails(scope: CoroutineScope, activity: TitleDetailsActivity) {
        try {
            val entry = withContext(Dispatchers.IO) { activity.loadEntry() }
            // A null entry means the title is no longer available, and the screen keeps the open
            // button disabled.
            if (entry == null) {
                activity.status.setText(R.string.title_details_changed)
                return
            }
            val item = entry.item
            activity.title.text = item.name
            activity.open.setText(if (item.type == "series") R.string.title_details_episodes else R.string.title_details_play)
            activity.open.isEnabled = true
            val context = scope.coroutineContext
            // The caller's coroutine context is passed to loadDetails. details may be null, and
            // every use below allows for that.
            val details = withContext(Dispatchers.IO) { entry.loadDetails(context) }
            val current = withContext(Dispatchers.IO) { activity.currentEntry() }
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
            // Fields whose value is null are skipped, so only the known fields appear, each
            // formatted with its label.
            for ((label, value) in fields) {
                if (value != null) {
                    val line = activity.getString(R.string.title_details_field, activity.getString(label), value)
                    DialogViews.append(
                        activity.information,
                        DialogViews.label(activity, line, 14.0f, DialogViews.secondaryColor())
                    )
                }
            }
            // The plot paragraph is always appended, using the empty text when there is no plot.
            val plot = details?.plot ?: activity.getString(R.string.title_details_empty)
            DialogViews.append(activity.information, DialogViews.paragraph(activity, plot, 16.0f, 4))
            // Clearing the status marks a completed load.
            activity.status.text = ""
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // Any failure also reveals the retry button.
            activity.status.setText(R.string.title_details_failed)
            activity.retry.visibility = View.VISIBLE
        }
    }

    suspend fun applyFeatureFlag(
        app: ThemedBaseActivity,
        context: Context,
        value: SettingsPage
    ) {
        // Suspends until the confirmation resolves, and opens the page only if it was confirmed.
        val confirmed = ConfirmRequest(23, app) { context }.await()
        if (confirmed) {
            Navigator.open(app, context, value, true)
        }
    }

    suspend fun watchWhileResumed(
        activity: ThemedBaseActivity,
        app: GrnApplication,
        onChange: () -> Unit
    ) {
        // onChange runs once per event, and only while the activity is resumed. The collection is
        // cancelled when the activity pauses.
        activity.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            app.serviceEvents.collect { onChange() }
        }
    }
}
