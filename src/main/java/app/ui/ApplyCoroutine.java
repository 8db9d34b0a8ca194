/*
 * A two-argument suspend lambda whose body hands the stored PendingUri to
 * BackupViewModel.finishRestore. Calling invoke with a scope and continuation builds a fresh
 * instance through create and runs that copy's body at once on the calling thread, returning Unit.
 * The mode is copied into every instance create makes, so invoke and invokeSuspend can branch on
 * it, though every branch ends in the same call.
 */
package app.ui;

// Hands the pending URI to the owner; both modes do the same.
public final class ApplyCoroutine extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    /**
     * Read by create, invoke and invokeSuspend; 0 picks the first case and any other value the
     * default case.
     */
    public final int mode;
    public final BackupViewModel owner;
    public final PendingUri entry;

    /**
     * The arity 2 given to super matches the Function2 shape of (scope, continuation).
     */
    public ApplyCoroutine(BackupViewModel owner, PendingUri entry, kotlin.coroutines.Continuation continuation, int mode) {
        super(2, continuation);
        this.mode = mode;
        this.owner = owner;
        this.entry = entry;
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object value, kotlin.coroutines.Continuation continuation) {
        // The value argument is ignored; the copy is bound to the new continuation, and any mode
        // other than 0 becomes 1 in it.
        switch (mode) {
            case 0:
                {
                    PendingUri entry = this.entry;
                    return new ApplyCoroutine(owner, entry, continuation, 0);
                }
            default:
                {
                    PendingUri entry = this.entry;
                    return new ApplyCoroutine(owner, entry, continuation, 1);
                }
        }
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        int mode = this.mode;
        kotlinx.coroutines.CoroutineScope scope = (kotlinx.coroutines.CoroutineScope) p1;
        kotlin.coroutines.Continuation continuation = (kotlin.coroutines.Continuation) p2;
        switch (mode) {
            case 0:
                {
                    // The body runs on the new instance from create rather than on this one, so
                    // this object is only a template for the call.
                    ApplyCoroutine coroutine = (ApplyCoroutine) create(scope, continuation);
                    kotlin.Unit unit = kotlin.Unit.INSTANCE;
                    // invokeSuspend is called directly, so finishRestore has returned before
                    // invoke returns Unit.
                    coroutine.invokeSuspend(unit);
                    return unit;
                }
            default:
                {
                    ApplyCoroutine coroutine = (ApplyCoroutine) create(scope, continuation);
                    kotlin.Unit unit = kotlin.Unit.INSTANCE;
                    coroutine.invokeSuspend(unit);
                    return unit;
                }
        }
    }

    @Override
    public final Object invokeSuspend(Object result) {
        int mode = this.mode;
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        PendingUri entry = this.entry;
        BackupViewModel owner = this.owner;
        switch (mode) {
            case 0:
                // If the resume value carries a failure it is rethrown here, before finishRestore
                // is reached.
                kotlin.ResultKt.throwOnFailure(result);
                owner.finishRestore(entry);
                return unit;
            default:
                kotlin.ResultKt.throwOnFailure(result);
                owner.finishRestore(entry);
                return unit;
        }
    }
}
