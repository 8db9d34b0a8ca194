/*
 * Keeps the state of AppHelpers.pollUntilDone while it is suspended. It stores a timer, five
 * callbacks, a timeout, the resume result and the label.
 */
package app.ui;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class ImportContinuation extends ContinuationImpl {
    public SessionTimer L$0;
    public Function0 L$1;
    public Function0 L$2;
    public Function1 L$3;
    public Function0 L$4;
    public Function2 L$5;
    /**
     * The long timeout is kept apart from the object slots so it survives the suspension as a
     * primitive.
     */
    public long timeout;
    public Object result;
    public int label;

    public ImportContinuation(Continuation continuation) {
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        // With the sign bit set, pollUntilDone reads the previous state from this object, and the
        // null and zero arguments go unused.
        return AppHelpers.INSTANCE.pollUntilDone(null, 0L, null, null, null, null, null, this);
    }
}
