package app.ui;

// Closes the owner's stream; both modes do the same.
public final class RefreshSuspendLambda2 extends w6.i_2 implements d7.p_2 {
    public final int mode;
    public final BackupViewModel owner;

    /**
     * create turns every mode other than 0 into 1; both modes behave the same.
     */
    public RefreshSuspendLambda2(BackupViewModel owner, u6.c_2 continuation, int mode) {
        super(2, continuation);
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final u6.c_2 create(Object value, u6.c_2 continuation) {
        switch (mode) {
            case 0:
                return new RefreshSuspendLambda2(owner, continuation, 0);
            default:
                return new RefreshSuspendLambda2(owner, continuation, 1);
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
                    // invoke runs the body at once on a fresh instance and returns unit whatever
                    // invokeSuspend returns.
                    RefreshSuspendLambda2 lambda = (RefreshSuspendLambda2) create(scope, continuation);
                    q6.w_2 unit = q6.w_2.a;
                    lambda.invokeSuspend(unit);
                    return unit;
                }
            default:
                {
                    RefreshSuspendLambda2 lambda = (RefreshSuspendLambda2) create(scope, continuation);
                    q6.w_2 unit = q6.w_2.a;
                    lambda.invokeSuspend(unit);
                    return unit;
                }
        }
    }

    @Override
    public final Object invokeSuspend(Object result) {
        int mode = this.mode;
        q6.w_2 unit = q6.w_2.a;
        BackupViewModel owner = this.owner;
        switch (mode) {
            case 0:
                // The body has no suspension point, so closeStream finishes within the first call.
                q6.a_2.f(result);
                BackupViewModel.closeStream(owner);
                return unit;
            default:
                q6.a_2.f(result);
                BackupViewModel.closeStream(owner);
                return unit;
        }
    }
}
