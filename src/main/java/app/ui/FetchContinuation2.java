/*
 * Saved suspension state for ArtworkCache.getArtwork, keeping key, semaphore, offset and last
 * result between suspensions. On resume, invokeSuspend stores the result, sets the top bit of
 * resumeState and calls getArtwork again with a null key and itself.
 */
package app.ui;

public final class FetchContinuation2 extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public String key;
    public kotlinx.coroutines.sync.Semaphore store;
    public int offset;
    public Object lastResult;
    public int resumeState;
    public final ArtworkCache source;

    public FetchContinuation2(ArtworkCache artworkCache, kotlin.coroutines.jvm.internal.ContinuationImpl baseContinuation) {
        super(baseContinuation);
        this.source = artworkCache;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.lastResult = obj;
        this.resumeState |= Integer.MIN_VALUE;
        return this.source.getArtwork(null, this);
    }
}
