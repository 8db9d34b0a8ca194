/*
 * Keeps the state of AppHelpers.retryWithBackoff while it is suspended: three callbacks, a
 * timestamp, the resume result and the label.
 */
package app.ui;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class DataLoadContinuation extends ContinuationImpl {
    public Function1 L$0;
    public Function0 L$1;
    public Function2 L$2;
    public long timestamp;
    public Object result;
    public int label;

    public DataLoadContinuation(Continuation continuation) {
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object outcome) {
        this.result = outcome;
        // The sign bit tells retryWithBackoff to take its state from this object. The null and
        // zero arguments on the next line are then placeholders it ignores.
        this.label |= Integer.MIN_VALUE;
        return AppHelpers.INSTANCE.retryWithBackoff(null, null, null, 0L, this);
    }
}
