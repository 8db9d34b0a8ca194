package app.ui;

import dev.valvitix.prototype.SeriesActivity;

// Runs one of two repository lookups for a series id, chosen by mode.
public final class SeriesActivityCoroutine extends w6.i_2 implements d7.p_2 {
    public final int mode;
    public final SeriesActivity activity;
    public final long seriesId;

    /**
     * mode 0 fetches the series info and any other value fetches the episodes; create turns every
     * mode other than 0 into 1.
     */
    public SeriesActivityCoroutine(SeriesActivity activity, long seriesId, u6.c_2 continuation, int mode) {
        super(2, continuation);
        this.mode = mode;
        this.activity = activity;
        this.seriesId = seriesId;
    }

    @Override
    public final u6.c_2 create(Object value, u6.c_2 continuation) {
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
        p7.a0_2 scope = (p7.a0_2) p1;
        u6.c_2 continuation = (u6.c_2) p2;
        switch (mode) {
            case 0:
                // invoke returns invokeSuspend's value, so the repository result becomes the
                // coroutine result.
                return ((SeriesActivityCoroutine) create(scope, continuation)).invokeSuspend(q6.w_2.a);
            default:
                return ((SeriesActivityCoroutine) create(scope, continuation)).invokeSuspend(q6.w_2.a);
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
                    q6.a_2.f(result);
                    int viewportHeight = SeriesActivity.guideViewportHeight;
                    // The repository is called without a continuation, so the lookup finishes
                    // within this call.
                    return activity.getRepository().getSeriesInfo(seriesId);
                }
            default:
                {
                    q6.a_2.f(result);
                    int viewportHeight = SeriesActivity.guideViewportHeight;
                    return activity.getRepository().getSeriesEpisodes(seriesId);
                }
        }
    }
}
