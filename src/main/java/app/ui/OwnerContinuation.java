/*
 * Keeps the locals and label of ReconnectController.runLoop across suspensions. On resume,
 * invokeSuspend records the value, sets the top bit of label and calls runLoop again with 0L and
 * this object.
 */
package app.ui;

import java.util.Map;

// Continuation state for ReconnectController.runLoop.
public final class OwnerContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public long deadline;
    public long elapsed;
    public long lastTime;
    public int attempt;
    public int count;
    public int index;
    public Map cache;
    public Object pending;
    public kotlin.Unit unitResult;
    public Object result;
    public int label;
    public final ReconnectController owner;

    public OwnerContinuation(ReconnectController owner, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        label |= 0x80000000;
        return owner.runLoop(0L, this);
    }
}
