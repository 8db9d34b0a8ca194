/*
 * A coroutine body that does one of three blocking reads for a channel id, picked by a state fixed
 * at construction. States 0 and 1 call loadPair on an AppContainer and turn any thrown error into
 * a null result, while state 2 fetches the channel by id and name through the application's
 * repository and lets errors propagate. invoke always goes through create, which builds a fresh
 * job with the same state and inputs, then runs invokeSuspend on it once; run() skips that step.
 * No branch passes a continuation on, so each result comes back from a single call.
 */
package app.ui;

import app.backup.AppContainer;
import dev.valvitix.prototype.GrnApplication;

public final class ChannelLoadJob extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    /**
     * Holds the AppContainer in states 0 and 1 but the channel name string in state 2, which is
     * why it is typed Object.
     */
    public final Object $name;
    public final long $sourceChannelId;
    /**
     * In state 2 this is the view model that invokeSuspend reads the application from; in states 0
     * and 1 it is the scope handed to create, and the constructor leaves it null.
     */
    public Object context;
    public final int state;

    public ChannelLoadJob(ChannelOrderViewModel playerViewModel, long j, String str, kotlin.coroutines.Continuation continuation) {
        super(2, continuation);
        this.state = 2;
        this.context = playerViewModel;
        this.$sourceChannelId = j;
        this.$name = str;
    }

    /** State 2 without a continuation, for ActivityCoroutine.loadOrderList, which calls run(). */
    public ChannelLoadJob(ChannelOrderViewModel playerViewModel, long j, String str) {
        this(playerViewModel, j, str, null);
    }

    /** Runs the fetch once on the calling thread; a failure in fetchChannel is thrown. */
    public final app.backup.LiveOrderPage run() {
        return (app.backup.LiveOrderPage) invokeSuspend(kotlin.Unit.INSTANCE);
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object obj, kotlin.coroutines.Continuation continuation) {
        switch (this.state) {
            case 0: {
                ChannelLoadJob job = new ChannelLoadJob((AppContainer) this.$name, this.$sourceChannelId, continuation, 0);
                job.context = obj;
                return job;
            }
            case 1: {
                ChannelLoadJob job = new ChannelLoadJob((AppContainer) this.$name, this.$sourceChannelId, continuation, 1);
                job.context = obj;
                return job;
            }
            default:
                // The view model stays in context here because state 2 reads it back in
                // invokeSuspend, so the scope passed in is not kept.
                return new ChannelLoadJob((ChannelOrderViewModel) this.context, this.$sourceChannelId, (String) this.$name, continuation);
        }
    }

    @Override
    public final Object invoke(Object coroutineScope, Object continuation) {
        switch (this.state) {
            case 0:
                return ((ChannelLoadJob) create(coroutineScope, (kotlin.coroutines.Continuation) continuation)).invokeSuspend(kotlin.Unit.INSTANCE);
            case 1:
                return ((ChannelLoadJob) create(coroutineScope, (kotlin.coroutines.Continuation) continuation)).invokeSuspend(kotlin.Unit.INSTANCE);
            default:
                return ((ChannelLoadJob) create(coroutineScope, (kotlin.coroutines.Continuation) continuation)).invokeSuspend(kotlin.Unit.INSTANCE);
        }
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        Object obj2 = null;
        switch (this.state) {
            case 0: {
                // Under run() the argument is Unit, so this throws only when a coroutine resumes
                // the job with a failed result.
                kotlin.ResultKt.throwOnFailure(obj);
                AppContainer appContainer = (AppContainer) this.$name;
                Object loaded;
                // Any Throwable from loadChannel is caught. A result that is a kotlin.Result.Failure comes back
                // as null, so callers get null instead of an exception.
                try {
                    loaded = appContainer.loadPair(this.$sourceChannelId);
                } catch (Throwable th) {
                    loaded = kotlin.ResultKt.createFailure(th);
                }
                return !(loaded instanceof kotlin.Result.Failure) ? loaded : obj2;
            }
            case 1: {
                kotlin.ResultKt.throwOnFailure(obj);
                AppContainer appContainer = (AppContainer) this.$name;
                Object refreshed;
                // Same handling as state 0, applied to the second read.
                try {
                    refreshed = appContainer.loadPair(this.$sourceChannelId);
                } catch (Throwable th) {
                    refreshed = kotlin.ResultKt.createFailure(th);
                }
                return !(refreshed instanceof kotlin.Result.Failure) ? refreshed : obj2;
            }
            default:
                kotlin.ResultKt.throwOnFailure(obj);
                // getApplication() must return a GrnApplication or the cast fails, and the name is
                // cast back from $name, which only the state 2 constructor fills with a String.
                return ((GrnApplication) ((ChannelOrderViewModel) this.context).getApplication()).getRepository().fetchChannel(this.$sourceChannelId, (String) this.$name);
        }
    }

    public ChannelLoadJob(AppContainer appContainer, long j, kotlin.coroutines.Continuation continuation, int i) {
        super(2, continuation);
        this.state = i;
        this.$name = appContainer;
        this.$sourceChannelId = j;
    }
}
