package app.ui;

import dev.valvitix.prototype.DirectUpdateActivity;

// Actions of DirectUpdateActivity chosen by mode: install, start the check, or close.
public final class DirectUpdateAction implements d7.a_2 {
    public final int mode;
    public final DirectUpdateActivity activity;

    /**
     * mode 0 installs and 1 starts the check; any other value closes, so an unknown mode never
     * installs.
     */
    public DirectUpdateAction(DirectUpdateActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        int mode = this.mode;
        q6.w_2 unit = q6.w_2.a;
        DirectUpdateActivity activity = this.activity;
        switch (mode) {
            case 0:
                {
                    x7.c_2 helper = DirectUpdateActivity.updateHelper;
                    activity.installUpdate();
                    return unit;
                }
            case 1:
                {
                    x7.c_2 helper = DirectUpdateActivity.updateHelper;
                    activity.startCheck();
                    return unit;
                }
            default:
                {
                    x7.c_2 helper = DirectUpdateActivity.updateHelper;
                    activity.finish();
                    return unit;
                }
        }
    }
}
