package app.ui;

public final class RetryContinuation extends w6.c_2 {
    public Object result;
    public int resumeState;
    public final ArtworkCache owner;
    public x7.e_2 flow;
    public int attempt;
    public int count;
    public String token;

    public RetryContinuation(ArtworkCache artworkCache, w6.c_2 continuation) {
        super(continuation);
        this.owner = artworkCache;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Setting the sign bit flags a resume, so getBundledArtwork continues with this
        // continuation instead of starting a fresh call.
        this.resumeState |= Integer.MIN_VALUE;
        return this.owner.getBundledArtwork(0, this);
    }
}
