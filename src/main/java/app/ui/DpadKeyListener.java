/*
 * A key listener on a chip row that acts only on key-down. DPAD_UP goes to the chip of the current
 * filter, or to topButton when that chip cannot take focus. DPAD_DOWN is handed to
 * MainActivity.moveFocusDown with the row's orientation. On key-down both keys are consumed; other
 * keys and actions return false, so default handling runs.
 */
package app.ui;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import dev.valvitix.prototype.MainActivity;

import java.util.LinkedHashMap;

// Handles DPAD_UP and DPAD_DOWN on a filter chip row to move focus between rows.
public final class DpadKeyListener implements View.OnKeyListener {
    public final LinearLayout row;
    /**
     * Chips keyed by filter string; a filter with no chip gives null from the lookup.
     */
    public final LinkedHashMap buttonsByKey;
    public final MainActivity activity;
    public final HorizontalScrollView scroller;
    public final Button topButton;
    public final Button bottomButton;

    public DpadKeyListener(LinearLayout row, LinkedHashMap buttonsByKey, MainActivity activity,
            HorizontalScrollView scroller, Button topButton, Button bottomButton) {
        this.row = row;
        this.buttonsByKey = buttonsByKey;
        this.activity = activity;
        this.scroller = scroller;
        this.topButton = topButton;
        this.bottomButton = bottomButton;
    }

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent event) {
        // Key-up events for the same keys reach no branch and return false.
        int action = event.getAction();
        if (action == KeyEvent.ACTION_DOWN) {
            MainActivity activity = this.activity;
            Button topButton = this.topButton;
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                String filter = activity.getViewModel().getUiStateFlow().getValue().filter;
                View button = (Button) buttonsByKey.get(filter);
                // All four checks must pass for the chip to get focus; any failed check sends
                // focus to topButton, and true is returned either way.
                if (scroller.isShown() && button != null && button.isShown() && button.isEnabled()) {
                    button.requestFocus();
                    return true;
                }
                topButton.requestFocus();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                // The row's layout direction is passed to moveFocusDown as a flag.
                boolean vertical = row.getOrientation() == LinearLayout.VERTICAL;
                MainActivity.moveFocusDown(activity, bottomButton, topButton, vertical);
                return true;
            }
        }
        return false;
    }
}
