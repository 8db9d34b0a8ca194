/*
 * Keeps the state of VpnController.waitForConnection while it is suspended. It stores the
 * connection, the resume result and the label, and resumes through the controller held in fetcher.
 */
package app.ui;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class FetchContinuation extends ContinuationImpl {
    public VpnConnection L$0;
    public Object result;
    public int label;
    /**
     * Resumption calls back into this instance, so the continuation must keep a reference to it.
     */
    public final VpnController fetcher;

    public FetchContinuation(VpnController vpnSessionController, ContinuationImpl continuation) {
        super(continuation);
        this.fetcher = vpnSessionController;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        try {
            return fetcher.waitForConnection(null, null, 0L, null, this);
        } catch (ServerException error) {
            // Kotlin declares it with @Throws but invokeSuspend may not; it leaves the resume as it is.
            throw FetchContinuation.<RuntimeException>rethrow(error);
        }
    }

    /**
     * Erasure turns the cast to T into a no-op, so the ServerException leaves unwrapped and
     * unchanged. The caller only sees RuntimeException in the signature.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T rethrow(Throwable error) throws T {
        throw (T) error;
    }
}
