package app.ui;

// Hands the pending URI to the owner; both modes do the same.
public final class ApplyCoroutine extends w6.i_2 implements d7.p_2 {
    public final int mode;
    public final BackupViewModel owner;
    public final PendingUri entry;

    /**
     * The entry is fixed at construction, and create passes the same entry on, so every run
     * applies that value.
     */
    public ApplyCoroutine(BackupViewModel owner, PendingUri entry, u6.c_2 continuation, int mode) {
        super(2, continuation);
        this.mode = mode;
        this.owner = owner;
        this.entry = entry;
    }

    @Override
    public final u6.c_2 create(Object value, u6.c_2 continuation) {
        // value is ignored; any mode other than 0 becomes 1, and both modes behave the same.
        switch (mode) {
            case 0:
                {
                    PendingUri entry = this.entry;
                    return new ApplyCoroutine(owner, entry, continuation, 0);
                }
            default:
                {
                    PendingUri entry = this.entry;
                    return new ApplyCoroutine(owner, entry, continuation, 1);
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
                {
                    // invoke runs a fresh copy at once and returns unit, discarding
                    // invokeSuspend's result.
                    ApplyCoroutine coroutine = (ApplyCoroutine) create(scope, continuation);
                    q6.w_2 unit = q6.w_2.a;
                    coroutine.invokeSuspend(unit);
                    return unit;
                }
            default:
                {
                    ApplyCoroutine coroutine = (ApplyCoroutine) create(scope, continuation);
                    q6.w_2 unit = q6.w_2.a;
                    coroutine.invokeSuspend(unit);
                    return unit;
                }
        }
    }

    @Override
    public final Object invokeSuspend(Object result) {
        int mode = this.mode;
        q6.w_2 unit = q6.w_2.a;
        PendingUri entry = this.entry;
        BackupViewModel owner = this.owner;
        switch (mode) {
            case 0:
                q6.a_2.f(result);
                // The body has no suspension point, so applyPendingUri finishes within the first
                // call.
                BackupViewModel.applyPendingUri(owner, entry);
                return unit;
            default:
                q6.a_2.f(result);
                BackupViewModel.applyPendingUri(owner, entry);
                return unit;
        }
    }
}
