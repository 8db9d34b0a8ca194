/*
 * Zero-argument action that holds up to five captured values whose meaning depends on `selector`,
 * which `invoke` casts back to concrete types. Selector 5 commits a prepared restore under two
 * locks and reports whether the guide is ready. Selector 6 writes a password-protected backup to a
 * chosen document, and 7 clears the search box and reloads the first page. Selectors 8 through 10
 * build VPN trial dialogs, pages and buttons, and every other selector, 0–4 included, starts the
 * VPN or first requests permission.
 */
package app.listeners

import android.content.DialogInterface
import android.app.Application
import android.content.Intent
import android.content.SharedPreferences
import android.net.VpnService
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout

import androidx.activity.result.ActivityResultLauncher
import androidx.lifecycle.l0_2
import androidx.lifecycle.lifecycleScope

import com.valvitix.direct.R

import dev.valvitix.prototype.HomeActivity
import dev.valvitix.prototype.MainActivity

import java.util.TreeMap
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref

import kotlinx.coroutines.launch

import app.backup.BackupManager
import app.backup.CommittedPendingGuide
import app.backup.RestoreSession as PreparedRestore
import app.backup.RestoreChoice
import app.backup.SuccessOutcome
import app.backup.snapshot.SnapshotExporter
import app.guide.DeferredAction
import app.ui.BackupDocument
import app.ui.BackupViewModel
import app.ui.ConnectionEvent
import app.ui.ConnectionStateAction
import app.ui.DialogViews
import app.ui.HomeMenuClickListener
import app.ui.JobInvoker
import app.ui.Location
import app.ui.ChannelListPresenter
import app.ui.SourceActions
import app.ui.Status2
import app.ui.TrialPlanDialogs
import app.ui.VpnManager
import app.ui.VpnTrialOfferFlow

