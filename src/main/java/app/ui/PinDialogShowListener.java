/*
 * Once the PIN dialog is showing, installs key handling on both PIN fields and gives the positive
 * button a PinClickListener that receives the activity, both fields, the dialog and the session
 * flag. This must run on show, because getButton has no button to return before the dialog is
 * shown.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import dev.valvitix.prototype.ParentalActivity;

import app.background.DialogKeyListener;
import app.listeners.PinClickListener;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Wires key handling and the confirm button once the PIN dialog is shown.
 */
public final class PinDialogShowListener implements DialogInterface.OnShowListener {
    public final EditText pinField;
    public final EditText confirmField;
    public final AlertDialog dialog;
    public final ParentalActivity activity;
    public final AtomicBoolean active;

    public PinDialogShowListener(AlertDialog alertDialog, EditText editText, EditText editText2, ParentalActivity parentalActivity, AtomicBoolean atomicBoolean) {
        this.pinField = editText;
        this.confirmField = editText2;
        this.dialog = alertDialog;
        this.activity = parentalActivity;
        this.active = atomicBoolean;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        this.pinField.setOnKeyListener(new KeyNavigationListener(4, this.confirmField));
        this.confirmField.setOnKeyListener(new DialogKeyListener(this.dialog, 2));
        // -1 is DialogInterface.BUTTON_POSITIVE. A click listener set directly on the button
        // replaces the dialog's own handler, so the dialog no longer closes by itself on that
        // press and PinClickListener decides what happens.
        this.dialog.getButton(-1).setOnClickListener(new PinClickListener(this.activity, this.pinField, this.confirmField, this.dialog, this.active, 1));
    }
}
