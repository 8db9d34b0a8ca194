/*
 * Callback for the pairing screen: branch 0 asks the activity to start pairing and any other value
 * finishes it. Both return kotlin.Unit, and the activity is touched only when invoke runs.
 */
package app.ui;

import dev.valvitix.prototype.PairingActivity;

public final class PairingAction implements kotlin.jvm.functions.Function0 {
    public final int branch;
    public final PairingActivity activity;

    public PairingAction(PairingActivity pairingActivity, int i) {
        this.branch = i;
        this.activity = pairingActivity;
    }

    @Override
    public final Object invoke() {
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        switch (this.branch) {
            case 0: {
                int m = PairingActivity.DEFAULT_VALUE;
                this.activity.startPairing();
                return unit;
            }
            default: {
                int m = PairingActivity.DEFAULT_VALUE;
                this.activity.finish();
                return unit;
            }
        }
    }
}