class DispatchingAction(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val fourth: Any?,
    val fifth: Any?,
    val selector: Int,
) : () -> Any? {

    override fun invoke(): Any? = when (selector) {
        5 -> {
            // Fields map as view model, entries, prepared session, chosen restore and caller's
            // coroutine context.
            val viewModel = first as BackupViewModel
            val entries = second as Map<*, *>
            val prepared = third as PreparedRestore
            val choice = fourth as RestoreChoice
            val callerContext = fifth as CoroutineContext
            BackupViewModel.verifyEntries(viewModel, entries)
            val backupManager = viewModel.backupService.value as BackupManager
            val localId = choice.localId
            // `ensureActive` is called between steps here and handed to the export and restore
            // calls, tying those steps to the caller's context.
            val ensureActive = JobInvoker(0, callerContext)
            // Locks are taken in the order `BackupManager.LOCK` then the session. Any other code
            // holding both must use the same order, or two threads can deadlock.
            synchronized(BackupManager.LOCK) {
                synchronized(prepared) {
                    // A session can be committed once; the closed flag is set before staging, so a
                    // second call fails here even when the first threw partway through.
                    check(!prepared.closed)
                    ensureActive.invoke()
                    // Throws `IllegalStateException` unless the manager reports itself unlocked.
                    check(backupManager.isUnlocked.invoke() as Boolean)
                    prepared.database.loadSource(localId)
                    prepared.closed = true
                    // The staged database is released only when staging itself fails.
                    val opened = try {
                        // Sources are exported first and the backup restored second. If either
                        // throws, `releaseStage` runs and any failure it raises is attached as
                        // suppressed, so the original error is what propagates.
                        prepared.database.forEachSource(ensureActive, SnapshotExporter(prepared, backupManager, ensureActive, 15))
                        backupManager.store.restoreBackup(prepared.database, prepared.releaser, localId, ensureActive)
                    } catch (ex: Throwable) {
                        try {
                            prepared.database.releaseStage()
                        } catch (suppressed: Throwable) {
                            ex.addSuppressed(suppressed)
                        }
                        throw ex
                    }
                    // `hadErrors` is shared with the `SourceActions` callback, which can set it. A
                    // thrown exception in this pass also sets it, so this pass only marks the
                    // outcome and never aborts the restore.
                    val hadErrors = Ref.BooleanRef()
                    try {
                        val database = prepared.database
                        // A no-op supplier replaces `ensureActive` here, so this pass runs without
                        // the caller's checkpoint.
                        val supplier: () -> Any? = { Unit }
                        val sourceAction = SourceActions(3, backupManager, hadErrors)
                        database.forEachSource(supplier, SourceActions(1, sourceAction, database))
                    } catch (ignored: Exception) {
                        hadErrors.element = true
                    }
                    // `fingerprint` must be present; a null value throws only after the restore
                    // itself has already run.
                    val name = opened.fingerprint ?: throw IllegalStateException("Required value was null.")
                    try {
                        backupManager.uploader.refreshScope(name) { ensureActive() }
                        // Success requires both that the current source is the restored list and
                        // that a non-pending guide config exists for `name`. A missing config
                        // makes `?.let` yield null, `null == true` is false, and the result is
                        // `CommittedPendingGuide`.
                        if (backupManager.catalog.container.currentSourceId() == opened.listId &&
                            backupManager.catalog.container.findGuideConfig(name)?.let { !it.pending } == true
                        ) {
                            SuccessOutcome(hadErrors.element)
                        } else {
                            CommittedPendingGuide(
                                name,
                                opened.listId,
                                hadErrors.element,
                            )
                        }
                    } catch (ignored: Exception) {
                        CommittedPendingGuide(
                            name,
                            opened.listId,
                            hadErrors.element,
                        )
                    }
                }
            }
        }
        6 -> {
            val viewModel = first as BackupViewModel
            val entries = second as Map<*, *>
            val document = third as BackupDocument
            val password = fourth as CharArray
            val callerContext = fifth as CoroutineContext
            BackupViewModel.verifyEntries(viewModel, entries)
            // Mode `"wt"` opens for writing with truncation, so a longer earlier file leaves no
            // tail. `requireNotNull` throws `IllegalArgumentException` when the resolver gives no
            // stream, and `use` closes the stream after the backup.
            viewModel.app.contentResolver.openOutputStream(document.uri, "wt").use { stream ->
                requireNotNull(stream)
                (viewModel.backupService.value as BackupManager).backupTo(
                    stream,
                    password,
                    JobInvoker(6, callerContext),
                )
            }
            Unit
        }
        7 -> {
            val suppressWatcher = first as Ref.BooleanRef
            val searchField = second as EditText
            val activity = third as MainActivity
            // Runs with the clear button, a second shared flag and the field before the text is
            // cleared.
            MainActivity.updateClearButton(activity, fourth as ImageButton, fifth as Ref.BooleanRef, searchField)
            // The flag is shared with the field's text watcher and stays true only while clearing.
            // `finally` resets it even if `clear` throws, so the watcher never stays muted.
            suppressWatcher.element = true
            try {
                searchField.text.clear()
            } finally {
                suppressWatcher.element = false
            }
            val search = activity.viewModel
            // The query is reset and page 0 reloaded so the list matches the empty field.
            search.setSearchQuery("")
            search.loadPage(0L)
            Unit
        }
        8 -> {
            val activity = first as HomeActivity
            val application = second as Application
            val preferences = third as SharedPreferences
            val pendingLocation = fourth as Ref.ObjectRef<Any?>
            val permissionLauncher = fifth as ActivityResultLauncher<Intent>
            val state = VpnManager.trialState
            // An active session whose status has no location gets only a small dialog titled with
            // the status label, offering Disconnect or Cancel.
            if (VpnManager.sessionManager.active && (state.value as Status2).location == null) {
                val dialog = DialogViews.createDialogBuilder(activity)
                    .setTitle((state.value as Status2).label)
                    .setPositiveButton(R.string.vpn_trial_disconnect, DialogClickHandler(2))
                    .setNegativeButton(android.R.string.cancel, null)
                    .create()
                DialogViews.styleDialog(dialog, true)
            } else {
                val started: AtomicBoolean = VpnManager.loading
                // `loading` gates every remaining path: while it is already true, this branch does
                // nothing.
                if (!started.get()) {
                    val status = VpnManager.trialState.value as Status2
                    val serverName = status.location
                    if (serverName != null) {
                        val countryCode = status.country
                        val layout = DialogViews.createContentLayout(activity)
                        val location = VpnManager.withCountry(serverName, countryCode)
                        val locationView = DialogViews.createBodyText(activity, location, 22.0f, 4)
                        val flag = VpnManager.flagEmoji(countryCode)
                        // The flag prefix is added only when `flagEmoji` returns text, while
                        // `contentDescription` keeps the plain location.
                        if (flag.length > 0) {
                            locationView.text = "$flag  $location"
                        }
                        locationView.contentDescription = location
                        DialogViews.makeHeading(locationView)
                        DialogViews.addBottomSpaced(layout, locationView)
                        val statsSection = DialogViews.createCard(activity)
                        val rateRow = LinearLayout(activity)
                        // Rates sit side by side only when there is room for them.
                        val wide = activity.resources.configuration.fontScale <= 1.3f &&
                            activity.resources.configuration.screenWidthDp >= 340
                        // 0 is horizontal and 1 vertical. For example, font scale 1.0 on a 360dp
                        // screen gives a row, but font scale 1.5 or a 320dp screen stacks the
                        // rates.
                        rateRow.orientation = if (wide) 0 else 1
                        val downloadView = VpnManager.addMetric(
                            activity,
                            VpnManager.addColumn(activity, rateRow, wide),
                            R.string.vpn_trial_download_rate,
                        )
                        val uploadView = VpnManager.addMetric(
                            activity,
                            VpnManager.addColumn(activity, rateRow, wide),
                            R.string.vpn_trial_upload_rate,
                        )
                        DialogViews.addBottomSpaced(statsSection, rateRow)
                        val sessionDataView = VpnManager.addMetric(activity, statsSection, R.string.vpn_trial_session_data)
                        DialogViews.addBottomSpaced(layout, statsSection)
                        layout.addView(
                            DialogViews.createTextView(
                                activity,
                                activity.getString(R.string.vpn_trial_traffic_scope),
                                13.0f,
                                DialogViews.hintColor,
                            ),
                        )
                        val dialog = DialogViews.createDialogBuilder(activity)
                            .setTitle(R.string.vpn_trial_connection_title)
                            .setView(DialogViews.wrapInScrollView(activity, layout))
                            .setNegativeButton(R.string.vpn_trial_close, null)
                            .setPositiveButton(R.string.vpn_trial_disconnect, DialogClickHandler(3))
                            .setNeutralButton(R.string.vpn_trial_manage_subscription, HomeMenuClickListener(activity, 3))
                            .create()
                        DialogViews.styleDialog(dialog, true)
                        // Close gets initial focus rather than Disconnect.
                        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).requestFocus()
                        // The stats job runs on the activity's lifecycle scope with the dialog and
                        // the three metric views it fills.
                        val statsJob = activity.lifecycleScope.launch(
                            block = l0_2(
                                dialog,
                                sessionDataView,
                                activity,
                                downloadView,
                                uploadView,
                            ),
                        )
                        // The job is handed to the dismiss listener, tying it to the dialog's
                        // lifetime.
                        dialog.setOnDismissListener(DismissDispatcher(4, statsJob))
                    } else if (started.compareAndSet(false, true)) {
                        activity.lifecycleScope.launch {
                            VpnTrialOfferFlow.showTrialPicker(
                                activity,
                                application,
                                preferences,
                                pendingLocation,
                                permissionLauncher,
                            )
                        }
                    }
                }
            }
            Unit
        }
        9 -> {
            val dialogs = first as TrialPlanDialogs
            val event = second as ConnectionEvent
            val label = third as String
            val query = fourth as String
            val items = fifth as List<*>
            // The page gets the dialog state from `dialogs`, the query, a deferred action bound to
            // this event and label, an empty string, and a presenter over the items.
            VpnManager.showPage(
                dialogs.callbacks,
                dialogs.dialog,
                dialogs.title,
                dialogs.requestMap,
                dialogs.scrollView,
                dialogs.activity,
                dialogs.showLoadingDialog,
                query,
                DeferredAction(11, dialogs, event, label),
                "",
                ChannelListPresenter(
                    items as List<Location>,
                    dialogs.effect,
                    dialogs.dialog,
                    dialogs.flow,
                    dialogs.activity,
                    dialogs.requestMap,
                    dialogs.title,
                ),
            )
            Unit
        }
        10 -> {
            val events = first as TreeMap<*, *>
            val activity = second as HomeActivity
            val dialogs = third as TrialPlanDialogs
            val rows = fourth as LinkedHashMap<String, Button>
            val container = fifth as LinearLayout
            // `TreeMap` keys iterate in sorted order, so buttons are added in that order; each key
            // must be a `ConnectionEvent`.
            for (key in events.keys) {
                val event = key as ConnectionEvent
                val name = event.name
                val title = activity.getString(event.titleRes)
                // Each button is titled from the event's string resource and clicks through a
                // `ConnectionStateAction` bound to that event.
                VpnManager.addButton(
                    activity,
                    rows,
                    container,
                    name,
                    title,
                    onClick = ConnectionStateAction(dialogs, event, 1),
                )
            }
            Unit
        }
        else -> {
            val activity = first as HomeActivity
            val application = second as Application
            val location = third as Location
            val pendingLocation = fourth as Ref.ObjectRef<Any?>
            val permissionLauncher = fifth as ActivityResultLauncher<Intent>
            // `VpnService.prepare` returns null when VPN permission is already granted, so the VPN
            // starts at once; otherwise its intent must be shown first.
            val intent: Intent? = VpnService.prepare(activity)
            if (intent == null) {
                VpnManager.startVpn(activity, application, location, false)
            } else {
                // Remember the choice until the VPN permission result arrives.
                pendingLocation.element = location
                permissionLauncher.launch(intent)
            }
            Unit
        }
    }
}
