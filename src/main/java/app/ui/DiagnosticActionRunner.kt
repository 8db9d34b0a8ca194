/*
 * Runs one diagnostic-screen action, chosen by an integer fixed at construction, when the activity
 * invokes this object as a plain callback. Each branch reads activity state (started, failureId,
 * pendingAction, sourceSettings, failureResult) to choose between running, confirming, editing,
 * queuing, exporting or clearing. Action 1 with a failure and the fallback branch cancel runJob
 * before storing a new coroutine in it, so an earlier tracked run does not continue alongside the
 * new one.
 */
package app.ui

import app.listeners.DialogClickHandler
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import androidx.lifecycle.lifecycleScope
import com.valvitix.direct.R
import dev.valvitix.prototype.DiagnosticActivity
import app.background.DialogClickAction
import app.importstate.FailureState
import java.net.URI
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Implementing () -> Unit lets an instance be passed wherever a no-argument callback is expected;
 * any action value other than 0 to 6 falls to the restart branch at the end.
 */
internal class DiagnosticActionRunner(
    private val activity: DiagnosticActivity,
    private val action: Int
) : () -> Unit {
    override fun invoke() {
        when (action) {
            0 -> {
                // Not yet started runs a fresh diagnostic; after a failure it re-confirms the
                // pending action; otherwise it restarts from saved settings. A null pendingAction
                // or sourceSettings makes the tap do nothing, and false here is the only
                // difference from action 2.
                if (!activity.started) {
                    activity.runDiagnostic()
                } else if (activity.failureId != null) {
                    activity.pendingAction?.let {
                        activity.confirmSend(it, false)
                    }
                } else {
                    activity.sourceSettings?.let {
                        activity.startDiagnostic(it, false)
                    }
                }
            }

            1 -> {
                val failureId = activity.failureId
                // Without a failure this edits the source settings; with one it marks that failure
                // QUEUED after 1.2 seconds.
                if (failureId == null) {
                    activity.sourceSettings?.let {
                        activity.showEditDialog(it)
                    }
                } else {
                    // The new job is kept in both lastJob and runJob, so a later restart or a
                    // second tap cancels it before the state change happens.
                    activity.runJob?.cancel()
                    activity.lastJob = activity.lifecycleScope.launch {
                        delay(1_200L)
                        activity.failures.setState(
                            FailureState.QUEUED,
                            failureId,
                            null
                        )
                    }
                    activity.runJob = activity.lastJob
                }
            }

            2 -> {
                // Same choice as the last two cases of action 0, but passes true instead of false.
                if (activity.failureId != null) {
                    activity.pendingAction?.let {
                        activity.confirmSend(it, true)
                    }
                } else {
                    activity.sourceSettings?.let {
                        activity.startDiagnostic(it, true)
                    }
                }
            }

            3 -> {
                val alternatives = activity.settings.loadAlternatives()
                // An empty list only updates the status text. Otherwise each entry shows its
                // 1-based index and URI host, e.g. the second source with host example.org reads
                // "2. example.org"; a malformed address or missing host gives an empty host
                // instead of throwing.
                if (alternatives.isEmpty()) {
                    activity.status.setText(R.string.diagnostic_no_alternatives)
                } else {
                    activity.showDialog(
                        DialogViews.createDialogBuilder(activity)
                    .setTitle(R.string.diagnostic_alternatives)
                    .setItems(
                        alternatives.mapIndexed { index, source ->
                            "${index + 1}. ${runCatching { URI(source.address).host.orEmpty() }.getOrDefault("")}"
                        }.toTypedArray(),
                        DialogClickAction(3, activity, alternatives)
                    )
                    )
                }
            }

            4 -> {
                // The flag and the disabled forgetAction block further taps until DiagnosticTask
                // has forgotten the connection; it resets both when done.
                if (!activity.cleanupPending) {
                    activity.cleanupPending = true
                    activity.forgetAction.isEnabled = false
                    activity.lifecycleScope.launch {
                        DiagnosticTask(activity, 2).run()
                    }
                }
            }

            5 -> {
                // Repeated taps cannot stack dialogs or open one on a finishing or destroyed
                // activity, because a tracked currentDialog or an active cache run blocks this
                // branch.
                if (!activity.cacheRunning && activity.currentDialog == null && !activity.isFinishing && !activity.isDestroyed) {
                    val dialog = DialogViews.createDialogBuilder(activity)
                        .setTitle(R.string.artwork_cache_title)
                        .setMessage(R.string.artwork_cache_confirm)
                        .setPositiveButton(
                            R.string.continue_action,
                            DialogClickHandler(2, activity)
                        )
                        .setNegativeButton(R.string.cancel, null)
                        .create()
                        .also { activity.currentDialog = it }
                    dialog.setOnDismissListener(DismissHandler(activity, dialog, 3))
                    DialogViews.styleDialog(dialog, true)
                    // Focus starts on the negative button, so pressing confirm without moving
                    // focus cancels instead of starting the cache run.
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).requestFocus()
                }
            }

            6 -> {
                val report = activity.failureResult
                if (report != null) {
                    // orEmpty turns a null versionName into an empty string before it goes into
                    // the share text.
                    val versionName = activity.packageManager.getPackageInfo(activity.packageName, 0).versionName.orEmpty()
                    try {
                        // If no app can take the share or the launch is refused, the report is
                        // shown inside the activity instead.
                        activity.startActivity(
                            Intent.createChooser(
                                Intent(Intent.ACTION_SEND).setType("text/plain")
                                    .putExtra(
                                        Intent.EXTRA_TEXT,
                                        report.toShareText(activity.settings.installationId(), versionName)
                                    ),
                                activity.getString(R.string.diagnostic_export)
                            )
                        )
                    } catch (e: ActivityNotFoundException) {
                        activity.showFailure(report)
                    } catch (e: SecurityException) {
                        activity.showFailure(report)
                    }
                }
            }

            else -> {
                // Fallback restart: the previous job is cancelled, and the new coroutine sets
                // result code 101 before running DiagnosticTask in mode 1.
                activity.runJob?.cancel()
                activity.runJob = activity.lifecycleScope.launch {
                    activity.setResult(101)
                    DiagnosticTask(activity, 1).run()
                }
            }
        }
    }
}
