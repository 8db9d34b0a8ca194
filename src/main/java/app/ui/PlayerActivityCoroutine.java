/*
 * A two-argument suspend lambda that returns whatever PlayerActivity.findNextEpisode gives for a
 * channel id and a SourceChannel. Unlike the Unit-returning lambdas, invoke passes the body's
 * result back to the caller. invoke builds a fresh instance through create and runs its body
 * directly. The mode is fixed at construction and copied by create. Mode 1 answers null for a
 * missing channel; the other modes hand the stored channel to findNextEpisode as it is.
 */
package app.ui;

import app.home.SourceChannel;
import dev.valvitix.prototype.PlayerActivity;

// Runs PlayerActivity.findNextEpisode; mode 1 returns null when no channel is given.
public final class PlayerActivityCoroutine extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    /**
     * Only 1 changes behaviour; the four-argument constructor always sets it, and the
     * five-argument one takes it from the caller.
     */
    public final int mode;
    public final PlayerActivity activity;
    public final long channelId;
    public final SourceChannel channel;

    public PlayerActivityCoroutine(int mode, long channelId, PlayerActivity activity, SourceChannel channel,
            kotlin.coroutines.Continuation continuation) {
        super(2, continuation);
        this.mode = mode;
        this.activity = activity;
        this.channelId = channelId;
        this.channel = channel;
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object value, kotlin.coroutines.Continuation continuation) {
        // value is ignored; each copy keeps the channel id, activity and channel, and any mode above 1
        // becomes 2.
        switch (mode) {
            case 0:
                {
                    SourceChannel channel = this.channel;
                    return new PlayerActivityCoroutine(0, this.channelId, this.activity, channel, continuation);
                }
            case 1:
                {
                    PlayerActivity activity = this.activity;
                    long channelId = this.channelId;
                    // Mode 1 copies go through the four-argument constructor, which sets the mode
                    // itself.
                    return new PlayerActivityCoroutine(this.channel, activity, channelId, continuation);
                }
            default:
                {
                    SourceChannel channel = this.channel;
                    return new PlayerActivityCoroutine(2, this.channelId, this.activity, channel, continuation);
                }
        }
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        int mode = this.mode;
        kotlinx.coroutines.CoroutineScope scope = (kotlinx.coroutines.CoroutineScope) p1;
        kotlin.coroutines.Continuation continuation = (kotlin.coroutines.Continuation) p2;
        switch (mode) {
            case 0:
                // The value from invokeSuspend is returned unchanged, so the caller receives
                // findNextEpisode's result or null.
                return ((PlayerActivityCoroutine) create(scope, continuation)).invokeSuspend(kotlin.Unit.INSTANCE);
            case 1:
                return ((PlayerActivityCoroutine) create(scope, continuation)).invokeSuspend(kotlin.Unit.INSTANCE);
            default:
                return ((PlayerActivityCoroutine) create(scope, continuation)).invokeSuspend(kotlin.Unit.INSTANCE);
        }
    }

    @Override
    public final Object invokeSuspend(Object result) {
        int mode = this.mode;
        SourceChannel channel = this.channel;
        long channelId = this.channelId;
        PlayerActivity activity = this.activity;
        switch (mode) {
            case 0:
                kotlin.ResultKt.throwOnFailure(result);
                // The stored channel is passed as is, even when it is null.
                return activity.findNextEpisode(channelId, channel);
            case 1:
                kotlin.ResultKt.throwOnFailure(result);
                // A null channel gives null without calling findNextEpisode.
                return channel != null ? activity.findNextEpisode(channelId, channel) : null;
            default:
                kotlin.ResultKt.throwOnFailure(result);
                return activity.findNextEpisode(channelId, channel);
        }
    }

    /**
     * Builds a mode-1 instance; it differs from the five-argument constructor only in parameter
     * order and the missing mode, and the two are told apart by their parameter types.
     */
    public PlayerActivityCoroutine(SourceChannel channel, PlayerActivity activity, long channelId,
            kotlin.coroutines.Continuation continuation) {
        super(2, continuation);
        this.mode = 1;
        this.channel = channel;
        this.activity = activity;
        this.channelId = channelId;
    }
}
