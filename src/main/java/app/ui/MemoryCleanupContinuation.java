/*
 * Suspended frame for CloudSyncManager.shutdown, keeping the manager, the resumed result and the
 * label.
 */
package app.ui;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class MemoryCleanupContinuation extends ContinuationImpl {
    public Object result;
    public int label;
    public final CloudSyncManager repository;

    public MemoryCleanupContinuation(CloudSyncManager cloudSyncManager, ContinuationImpl continuation) {
        super(continuation);
        this.repository = cloudSyncManager;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The sign bit marks the shutdown call below as a resume of this frame, following the
        // Kotlin coroutine convention.
        this.label |= Integer.MIN_VALUE;
        return repository.shutdown(this);
    }
}
