package app.flow2;

/**
 * Resumes by delegating to the wrapped continuation while reporting a substituted context.
 */
public final class ContinuationWrapper implements u6.c_2, w6.d_2 {

    public final u6.c_2 delegate;
    public final u6.i_2 context;

    public ContinuationWrapper(u6.c_2 continuation, u6.i_2 transport) {
        this.delegate = continuation;
        this.context = transport;
    }

    /**
     * A caller frame exists only when the delegate is itself a frame; otherwise null.
     */
    @Override
    public final w6.d_2 getCallerFrame() {
        u6.c_2 continuation = this.delegate;
        if (continuation instanceof w6.d_2) {
            return (w6.d_2) continuation;
        }
        return null;
    }

    @Override
    public final u6.i_2 getContext() {
        return this.context;
    }

    @Override
    public final void resumeWith(Object obj) {
        this.delegate.resumeWith(obj);
    }
}
