/*
 * Gives HelpActivity a no-argument callback whose effect depends on mode. Mode 0 starts
 * NoticesActivity on top of the help screen, and any other value finishes the help activity. Both
 * paths return Unit.
 */
package app.ui;

import android.content.Intent;

import dev.valvitix.prototype.HelpActivity;
import dev.valvitix.prototype.NoticesActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class HelpActionFunction implements Function0 {
    public final HelpActivity activity;
    public final int mode;

    public HelpActionFunction(HelpActivity helpActivity, int i) {
        this.mode = i;
        this.activity = helpActivity;
    }

    @Override
    public final Object invoke() {
        int i = this.mode;
        Unit unit = Unit.INSTANCE;
        HelpActivity helpActivity = this.activity;
        switch (i) {
            case 0: {
                helpActivity.startActivity(new Intent(helpActivity, NoticesActivity.class));
                return unit;
            }
            // Every mode other than 0 lands here, so an unexpected mode closes the screen instead
            // of failing.
            default: {
                helpActivity.finish();
                return unit;
            }
        }
    }
}
