/*
 * When a PIN dialog is dismissed, marks its session flag false, empties both PIN fields so typed
 * digits do not stay in the views, and releases the activity's sessionActive and confirmDialog
 * fields. Each activity field is cleared only while it still refers to this dialog's own flag or
 * dialog. So dismissing an old dialog after a newer one has replaced it leaves the newer one's
 * state in place.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import dev.valvitix.prototype.ParentalActivity;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Clears the PIN fields and releases the activity's references when the dialog closes.
 */
public final class PinDialogDismissListener implements DialogInterface.OnDismissListener {
    public final AlertDialog dialog;
    public final EditText pinField;
    public final EditText confirmField;
    public final AtomicBoolean active;
    public final ParentalActivity activity;

    public PinDialogDismissListener(AlertDialog alertDialog, EditText editText, EditText editText2, ParentalActivity parentalActivity, AtomicBoolean atomicBoolean) {
        this.active = atomicBoolean;
        this.pinField = editText;
        this.confirmField = editText2;
        this.activity = parentalActivity;
        this.dialog = alertDialog;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        AtomicBoolean atomicBoolean = this.active;
        atomicBoolean.set(false);
        this.pinField.getText().clear();
        this.confirmField.getText().clear();
        ParentalActivity parentalActivity = this.activity;
        if (parentalActivity.sessionActive == atomicBoolean) {
            parentalActivity.sessionActive = null;
        }
        if (parentalActivity.confirmDialog == this.dialog) {
            parentalActivity.confirmDialog = null;
        }
    }
}
