/*
 * Suspend lambda that resolves title details for a TitleDetailsActivity. All three ids make the
 * same resolveTitleDetails call and differ only in the id the created copy carries. create binds a
 * copy with the same id and activity to a new continuation. invoke casts its arguments, creates
 * that copy and starts it with Unit.
 */
package app.ui;

import dev.valvitix.prototype.TitleDetailsActivity;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class TitleDetailsLoader extends SuspendLambda implements Function2<Object, Object, Object> {
    public final int _id;
    public final TitleDetailsActivity activity;

    public TitleDetailsLoader(TitleDetailsActivity titleDetailsActivity, Continuation continuation, int id) {
        super(2, continuation);
        this._id = id;
        this.activity = titleDetailsActivity;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        // Ids other than 0 and 1 map to 2, which keeps the same default branch.
        switch (_id) {
            case 0:
                return new TitleDetailsLoader(activity, continuation, 0);
            case 1:
                return new TitleDetailsLoader(activity, continuation, 1);
            default:
                return new TitleDetailsLoader(activity, continuation, 2);
        }
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        final int id = this._id;
        CoroutineScope coroutineScope = (CoroutineScope) scope;
        Continuation continuation = (Continuation) completion;
        switch (id) {
            case 0:
                // Each branch creates a fresh copy bound to the caller's continuation and runs it
                // at once, without suspending first.
                return ((TitleDetailsLoader) create(coroutineScope, continuation)).invokeSuspend(Unit.INSTANCE);
            case 1:
                return ((TitleDetailsLoader) create(coroutineScope, continuation)).invokeSuspend(Unit.INSTANCE);
            default:
                return ((TitleDetailsLoader) create(coroutineScope, continuation)).invokeSuspend(Unit.INSTANCE);
        }
    }

    @Override
    public final Object invokeSuspend(Object result) {
        final int id = this._id;
        final TitleDetailsActivity titleDetailsActivity = activity;
        switch (id) {
            case 0:
                // Rethrows a failed Result before any resolving starts.
                ResultKt.throwOnFailure(result);
                // A static call that takes the activity, so the lambda holds the activity
                // reference until the call returns.
                return TitleDetailsActivity.resolveTitleDetails(titleDetailsActivity);
            case 1:
                ResultKt.throwOnFailure(result);
                return TitleDetailsActivity.resolveTitleDetails(titleDetailsActivity);
            default:
                ResultKt.throwOnFailure(result);
                return TitleDetailsActivity.resolveTitleDetails(titleDetailsActivity);
        }
    }
}
