/*
 * Coroutine body that reads device data for a PortalActivity through DeviceStore. A mode given at
 * construction picks the read: modes 0 and 1 call read and any other mode calls readEntry, each on
 * a new DeviceStore built with the activity and 0. create makes a new instance with the same
 * activity and mode for each run, and invoke builds that copy and runs it at once, so the read
 * result becomes the coroutine's result.
 */
package app.ui;

import app.background.DeviceStore;
import dev.valvitix.prototype.PortalActivity;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class PortalLoader extends SuspendLambda implements Function2<Object, Object, Object> {
    public final int mode;
    public final PortalActivity activity;

    public PortalLoader(PortalActivity portalActivity, Continuation completion, int i) {
        super(2, completion);
        this.mode = i;
        this.activity = portalActivity;
    }

    @Override
    public final Continuation create(Object obj, Continuation completion) {
        switch (this.mode) {
            case 0:
                return new PortalLoader(this.activity, completion, 0);
            case 1:
                return new PortalLoader(this.activity, completion, 1);
            // Every mode other than 0 and 1 is copied as 2, so a loader built with, say, 5 is
            // recreated as 2 and still takes the readEntry path.
            default:
                return new PortalLoader(this.activity, completion, 2);
        }
    }

    @Override
    public final Object invoke(Object obj, Object completion) {
        int i = this.mode;
        CoroutineScope coroutineScope = (CoroutineScope) obj;
        Continuation continuation = (Continuation) completion;
        switch (i) {
            case 0:
                return ((PortalLoader) create(coroutineScope, continuation)).invokeSuspend(Unit.INSTANCE);
            case 1:
                return ((PortalLoader) create(coroutineScope, continuation)).invokeSuspend(Unit.INSTANCE);
            default:
                return ((PortalLoader) create(coroutineScope, continuation)).invokeSuspend(Unit.INSTANCE);
        }
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        int i = this.mode;
        PortalActivity portalActivity = this.activity;
        switch (i) {
            case 0:
                // throwOnFailure rethrows if the coroutine was resumed with a failure, before the
                // store is touched.
                ResultKt.throwOnFailure(obj);
                return new DeviceStore(portalActivity, 0).read();
            case 1:
                ResultKt.throwOnFailure(obj);
                return new DeviceStore(portalActivity, 0).read();
            default:
                ResultKt.throwOnFailure(obj);
                return new DeviceStore(portalActivity, 0).readEntry();
        }
    }
}
