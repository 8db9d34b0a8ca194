/*
 * Two-argument suspend block, run in a CoroutineScope, that returns CloudSyncManager.fetchStatus
 * for its stored ManagementClient. create copies the manager, the client and the kind onto a new
 * continuation. invoke does the same and runs the copy immediately with Unit. Both kind values
 * follow identical steps, so kind only travels from copy to copy.
 */
package app.ui;

import app.coroutine.ManagementClient;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class ScopedSuspendLambda extends SuspendLambda implements Function2<Object, Object, Object> {
    public final int kind;
    public final CloudSyncManager repository;
    public final ManagementClient request;

    public ScopedSuspendLambda(CloudSyncManager repository, ManagementClient request, Continuation continuation, int i) {
        super(2, continuation);
        this.kind = i;
        this.repository = repository;
        this.request = request;
    }

    /**
     * Kind is normalised in the copy: 0 stays 0 and any other value becomes 1, so a kind of 5
     * yields a copy with kind 1.
     */
    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        switch (this.kind) {
            case 0:
                ManagementClient responseType = this.request;
                return new ScopedSuspendLambda(this.repository, responseType, continuation, 0);
            default:
                ManagementClient requestType = this.request;
                return new ScopedSuspendLambda(this.repository, requestType, continuation, 1);
        }
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        int i = this.kind;
        CoroutineScope coroutineScope = (CoroutineScope) obj;
        Continuation continuation = (Continuation) obj2;
        switch (i) {
            case 0:
                // create ignores the scope argument. Whatever invokeSuspend returns, here
                // fetchStatus's value, goes straight back to the caller.
                return ((ScopedSuspendLambda) create(coroutineScope, continuation)).invokeSuspend(Unit.INSTANCE);
            default:
                return ((ScopedSuspendLambda) create(coroutineScope, continuation)).invokeSuspend(Unit.INSTANCE);
        }
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        int i = this.kind;
        ManagementClient request = this.request;
        CloudSyncManager cloudSyncManager = this.repository;
        switch (i) {
            case 0:
                // A resume carrying a failure rethrows before fetchStatus. That call takes no
                // continuation, so it runs to completion within this single step.
                ResultKt.throwOnFailure(obj);
                return CloudSyncManager.fetchStatus(cloudSyncManager, request);
            default:
                ResultKt.throwOnFailure(obj);
                return CloudSyncManager.fetchStatus(cloudSyncManager, request);
        }
    }
}
