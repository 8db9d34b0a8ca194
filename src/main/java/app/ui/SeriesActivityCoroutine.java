/*
 * A two-argument suspend lambda that looks up data for seriesId in the activity's repository and
 * returns it through invoke. Mode 0 calls loadPair and any other mode calls getSeriesEpisodes. The
 * copy made by create keeps the activity and id, so each run asks for the same series.
 */
package app.ui;

import dev.valvitix.prototype.SeriesActivity;

// Runs one of two repository lookups for a series id, chosen by mode.
public final class SeriesActivityCoroutine extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final int mode;
    public final SeriesActivity activity;
    public final long seriesId;

    public SeriesActivityCoroutine(SeriesActivity activity, long seriesId, kotlin.coroutines.Continuation continuation, int mode) {
        super(2, continuation);
        this.mode = mode;
        this.activity = activity;
        this.seriesId = seriesId;
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object value, kotlin.coroutines.Continuation continuation) {
        // The scope argument is ignored. Mode 0 stays 0, and any other value is copied as 1, which
        // selects the episode lookup.
        switch (mode) {
            case 0:
                {
                    long seriesId = this.seriesId;
                    return new SeriesActivityCoroutine(activity, seriesId, continuation, 0);
                }
            default:
                {
                    long seriesId = this.seriesId;
                    return new SeriesActivityCoroutine(activity, seriesId, continuation, 1);
                }
        }
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        int mode = this.mode;
        kotlinx.coroutines.CoroutineScope scope = (kotlinx.coroutines.CoroutineScope) p1;
        kotlin.coroutines.Continuation continuation = (kotlin.coroutines.Continuation) p2;
        // The repository's result is returned as is, not replaced by Unit.
        switch (mode) {
            case 0:
                return ((SeriesActivityCoroutine) create(scope, continuation)).invokeSuspend(kotlin.Unit.INSTANCE);
            default:
                return ((SeriesActivityCoroutine) create(scope, continuation)).invokeSuspend(kotlin.Unit.INSTANCE);
        }
    }

    @Override
    public final Object invokeSuspend(Object result) {
        int mode = this.mode;
        long seriesId = this.seriesId;
        SeriesActivity activity = this.activity;
        switch (mode) {
            case 0:
                {
                    // A failure the coroutine was resumed with is rethrown before the repository
                    // is called.
                    kotlin.ResultKt.throwOnFailure(result);
                    int viewportHeight = SeriesActivity.guideViewportHeight;
                    // getRepository is read on every run rather than captured at construction.
                    return activity.getRepository().loadPair(seriesId);
                }
            default:
                {
                    kotlin.ResultKt.throwOnFailure(result);
                    int viewportHeight = SeriesActivity.guideViewportHeight;
                    // Reached for every mode other than 0.
                    return activity.getRepository().getSeriesEpisodes(seriesId);
                }
        }
    }
}
