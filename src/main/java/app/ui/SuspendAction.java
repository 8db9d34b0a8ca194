/*
 * Coroutine body whose mode picks a small fixed result: modes 0 and 1 create a new PairingCrypto,
 * and any other mode yields false. The constructor's first argument is the arity passed to
 * SuspendLambda; create always rebuilds with arity 2, keeps modes 0 and 1 and turns every other
 * mode into 2, and invoke runs that copy at once.
 */
package app.ui;

import app.importstate.SourceRequest;
import app.sync.PairingCrypto;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class SuspendAction extends SuspendLambda implements Function2<Object, Object, Object> {
    public final int mode;

    public SuspendAction(int i, Continuation completion, int i2) {
        super(i, completion);
        this.mode = i2;
    }

    @Override
    public final Continuation create(Object obj, Continuation completion) {
        switch (this.mode) {
            case 0:
                return new SuspendAction(2, completion, 0);
            case 1:
                return new SuspendAction(2, completion, 1);
            default:
                return new SuspendAction(2, completion, 2);
        }
    }

    @Override
    public final Object invoke(Object obj, Object completion) {
        switch (this.mode) {
            case 0:
                return ((SuspendAction) create((CoroutineScope) obj, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
            case 1:
                return ((SuspendAction) create((CoroutineScope) obj, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
            default:
                ((SuspendAction) create((SourceRequest) obj, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
                return Boolean.FALSE;
        }
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        switch (this.mode) {
            case 0:
                // throwOnFailure rethrows a failed resume before any object is created.
                ResultKt.throwOnFailure(obj);
                return new PairingCrypto();
            case 1:
                ResultKt.throwOnFailure(obj);
                return new PairingCrypto();
            default:
                ResultKt.throwOnFailure(obj);
                return Boolean.FALSE;
        }
    }
}
