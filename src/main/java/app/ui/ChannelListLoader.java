/*
 * Coroutine body that builds a channel snapshot from a list of items over a start and end time by
 * delegating to SourceHelper.buildChannelSnapshot. create copies the captured helper, list and
 * time range into a fresh instance for each run, invoke builds that copy and runs it at once, and
 * invokeSuspend does the work, handing the helper a JobInvoker made with 20 and the current
 * coroutine context.
 */
package app.ui;

import app.importstate.SourceHelper;
import java.util.List;
import java.util.concurrent.CancellationException;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class ChannelListLoader extends SuspendLambda implements Function2<Object, Object, Object> {
    public final List items;
    public final long startTime;
    public final long endTime;
    public final SourceHelper helper;

    public ChannelListLoader(SourceHelper sourceHelper, List list, long j, long j2, Continuation completion) {
        super(2, completion);
        this.helper = sourceHelper;
        this.items = list;
        this.startTime = j;
        this.endTime = j2;
    }

    @Override
    public final Continuation create(Object obj, Continuation completion) {
        long j = this.startTime;
        long j2 = this.endTime;
        return new ChannelListLoader(this.helper, this.items, j, j2, completion);
    }

    @Override
    public final Object invoke(Object obj, Object completion) {
        return ((ChannelListLoader) create((CoroutineScope) obj, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        CoroutineContext context = getContext();
        try {
            return this.helper.buildChannelSnapshot(this.items, this.startTime, this.endTime, new JobInvoker(20, context));
        } catch (CancellationException e) {
            kotlinx.coroutines.JobKt.ensureActive(context);
        } catch (Exception unused) {
        }
        // Any other exception also ends here, so callers receive null instead of a snapshot and
        // must handle that case.
        return null;
    }
}
