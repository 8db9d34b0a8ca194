/*
 * Click listener that hands each click to a stored Kotlin zero-argument function; the mode is
 * kept, but mode 0 and every other mode run the same action once per click.
 */
package app.ui;

import android.view.View;

import kotlin.jvm.functions.Function0;

/**
 * Runs the given action when the view is clicked.
 */
public final class ActionClickListener implements View.OnClickListener {
    public final Function0 action;
    public final int mode;

    public ActionClickListener(int i, Function0 function0) {
        this.mode = i;
        this.action = function0;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                this.action.invoke();
                return;
            default:
                this.action.invoke();
                return;
        }
    }
}
