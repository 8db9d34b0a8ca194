/*
 * Keeps the state of AppHelpers.awaitDeadline while it is suspended: a timer, two callbacks, the
 * last resume result and the label for the resume point.
 */
package app.ui;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class BlockingContinuation extends ContinuationImpl {
    public SessionTimer L$0;
    public Function0 L$1;
    public Function2 L$2;
    public Object result;
    public int label;

    public BlockingContinuation(Continuation continuation) {
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Setting the sign bit marks this object as a resume, so awaitDeadline reads its state
        // from these fields and not from the nulls passed here.
        this.label |= Integer.MIN_VALUE;
        return AppHelpers.INSTANCE.awaitDeadline(null, null, null, this);
    }
}
