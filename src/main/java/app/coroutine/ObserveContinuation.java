/*
 * Saves the locals and resume point of AppUtils.runWhenEnabled while it is suspended;
 * invokeSuspend stores the resumed value and calls that function again with this object.
 */
package app.coroutine;

import androidx.lifecycle.i0_2;
import app.iptv.AppUtils;

public final class ObserveContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public boolean refresh;
    public i0_2 owner;
    public Object result;
    public ManagementPrivacyStatus scope;
    /**
     * Resume label; invokeSuspend sets its sign bit before re-entry.
     */
    public int state;

    public ObserveContinuation(kotlin.coroutines.Continuation continuation) {
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Flags the state so the suspend function resumes instead of starting over
        state |= Integer.MIN_VALUE;
        return AppUtils.runWhenEnabled(false, null, null, this);
    }
}
