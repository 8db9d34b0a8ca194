/*
 * A no-argument callback that runs one DirectUpdateActivity action picked by mode and returns
 * Unit.
 */
package app.ui;

import dev.valvitix.prototype.DirectUpdateActivity;

// Actions of DirectUpdateActivity chosen by mode: install, start the check, or close.
public final class DirectUpdateAction implements kotlin.jvm.functions.Function0 {
    /**
     * 0 installs and 1 starts the check; any other value falls to the default branch and finishes
     * the activity.
     */
    public final int mode;
    public final DirectUpdateActivity activity;

    public DirectUpdateAction(DirectUpdateActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        int mode = this.mode;
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        DirectUpdateActivity activity = this.activity;
        switch (mode) {
            case 0:
                {
                    activity.installUpdate();
                    return unit;
                }
            case 1:
                {
                    activity.startCheck();
                    return unit;
                }
            default:
                {
                    activity.finish();
                    return unit;
                }
        }
    }
}
