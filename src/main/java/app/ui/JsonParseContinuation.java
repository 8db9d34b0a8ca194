/*
 * A continuation that re-enters VpnManager.connectWithRetry when it is resumed. invokeSuspend
 * stores the resumed value in result, sets the top bit of flags and passes itself as the last
 * argument.
 */
package app.ui;

import app.coroutine.ManagementClient;
import app.coroutine.ManagementException;
import org.json.JSONException;

public final class JsonParseContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public ManagementClient L$0;
    public String L$1;
    public String L$2;
    public kotlin.jvm.functions.Function0 L$3;
    public int I$0;
    public boolean Z$0;
    public long J$0;
    public int flags;
    public Object result;

    public JsonParseContinuation(kotlin.coroutines.Continuation continuation) {
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.flags |= Integer.MIN_VALUE;
        VpnManager vpnManager = VpnManager.INSTANCE;
        try {
            return vpnManager.connectWithRetry(null, null, 0, null, false, null, this);
        } catch (JSONException | ManagementException e) {
            // Kotlin has no checked exceptions: the failure is rethrown unchanged, as the suspend
            // call throws it.
            return JsonParseContinuation.<RuntimeException>rethrow(e);
        }
    }

    /**
     * The cast to E is unchecked and erased, so the original JSONException or ManagementException
     * is thrown as it is; with E inferred as RuntimeException, the caller needs no throws clause.
     */
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> Object rethrow(Throwable error) throws E {
        throw (E) error;
    }
}
