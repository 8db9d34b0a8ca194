/*
 * Turns a dialog button click into a resume of a suspended CancellableContinuation, so a coroutine
 * waiting on the dialog gets the user's choice as its result. The mode set at construction fixes
 * the outcome. Some modes resume directly with true or false after an active check. The rest
 * delegate to SourceHelper.resumeIfActive with an int code.
 */
package app.ui;

import android.content.DialogInterface;

import app.importstate.SourceHelper;

public final class ContinuationClickListener implements DialogInterface.OnClickListener {
    public final kotlinx.coroutines.CancellableContinuation continuation;
    public final int mode;

    public ContinuationClickListener(kotlinx.coroutines.CancellableContinuation cancellableContinuation, int mode) {
        this.mode = mode;
        this.continuation = cancellableContinuation;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Mode table: 0 and 2 resume with true, 1 and 3 with false, 4 passes code 2, 5 passes code
        // 0, and every other mode passes code 1 to SourceHelper.resumeIfActive.
        switch (this.mode) {
            case 0:
                kotlinx.coroutines.CancellableContinuation cancellableContinuation = this.continuation;
                // The isActive guard means a second click, or a click after cancellation, leaves
                // the continuation untouched instead of resuming it again.
                if (cancellableContinuation.isActive()) {
                    cancellableContinuation.resumeWith(Boolean.TRUE);
                    return;
                }
                return;
            case 1:
                kotlinx.coroutines.CancellableContinuation cancellableContinuation2 = this.continuation;
                if (cancellableContinuation2.isActive()) {
                    cancellableContinuation2.resumeWith(Boolean.FALSE);
                    return;
                }
                return;
            case 2:
                kotlinx.coroutines.CancellableContinuation target2 = this.continuation;
                if (target2.isActive()) {
                    target2.resumeWith(Boolean.TRUE);
                    return;
                }
                return;
            case 3:
                kotlinx.coroutines.CancellableContinuation target3 = this.continuation;
                if (target3.isActive()) {
                    target3.resumeWith(Boolean.FALSE);
                    return;
                }
                return;
            case 4:
                SourceHelper.resumeIfActive(this.continuation, 2);
                return;
            case 5:
                SourceHelper.resumeIfActive(this.continuation, 0);
                return;
            default:
                SourceHelper.resumeIfActive(this.continuation, 1);
                return;
        }
    }
}
