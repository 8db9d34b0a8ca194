/*
 * Refreshes the browser view's title on every focus change, whether focus is gained or lost. Every
 * kind runs the same call.
 */
package app.ui;

import android.view.View;

public final class FocusChangeListener implements View.OnFocusChangeListener {

    public final LiveBrowserView controller;
    public final int kind;

    public FocusChangeListener(LiveBrowserView controller, int kind) {
	this.kind = kind;
        this.controller = controller;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
	// hasFocus and the view are not read; only the kind is switched on.
	switch (kind) {
		case 0:
		controller.updateTitle();
	        break;
		default:
		controller.updateTitle();
	}
    }
}
