/*
 * Restarts the diagnostic check when its dialog button is pressed. Any job already in the
 * activity's runJob is cancelled first, then a new DiagnosticCheck coroutine is launched with the
 * stored restart flag and import outcome.
 */
package app.ui;

import android.content.DialogInterface;

import dev.valvitix.prototype.DiagnosticActivity;

import androidx.lifecycle.LifecycleOwnerKt;
import app.importstate.ImportOutcome;
import kotlinx.coroutines.Job;

public final class DiagnosticRestartListener implements DialogInterface.OnClickListener {
    public final DiagnosticActivity activity;
    public final boolean forceRestart;
    public final ImportOutcome sessionState;

    public DiagnosticRestartListener(DiagnosticActivity diagnosticActivity, boolean forceRestart, ImportOutcome importOutcome) {
        this.activity = diagnosticActivity;
        this.forceRestart = forceRestart;
        this.sessionState = importOutcome;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        DiagnosticActivity diagnosticActivity = this.activity;
        Job job = diagnosticActivity.runJob;
        if (job != null) {
            job.cancel(null);
        }
        // The new job is stored in both runJob and lastJob, so the next click here or in
        // DiagnosticConfirmListener can cancel it. Launching in the activity's lifecycle scope
        // ties the job to the activity's lifecycle.
        diagnosticActivity.lastJob = diagnosticActivity.runJob = kotlinx.coroutines.BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(diagnosticActivity), kotlin.coroutines.EmptyCoroutineContext.INSTANCE, kotlinx.coroutines.CoroutineStart.DEFAULT, new DiagnosticCheck(diagnosticActivity, this.forceRestart, this.sessionState, 0));
    }
}
