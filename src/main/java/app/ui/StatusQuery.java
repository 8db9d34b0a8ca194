/*
 * A two-argument suspend lambda with two bodies selected by _id, each querying the app repository
 * reached through the SourceCommands holder. Id 0 reports whether findActive(true) finds an active
 * entry, and any other id reports the repository's stats count as an Integer. invoke builds a
 * fresh instance through create with the same holder and id, then runs its body with Unit as the
 * resume value.
 */
package app.ui;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class StatusQuery extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * Fixed at construction and copied by create, so a created instance keeps the same body.
     */
    public final int _id;
    public final SourceCommands holder;

    public StatusQuery(SourceCommands sourceCommands, Continuation continuation, int id) {
        super(2, continuation);
        this._id = id;
        this.holder = sourceCommands;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        switch (this._id) {
            case 0:
                return new StatusQuery(this.holder, continuation, 0);
            default:
                return new StatusQuery(this.holder, continuation, 1);
        }
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        int id = this._id;
        CoroutineScope coroutineScope = (CoroutineScope) scope;
        Continuation continuation = (Continuation) completion;
        switch (id) {
            case 0:
                return ((StatusQuery) create(coroutineScope, continuation)).invokeSuspend(Unit.INSTANCE);
            default:
                return ((StatusQuery) create(coroutineScope, continuation)).invokeSuspend(Unit.INSTANCE);
        }
    }

    @Override
    public final Object invokeSuspend(Object result) {
        switch (this._id) {
            case 0:
                // Rethrows if the coroutine was resumed with a failure. Neither body suspends, so
                // each returns its value directly.
                ResultKt.throwOnFailure(result);
                return this.holder.getApp().getRepository().findActive(true) != null;
            default:
                ResultKt.throwOnFailure(result);
                // Any id other than 0 takes this branch.
                return new Integer(this.holder.getApp().getRepository().stats().count());
        }
    }
}
