/*
 * A no-argument callback that performs one SeriesActivity action chosen by kind. The actions are:
 * move pageOffset forward, or back to no lower than 0, by 100 and reload; finish; load episodes;
 * reload the page; resume the selected episode; open the season picker; or load the series. The
 * three launching kinds check the series with isAllowed and call showLocked instead when it fails.
 * Kinds 4 and 6 also keep their launched job in a field and skip while it is still active.
 */
package app.ui;

import app.home.SourceChannel;
import dev.valvitix.prototype.SeriesActivity;

// Actions of SeriesActivity chosen by kind.
public final class SeriesActivityAction implements kotlin.jvm.functions.Function0 {
    /**
     * 0 pages forward, 1 finishes, 2 loads episodes, 3 reloads the page, 4 resumes, 5 opens the
     * season picker, 6 loads the series; any other value pages back.
     */
    public final int kind;
    public final SeriesActivity activity;

    public SeriesActivityAction(SeriesActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        int kind = this.kind;
        SeriesActivity a = this.activity;
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        switch (kind) {
            case 0:
                // Forward paging has no upper bound here, unlike the backward step, which stops at
                // 0.
                a.pageOffset += (long) 100;
                a.restoreOrLoadPage();
                return unit;
            case 1:
                {
                    int viewportHeight = SeriesActivity.guideViewportHeight;
                    a.finish();
                    return unit;
                }
            case 2:
                {
                    int viewportHeight = SeriesActivity.guideViewportHeight;
                    a.loadEpisodes();
                    return unit;
                }
            case 3:
                {
                    int viewportHeight = SeriesActivity.guideViewportHeight;
                    a.restoreOrLoadPage();
                    return unit;
                }
            case 4:
                {
                    SeriesActivity resumeTarget = this.activity;
                    kotlinx.coroutines.Job job = resumeTarget.resumeJob;
                    // All three gates must pass: no active resume job, playback not yet started,
                    // and a lifecycle at least RESUMED. After that, a missing episode id, series
                    // or generation ends the branch without doing anything.
                    if ((job == null || !job.isActive()) && !resumeTarget.playbackStarted
                            && resumeTarget.getLifecycle().getCurrentState().compareTo(androidx.lifecycle.Lifecycle.State.RESUMED) >= 0) {
                        Long selectedEpisodeId = resumeTarget.selectedEpisodeId;
                        if (selectedEpisodeId != null) {
                            long episodeId = selectedEpisodeId;
                            SourceChannel series = resumeTarget.series;
                            if (series != null) {
                                String generation = resumeTarget.generation;
                                if (generation != null) {
                                    if (!resumeTarget.isAllowed(series)) {
                                        resumeTarget.showLocked();
                                    } else {
                                        // Storing the job in resumeJob makes the gate above ignore
                                        // further triggers while it runs.
                                        resumeTarget.resumeJob = kotlinx.coroutines.BuildersKt.launch(androidx.lifecycle.LifecycleOwnerKt.getLifecycleScope(resumeTarget), kotlin.coroutines.EmptyCoroutineContext.INSTANCE, kotlinx.coroutines.CoroutineStart.DEFAULT,
                                                (scope, cont) -> ActivityLaunchCoroutineKt.resumeSeries(resumeTarget, series, generation, episodeId, cont));
                                    }
                                }
                            }
                        }
                    }
                    return unit;
                }
            case 5:
                {
                    SeriesActivity target = this.activity;
                    SourceChannel series = target.series;
                    if (series != null) {
                        if (!target.isAllowed(series)) {
                            target.showLocked();
                        } else {
                            // The counter is bumped before the launch, and the new value is
                            // captured, so this picker coroutine carries its own request id.
                            long requestId = target.requestCounter += 1L;
                            String generation = target.generation;
                            kotlinx.coroutines.BuildersKt.launch(androidx.lifecycle.LifecycleOwnerKt.getLifecycleScope(target), kotlin.coroutines.EmptyCoroutineContext.INSTANCE, kotlinx.coroutines.CoroutineStart.DEFAULT,
                                    (scope, cont) -> ActivityLaunchCoroutineKt.showSeasonPicker(requestId, target, series, generation, cont));
                        }
                    }
                    return unit;
                }
            case 6:
                {
                    kotlinx.coroutines.Job job = a.loadJob;
                    // A new load starts only when no earlier load job exists or it has finished.
                    if (job == null || !job.isActive()) {
                        SourceChannel series = a.series;
                        if (series != null) {
                            if (!a.isAllowed(series)) {
                                a.showLocked();
                            } else {
                                // generation is read when the coroutine is built and passed to
                                // SeriesLoader as is, null included.
                                a.loadJob = kotlinx.coroutines.BuildersKt.launch(androidx.lifecycle.LifecycleOwnerKt.getLifecycleScope(a), kotlin.coroutines.EmptyCoroutineContext.INSTANCE, kotlinx.coroutines.CoroutineStart.DEFAULT,
                                        (scope, cont) -> new SeriesLoader(a, series, a.generation).load(cont));
                            }
                        }
                    }
                    return unit;
                }
            default:
                {
                    // Example: offset 50 gives -50, which becomes 0; offset 250 gives 150.
                    long offset = a.pageOffset - 100;
                    a.pageOffset = offset < 0L ? 0L : offset;
                    a.restoreOrLoadPage();
                    return unit;
                }
        }
    }
}
