/*
 * Cancellation checkpoint packaged as a Function0, so code that accepts a plain callback can check
 * whether a captured coroutine context is still active. JobKt.ensureActive does nothing when the
 * context has no Job or its Job is active. When the Job is cancelled or completed, it throws that
 * Job's CancellationException, which unwinds the caller at the point of the call.
 */
package app.ui;

import kotlin.Unit;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function0;

/**
 * Function0 that passes job to JobKt.ensureActive and returns Unit. kind never changes the behaviour.
 */
public final class JobInvoker implements Function0 {
    /**
     * Any int is accepted; negative values and values above 23 reach the default branch, which
     * makes the same check.
     */
    public final int kind;
    /**
     * Captured once, but the Job's state is read at each invoke, so one instance also reports a
     * cancellation that happens after construction.
     */
    public final CoroutineContext job;

    public JobInvoker(int kind, CoroutineContext job) {
        this.kind = kind;
        this.job = job;
    }

    @Override
    public final Object invoke() {
        int i = this.kind;
        CoroutineContext job = this.job;
        // Every branch, default included, makes the identical call, so a new kind value needs no
        // new case.
        switch (i) {
            case 0:
                kotlinx.coroutines.JobKt.ensureActive(job);
                break;
            case 1:
                kotlinx.coroutines.JobKt.ensureActive(job);
                break;
            case 2:
                kotlinx.coroutines.JobKt.ensureActive(job);
                break;
            case 3:
                kotlinx.coroutines.JobKt.ensureActive(job);
                break;
            case 4:
                kotlinx.coroutines.JobKt.ensureActive(job);
                break;
            case 5:
                kotlinx.coroutines.JobKt.ensureActive(job);
                break;
            case 6:
                kotlinx.coroutines.JobKt.ensureActive(job);
                break;
            case 7:
                kotlinx.coroutines.JobKt.ensureActive(job);
                break;
            case 8:
                kotlinx.coroutines.JobKt.ensureActive(job);
                break;
            case 9:
                kotlinx.coroutines.JobKt.ensureActive(job);
                break;
            case 10:
                kotlinx.coroutines.JobKt.ensureActive(job);
                break;
            case 11:
                kotlinx.coroutines.JobKt.ensureActive(job);
                break;
            case 12:
                kotlinx.coroutines.JobKt.ensureActive(job);
                break;
            case 13:
                kotlinx.coroutines.JobKt.ensureActive(job);
                break;
            case 14:
                kotlinx.coroutines.JobKt.ensureActive(job);
                break;
            case 15:
                kotlinx.coroutines.JobKt.ensureActive(job);
                break;
            case 16:
                kotlinx.coroutines.JobKt.ensureActive(job);
                break;
            case 17:
                kotlinx.coroutines.JobKt.ensureActive(job);
                break;
            case 18:
                kotlinx.coroutines.JobKt.ensureActive(job);
                break;
            case 19:
                kotlinx.coroutines.JobKt.ensureActive(job);
                break;
            case 20:
                kotlinx.coroutines.JobKt.ensureActive(job);
                break;
            case 21:
                kotlinx.coroutines.JobKt.ensureActive(job);
                break;
            case 22:
                kotlinx.coroutines.JobKt.ensureActive(job);
                break;
            case 23:
                kotlinx.coroutines.JobKt.ensureActive(job);
                break;
            default:
                kotlinx.coroutines.JobKt.ensureActive(job);
                break;
        }
        // Reached only when the check did not throw.
        return Unit.INSTANCE;
    }
}
