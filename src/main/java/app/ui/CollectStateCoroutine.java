/*
 * A one-argument suspend lambda that reads a RestoreSourcePage for itemId from a RestoreSession
 * and folds it into the owner's state flow. Only sourcePage changes; every other field of the
 * state is kept. invoke wraps the continuation in a fresh instance, runs its body directly and
 * returns Unit.
 */
package app.ui;

import app.backup.RestoreSession;
import app.backup.RestoreSourcePage;

// Reads a restore page and stores it in the owner's state.
public final class CollectStateCoroutine extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function1<Object, Object> {
    public final RestoreSession source;
    public final long itemId;
    public final BackupViewModel owner;

    /**
     * The arity 1 given to super matches the Function1 shape taking only the continuation.
     */
    public CollectStateCoroutine(RestoreSession source, long itemId, BackupViewModel owner, kotlin.coroutines.Continuation continuation) {
        super(1, continuation);
        this.source = source;
        this.itemId = itemId;
        this.owner = owner;
    }

    @Override
    public final Object invoke(Object p1) {
        kotlin.coroutines.Continuation continuation = (kotlin.coroutines.Continuation) p1;
        long itemId = this.itemId;
        BackupViewModel owner = this.owner;
        CollectStateCoroutine coroutine = new CollectStateCoroutine(source, itemId, owner, continuation);
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        coroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        kotlin.ResultKt.throwOnFailure(result);
        kotlin.coroutines.CoroutineContext context = getContext();
        // The reader gets a JobInvoker built from this coroutine's own context.
        JobInvoker invoker = new JobInvoker(1, context);
        RestoreSourcePage page = source.readPage(itemId, invoker);
        kotlinx.coroutines.flow.MutableStateFlow state = this.owner.getState();
        // The page is read once, above; each failed compareAndSet reads the newest state again and
        // rebuilds the copy from it, so changes other code makes to other fields meanwhile are
        // kept.
        Object current;
        // Retry until the compare-and-set of the new state succeeds.
        while (!state.compareAndSet(current = state.getValue(),
                withSourcePage((BackupScreenState) current, page))) {}
        return kotlin.Unit.INSTANCE;
    }

    // The state with only sourcePage replaced (Kotlin's copy with every other field kept).
    private static BackupScreenState withSourcePage(BackupScreenState current, RestoreSourcePage page) {
        // The arguments follow copy's field order, with page in the sixth position, where
        // sourcePage sits.
        return current.copy(current.getPhase(), current.getAllowed(), current.getCleanupPending(), current.getPartialFile(),
                current.getRunning(), page, current.getSelectedSource());
    }
}
