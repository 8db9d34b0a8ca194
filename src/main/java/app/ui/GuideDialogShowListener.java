/*
 * Wires the guide URL dialog's positive button once the dialog is shown.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import dev.valvitix.prototype.GuideActivity;

public final class GuideDialogShowListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;
    public final EditText input;
    public final GuideActivity activity;

    public GuideDialogShowListener(AlertDialog alertDialog, EditText editText, GuideActivity guideActivity) {
        this.dialog = alertDialog;
        this.input = editText;
        this.activity = guideActivity;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        AlertDialog dialog = this.dialog;
        // The button exists only after show, and setting its click listener directly replaces the
        // default handler that closes the dialog, so the dialog stays open unless
        // ClickActionListener closes it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new ClickActionListener(dialog, this.input, this.activity));
    }
}
