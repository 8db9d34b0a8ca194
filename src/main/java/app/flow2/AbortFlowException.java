/*
 * Cancellation exception that marks a flow as aborted by a given collector, kept as owner; it
 * records no stack trace.
 */
package app.flow2;

import java.util.concurrent.CancellationException;

public final class AbortFlowException extends CancellationException {

    public transient final Object owner;

    public AbortFlowException(kotlinx.coroutines.flow.FlowCollector<?> abortFlow) {
        super("Flow was aborted, no more elements needed");
        this.owner = abortFlow;
    }

    @Override
    public final Throwable fillInStackTrace() {
        // Skipping the superclass call leaves the trace empty, so no frames are captured.
        setStackTrace(new StackTraceElement[0]);
        return this;
    }
}
