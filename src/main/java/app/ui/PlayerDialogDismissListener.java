/*
 * Clears the player activity's trackDialog reference when that same dialog is dismissed.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;

import dev.valvitix.prototype.PlayerActivity;

public final class PlayerDialogDismissListener implements DialogInterface.OnDismissListener {
    public final PlayerActivity activity;
    public final AlertDialog dialog;
    public final int mode;

    public PlayerDialogDismissListener(PlayerActivity playerActivity, AlertDialog alertDialog, int mode) {
        this.mode = mode;
        this.activity = playerActivity;
        this.dialog = alertDialog;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
        // Both modes run the same check, so mode does not change behaviour.
        switch (this.mode) {
            case 0:
                // Compares by identity, so dismissing an older dialog leaves a newer one in
                // trackDialog untouched.
                if (this.activity.trackDialog == this.dialog) {
                    this.activity.trackDialog = null;
                }
                break;
            default:
                if (this.activity.trackDialog == this.dialog) {
                    this.activity.trackDialog = null;
                }
                break;
        }
    }
}
