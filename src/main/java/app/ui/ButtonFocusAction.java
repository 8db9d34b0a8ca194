/*
 * Wraps a button in a no-argument function whose effect depends on mode. Mode 1 requests focus on
 * the button and returns Unit. Mode 0 and every other value return the button itself without
 * touching it.
 */
package app.ui;

import android.widget.Button;

import dev.valvitix.prototype.HelpActivity;
import dev.valvitix.prototype.MainActivity;
import dev.valvitix.prototype.NoticesActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ButtonFocusAction implements Function0 {
    public final Button button;
    public final int mode;

    public ButtonFocusAction(Button button, int i) {
        this.mode = i;
        this.button = button;
    }

    @Override
    public final Object invoke() {
        int i = this.mode;
        Button button = this.button;
        switch (i) {
            case 0: {
                return button;
            }
            case 1: {
                button.requestFocus();
                return Unit.INSTANCE;
            }
            default: {
                return button;
            }
        }
    }
}
