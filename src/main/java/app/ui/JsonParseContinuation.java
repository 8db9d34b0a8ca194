/*
 * Suspension frame for VpnManager.connectWithRetry. Alongside result and flags it carries typed
 * slots: an HttpClient, two strings, a Function0, an int, a boolean and a long. On resume it
 * stores the value, sets the sign bit of flags and calls connectWithRetry again with null, zero
 * and false arguments and itself.
 */
package app.ui;

import app.net.HttpClient;
import app.net.HttpException;
import org.json.JSONException;

public final class JsonParseContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public HttpClient L$0;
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
    public final Object invokeSuspend(Object obj) throws JSONException, HttpException {
        this.result = obj;
        this.flags |= Integer.MIN_VALUE;
        VpnManager vpnManager = VpnManager.INSTANCE;
        return VpnManager.connectWithRetry(null, null, 0, null, false, null, this);
    }
}
