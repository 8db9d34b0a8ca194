/*
 * Holds the resumable state of a suspended fetchPendingInvitation call on the given SourceHelper:
 * the label, the latest result and saved locals. Resuming stores the result, sets the label's top
 * bit, then calls back into fetchPendingInvitation with this same continuation.
 */
package app.ui;

import app.importstate.SourceHelper;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ContinuationWrapper extends ContinuationImpl {
    public int label;
    public final SourceHelper helper;
    public Object result;
    public VpnShareInfo adapter;
    public PendingInvitation request;
    public int savedIndex;

    public ContinuationWrapper(SourceHelper sourceHelper, ContinuationImpl completion) {
        super(completion);
        this.helper = sourceHelper;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.helper.fetchPendingInvitation(this);
    }
}
