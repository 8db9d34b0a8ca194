/*
 * Suspension frame for ArtworkCache.trimCache. It carries five int slots, a Mutex and two
 * Semaphores along with result and flags. On resume it stores the value, sets the sign bit of
 * flags and calls trimCache again with itself.
 */
package app.ui;

public final class StateMachineContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public int I$0;
    public int I$1;
    public int I$2;
    public int I$3;
    public int I$4;
    public kotlinx.coroutines.sync.Mutex collector;
    public kotlinx.coroutines.sync.Semaphore first;
    public kotlinx.coroutines.sync.Semaphore second;
    public int flags;
    public Object result;
    public final ArtworkCache this$0;

    public StateMachineContinuation(ArtworkCache artworkCache, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = artworkCache;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.flags |= Integer.MIN_VALUE;
        return this.this$0.trimCache(this);
    }
}
