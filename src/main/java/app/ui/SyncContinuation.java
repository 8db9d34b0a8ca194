/*
 * Continuation frame for SourceHelper.pollInvitation. Each resumption stores the incoming value,
 * sets the top bit of flags, and calls pollInvitation again with null and this frame.
 */
package app.ui;

import java.util.Set;

import app.importstate.SourceHelper;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class SyncContinuation extends ContinuationImpl {
    public PendingInvitation step;
    public final SourceHelper repo;
    public Object lastValue;
    public VpnShareInfo result;
    public Set entries;
    public int flags;
    public int index;

    public SyncContinuation(SourceHelper sourceHelper, ContinuationImpl continuation) {
        super(continuation);
        this.repo = sourceHelper;
    }

    @Override
    public final Object invokeSuspend(Object value) {
        this.lastValue = value;
        // The top bit marks a resumption; the null argument leaves this frame as pollInvitation's
        // source of state.
        this.flags |= Integer.MIN_VALUE;
        return repo.pollInvitation(null, this);
    }
}
