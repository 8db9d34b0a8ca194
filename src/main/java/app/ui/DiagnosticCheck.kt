/*
 * Runs one diagnostic step as a suspend function of a coroutine scope, and kind picks the step.
 * With kind 0 it resolves an ImportOutcome on the IO dispatcher, then either marks it expired or
 * passes its source to the activity's startDiagnostic. Any other kind probes a SourceConfig on IO
 * and stores and shows the result on the activity. When repair is offered and the status allows
 * it, that branch also builds a confirmation dialog whose Continue button hands the probed config,
 * the activity's retryJob pair and the repair checkbox to DiagnosticClickListener.
 */
package app.ui

import app.home.SourceConfig
import app.importstate.CheckResult
import app.importstate.CheckStatus
import app.importstate.ImportOutcome
import com.valvitix.direct.R
import dev.valvitix.prototype.DiagnosticActivity
import java.net.URI
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

// Diagnostic steps for DiagnosticActivity; kind selects which one runs.
class DiagnosticCheck(

    private val activity: DiagnosticActivity,

    private val offerRepair: Boolean,

    private val input: Any?,

        private val kind: Int,

) : suspend (CoroutineScope) -> Unit {

    /**
     * Both branches call scope.ensureActive after the IO work, so a cancelled scope stops before
     * any activity field or view is changed.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        if (kind == 0) {
            val job = withContext(
                Dispatchers.IO,
                androidx.lifecycle.r_2(activity, input as ImportOutcome, null, 11) as suspend CoroutineScope.() -> Any?,
            ) as ImportOutcome?
            scope.ensureActive()
            // A null outcome from the IO block clears the activity's pendingAction and shows the
            // expired message instead of starting a diagnostic.
            if (job == null) {
                activity.pendingAction = null
                activity.status.setText(R.string.diagnostic_failure_expired)
            } else {
                val result = job.source
                activity.startDiagnostic(result, offerRepair)
            }
        } else {
            val d = input as SourceConfig
            // Cancellation is rethrown so the coroutine still ends. Any other exception from the
            // probe becomes a CONNECTION result, so the rest of the step always has a CheckResult
            // to store and describe.
            val checkResult = try {
                withContext(
                    Dispatchers.IO,
                    SourceProbe(
                        activity,
                        d,
                    ),
                ) as CheckResult
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                CheckResult(
                    CheckStatus.CONNECTION,
                )
            }
            scope.ensureActive()
            // failureResult is stored before the status text is set from describeFailure on the
            // same result.
            activity.failureResult = checkResult
            activity.status.setText(
                activity.describeFailure(
                    checkResult
                )
            )
            val status = checkResult.status
            // The dialog is offered only when offerRepair is true and the status is READY, LOCAL
            // or REDIRECT. For example, a probe that threw gives CONNECTION and returns here with
            // only the status text shown.
            val offer = offerRepair && status in listOf(
                CheckStatus.READY, CheckStatus.LOCAL,
                CheckStatus.REDIRECT,
            )
            if (!offer) {
                return
            }
            val isRedirect = status == CheckStatus.REDIRECT
            // A malformed address, or one with no host part, ends up as an empty host, which
            // ifBlank later swaps for the local-name string; for example URI("foo").host is null.
            val host = try {
                URI(d.address).host
            } catch (e: Throwable) {
                null
            } ?: ""
            // retryJob is read as a pair whose first element is a password and whose second is a
            // stored SourceConfig. Without it, only the read-failed text is shown and no dialog
            // appears.
            val retry = activity.retryJob
            if (retry == null) {
                activity.status.setText(R.string.diagnostic_read_failed)
            } else {
                val stored = retry.second as SourceConfig?
                val password = retry.first as String?
                val container = DialogViews.createContentLayout(activity)
                val message = activity.getString(
                    if (isRedirect) R.string.diagnostic_confirm_redirect
                    else R.string.diagnostic_confirm,
                    host.ifBlank { activity.getString(R.string.diagnostic_local_name) },
                )
                container.addView(
                    DialogViews.createBodyText(
                        activity,
                        message,
                        16.0F,
                        4,
                    ),
                )
                // The repair consent starts unchecked and can be enabled only when
                // a stored source and password exist and the stored source matches the probed one.
                val repair = DialogViews.createCheckBox(activity, R.string.library_repair_consent)
                repair.isChecked = false
                DialogViews.addBottomSpaced(container, repair)
                repair.isEnabled = stored != null && password != null && stored == d
                container.addView(
                    DialogViews.createTextView(
                        activity,
                        activity.getString(R.string.library_repair_explanation), 14.0F,
                        DialogViews.hintColor,
                    ),
                )
                // Continue runs DiagnosticClickListener with kind 1 and passes it the checkbox
                // view itself rather than its state at build time; Cancel has no listener.
                activity.showDialog(
                    DialogViews.createDialogBuilder(activity)
                        .setTitle(R.string.diagnostic_confirm_title)
                        .setView(DialogViews.wrapInScrollView(activity, container))
                        .setPositiveButton(
                            R.string.continue_action,
                            DiagnosticClickListener(activity, d, retry, repair, 1),
                        )
                        .setNegativeButton(R.string.cancel, null),
                )
            }
        }
    }
}
