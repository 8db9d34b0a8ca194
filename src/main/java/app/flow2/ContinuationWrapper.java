/*
 * Continuation that forwards every resume straight to a delegate but reports its own coroutine
 * context instead of the delegate's. For debug stack walking it names the delegate as the caller
 * frame when the delegate is itself a stack frame, and it supplies no stack trace element of its
 * own.
 */
package app.flow2;

public final class ContinuationWrapper implements kotlin.coroutines.Continuation, kotlin.coroutines.jvm.internal.CoroutineStackFrame {

    public final kotlin.coroutines.Continuation delegate;
    public final kotlin.coroutines.CoroutineContext context;

    public ContinuationWrapper(kotlin.coroutines.Continuation continuation, kotlin.coroutines.CoroutineContext transport) {
        this.delegate = continuation;
        this.context = transport;
    }

    @Override
    public final kotlin.coroutines.jvm.internal.CoroutineStackFrame getCallerFrame() {
        kotlin.coroutines.Continuation continuation = this.delegate;
        // A delegate that is not a stack frame ends the frame chain here, with null.
        if (continuation instanceof kotlin.coroutines.jvm.internal.CoroutineStackFrame) {
            return (kotlin.coroutines.jvm.internal.CoroutineStackFrame) continuation;
        }
        return null;
    }

    @Override
    public final StackTraceElement getStackTraceElement() {
        return null;
    }

    @Override
    public final kotlin.coroutines.CoroutineContext getContext() {
        return this.context;
    }

    @Override
    public final void resumeWith(Object obj) {
        this.delegate.resumeWith(obj);
    }
}
