/*
 * A coroutine body for the series screen whose branch is fixed at construction. The five-argument
 * constructor takes any state, while the four-argument one, with channel and name swapped, always
 * builds state 2. create copies the job with the same state, and invoke runs invokeSuspend once on
 * that copy. States 0 and 2 read the channel id from the activity's intent under "channel_id",
 * using -1 when it is missing. No branch passes a continuation on, so each result comes back from
 * one call.
 */
package app.ui;

import android.database.sqlite.SQLiteDatabase;

import app.backup.AppContainer;
import app.home.SourceChannel;
import dev.valvitix.prototype.SeriesActivity;

/**
 * Three jobs share this class, chosen by state. State 0 loads episodes for a series name and state
 * 1 finds the episode match. State 2 returns a kotlin.Triple of the match, the current-channel check and
 * the parsed repository value.
 */
public final class SeriesLoadJob extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final SourceChannel $currentChannel;
    public final String $name;
    public final int state;
    public final SeriesActivity activity;

    public SeriesLoadJob(SeriesActivity seriesActivity, String str, SourceChannel sourceChannel,
                            kotlin.coroutines.Continuation continuation, int i) {
        super(2, continuation);
        this.state = i;
        this.activity = seriesActivity;
        this.$name = str;
        this.$currentChannel = sourceChannel;
    }

    /**
     * The parameter order differs from the other constructor, with channel before name; create
     * relies on this order to rebuild state 2.
     */
    public SeriesLoadJob(SeriesActivity seriesActivity, SourceChannel sourceChannel, String str,
                  kotlin.coroutines.Continuation continuation) {
        super(2, continuation);
        this.state = 2;
        this.activity = seriesActivity;
        this.$name = str;
        this.$currentChannel = sourceChannel;
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object obj, kotlin.coroutines.Continuation continuation) {
        switch (this.state) {
            case 0:
                return new SeriesLoadJob(this.activity, this.$name, this.$currentChannel, continuation, 0);
            case 1:
                return new SeriesLoadJob(this.activity, this.$name, this.$currentChannel, continuation, 1);
            default:
                return new SeriesLoadJob(this.activity, this.$currentChannel, this.$name, continuation);
        }
    }

    @Override
    public final Object invoke(Object coroutineScope, Object continuation) {
        switch (this.state) {
            case 0:
                return ((SeriesLoadJob) create(coroutineScope, (kotlin.coroutines.Continuation) continuation)).invokeSuspend(kotlin.Unit.INSTANCE);
            case 1:
                return ((SeriesLoadJob) create(coroutineScope, (kotlin.coroutines.Continuation) continuation)).invokeSuspend(kotlin.Unit.INSTANCE);
            default:
                return ((SeriesLoadJob) create(coroutineScope, (kotlin.coroutines.Continuation) continuation)).invokeSuspend(kotlin.Unit.INSTANCE);
        }
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        String str = this.$name;
        SourceChannel sourceChannel = this.$currentChannel;
        switch (this.state) {
            case 0: {
                // This throws only when the job is resumed with a failed result, because invoke
                // passes Unit.
                kotlin.ResultKt.throwOnFailure(obj);
                SeriesActivity seriesActivity = this.activity;
                AppContainer ioc = seriesActivity.getRepository();
                long j = seriesActivity.getIntent().getLongExtra("channel_id", -1L);
                Object accessEpisodes;
                // With no series name the query is skipped and kotlin.collections.CollectionsKt.emptyList() is used as the episode
                // result.
                if (str == null) {
                    accessEpisodes = kotlin.collections.CollectionsKt.emptyList();
                } else {
                    SQLiteDatabase readableDatabase = ioc.getReadableDatabase();
                    // The page query runs inside a non-exclusive transaction on the readable
                    // database. endTransaction in finally closes it even when the query throws,
                    // and because setTransactionSuccessful is never called, the transaction ends
                    // as rolled back.
                    readableDatabase.beginTransactionNonExclusive();
                    try {
                        // The third builder argument is true only while the parental lock is
                        // unlocked, and a channel id of -1 from a missing extra is passed on
                        // unchecked.
                        accessEpisodes = EpisodeStagingTask.Companion.episodePage(new app.net.ConnectionSpecBuilder(readableDatabase, ioc.pageOptions(),
                                !ioc.getParentalLock().isLocked(), ioc.filterSettings().current()), str, j, 0L, null);
                    } finally {
                        readableDatabase.endTransaction();
                    }
                }
                // The current-channel check runs after the transaction has ended, and it also runs
                // when the name is null.
                return new kotlin.Pair(accessEpisodes, seriesActivity.matchesCurrent(sourceChannel, str));
            }
            case 1:
                kotlin.ResultKt.throwOnFailure(obj);
                // Unlike state 2, this state passes the name even when it is null.
                return SeriesActivity.findEpisodeMatch(this.activity, str, sourceChannel);
            default: {
                kotlin.ResultKt.throwOnFailure(obj);
                // With a null name the match step is skipped, and the Triple's first element is
                // null.
                ResumeSelection episod = str != null ? SeriesActivity.findEpisodeMatch(this.activity,
                        str, sourceChannel) : null;
                SeriesActivity seriesActivity2 = this.activity;
                // The third element comes from isFavorite for the intent's channel id, which is -1
                // when the extra is absent.
                return new kotlin.Triple(episod, seriesActivity2.matchesCurrent(sourceChannel, str),
                        seriesActivity2.getRepository().isFavorite(
                                seriesActivity2.getIntent().getLongExtra("channel_id", -1L)));
            }
        }
    }
}
