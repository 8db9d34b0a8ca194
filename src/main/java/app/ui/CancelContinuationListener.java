/*
 * Bridges a dialog's cancel event to a suspended coroutine: cancelling the dialog resumes a
 * waiting CancellableContinuation with false, so the caller sees the cancel as a declined answer.
 * Modes 0 and 1 behave the same, and any other mode ignores the cancel.
 */
package app.ui;

import android.content.DialogInterface;

public final class CancelContinuationListener implements DialogInterface.OnCancelListener {
    /**
     * Held as Object and cast to CancellableContinuation only in modes 0 and 1.
     */
    public final Object continuation;
    public final int mode;

    public CancelContinuationListener(int i, Object obj) {
        this.mode = i;
        this.continuation = obj;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        int i = this.mode;
        Object obj = this.continuation;
        switch (i) {
            case 0:
                kotlinx.coroutines.CancellableContinuation target = (kotlinx.coroutines.CancellableContinuation) obj;
                // Resuming only while active stops a cancel that comes after the continuation has
                // already completed or been cancelled from resuming it a second time.
                if (target.isActive()) {
                    target.resumeWith(Boolean.FALSE);
                    return;
                }
                return;
            case 1:
                kotlinx.coroutines.CancellableContinuation target2 = (kotlinx.coroutines.CancellableContinuation) obj;
                if (target2.isActive()) {
                    target2.resumeWith(Boolean.FALSE);
                    return;
                }
                return;
            default:
        }
    }
}
