/*
 * Zero-argument function that opens plan dialogs on a TrialPlanDialogs instance: mode 0 calls
 * showTrialPlans with null, and any other mode calls showPlansFor with "all".
 */
package app.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Forwards to the underlying {@link TrialPlanDialogs}.
 */
public final class DelegateAction implements Function0 {
    public final int mode;
    public final TrialPlanDialogs dialogs;

    public DelegateAction(TrialPlanDialogs trialPlanDialogs, int i) {
        this.mode = i;
        this.dialogs = trialPlanDialogs;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                this.dialogs.showTrialPlans(null);
                break;
            default:
                this.dialogs.showPlansFor("all");
                break;
        }
        // Both branches return Unit, so callers get no result to inspect.
        return Unit.INSTANCE;
    }
}
