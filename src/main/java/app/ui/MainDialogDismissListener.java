/*
 * Clears the activity's reference to a dialog when that dialog is dismissed; kind picks which of
 * seven dialog fields is checked.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;

import dev.valvitix.prototype.MainActivity;

public final class MainDialogDismissListener implements DialogInterface.OnDismissListener {

    public final AlertDialog dialog;
    public final MainActivity activity;
    public final int kind;

    public MainDialogDismissListener(MainActivity aCreature, AlertDialog aStack, int simba) {
	kind = simba;
        activity = aCreature;
        dialog = aStack;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
	switch (kind) {
		case 0:
		// Nulls the field only if it still holds this dialog, so dismissing an older dialog never
		// clears a newer one stored in the same field.
		if (activity.infoDialog == dialog) activity.infoDialog = null;
	        break;
		case 1:
		if (activity.confirmDialog == dialog) activity.confirmDialog = null;
	        break;
		case 2:
		if (activity.clearDialog == dialog) activity.clearDialog = null;
	        break;
		case 3:
		if (activity.categoryDialog == dialog) activity.categoryDialog = null;
	        break;
		case 4:
		if (activity.menuDialog == dialog) activity.menuDialog = null;
	        break;
		case 5:
		// The active dialog also drops its action function, so no stale action stays attached
		// after it closes.
		if (activity.activeDialog == dialog) {
		    activity.activeDialog = null;
		    activity.actionFunction = null;
		}
	        break;
		default:
		if (activity.messageDialog == dialog) activity.messageDialog = null;
        }
    }
}
