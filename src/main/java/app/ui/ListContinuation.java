/*
 * Suspended frame for VpnController.requestStopWithDelay, keeping the controller, the resumed
 * result and the label.
 */
package app.ui;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ListContinuation extends ContinuationImpl {
    public Object result;
    public int label;
    public final VpnController manager;

    public ListContinuation(VpnController vpnSessionController, ContinuationImpl continuation) {
        super(continuation);
        this.manager = vpnSessionController;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The sign bit marks the requestStopWithDelay call below as a resume of this frame,
        // following the Kotlin coroutine convention.
        this.label |= Integer.MIN_VALUE;
        return manager.requestStopWithDelay(this);
    }
}
