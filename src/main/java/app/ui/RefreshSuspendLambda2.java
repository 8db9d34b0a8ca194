/*
 * A two-argument suspend lambda that calls closeStream on its BackupViewModel. invoke builds a
 * fresh copy through create and runs that copy's body at once on the calling thread. It then
 * returns Unit, ignoring the body's value. The mode is carried into each copy, but each branch
 * ends in the same call.
 */
package app.ui;

// Closes the owner's stream; both modes do the same.
public final class RefreshSuspendLambda2 extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    /**
     * 0 picks the first case of each switch and any other value the default case.
     */
    public final int mode;
    public final BackupViewModel owner;

    /**
     * The arity 2 given to super matches the Function2 shape of (scope, continuation).
     */
    public RefreshSuspendLambda2(BackupViewModel owner, kotlin.coroutines.Continuation continuation, int mode) {
        super(2, continuation);
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object value, kotlin.coroutines.Continuation continuation) {
        // The value argument is ignored; the copy is bound to the new continuation, and any mode
        // other than 0 becomes 1 in it.
        switch (mode) {
            case 0:
                return new RefreshSuspendLambda2(owner, continuation, 0);
            default:
                return new RefreshSuspendLambda2(owner, continuation, 1);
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
                    // Running the body on a new instance leaves this object as a template,
                    // unchanged by the call.
                    RefreshSuspendLambda2 lambda = (RefreshSuspendLambda2) create(scope, continuation);
                    kotlin.Unit unit = kotlin.Unit.INSTANCE;
                    // invokeSuspend is called directly, so closeStream has already run when invoke
                    // returns.
                    lambda.invokeSuspend(unit);
                    return unit;
                }
            default:
                {
                    RefreshSuspendLambda2 lambda = (RefreshSuspendLambda2) create(scope, continuation);
                    kotlin.Unit unit = kotlin.Unit.INSTANCE;
                    lambda.invokeSuspend(unit);
                    return unit;
                }
        }
    }

    @Override
    public final Object invokeSuspend(Object result) {
        int mode = this.mode;
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        BackupViewModel owner = this.owner;
        switch (mode) {
            case 0:
                // A failure carried in the resume value is rethrown here, and closeStream is then
                // skipped.
                kotlin.ResultKt.throwOnFailure(result);
                owner.closeStream();
                return unit;
            default:
                kotlin.ResultKt.throwOnFailure(result);
                owner.closeStream();
                return unit;
        }
    }
}
