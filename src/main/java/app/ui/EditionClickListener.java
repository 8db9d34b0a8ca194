/*
 * Dialog button listener that starts EditionActivity from the ThemedBaseActivity it holds; mode 0
 * and every other mode do the same thing, and the index of the clicked button is ignored.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;

import dev.valvitix.prototype.EditionActivity;

/**
 * Opens {@link EditionActivity} from a settings dialog button.
 */
public final class EditionClickListener implements DialogInterface.OnClickListener {
    public final ThemedBaseActivity page;
    public final int mode;

    public EditionClickListener(ThemedBaseActivity settingsPage, int i) {
        this.mode = i;
        this.page = settingsPage;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.mode) {
            case 0: {
                ThemedBaseActivity settingsPage = this.page;
                // The Intent names EditionActivity by class and uses the stored page as its
                // context, and the same page starts it.
                settingsPage.startActivity(new Intent(settingsPage, EditionActivity.class));
                return;
            }
            default: {
                ThemedBaseActivity settingsPage = this.page;
                settingsPage.startActivity(new Intent(settingsPage, EditionActivity.class));
                return;
            }
        }
    }
}
