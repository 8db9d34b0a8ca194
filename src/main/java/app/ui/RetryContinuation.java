/*
 * Saved state for a suspended ArtworkCache.getBundledArtwork call, keeping semaphore, attempt,
 * count and token between suspensions. On resume it stores the result, sets the top bit of
 * resumeState and calls getBundledArtwork again with 0 and itself.
 */
package app.ui;

public final class RetryContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object result;
    public int resumeState;
    public final ArtworkCache owner;
    public kotlinx.coroutines.sync.Semaphore flow;
    public int attempt;
    public int count;
    public String token;

    public RetryContinuation(ArtworkCache artworkCache, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.owner = artworkCache;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.resumeState |= Integer.MIN_VALUE;
        return this.owner.getBundledArtwork(0, this);
    }
}
