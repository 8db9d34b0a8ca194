/*
 * When the dialog is shown, links focus from the checkbox to the positive button and replaces that
 * button's click handler with a PinDialogListener. The PinDialogListener is built from the
 * captured provider, fields, activity, entry, state holder and dialog.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;

import dev.valvitix.prototype.MainActivity;

import app.home.SourceConfig;
import app.background.PinDialogListener;
import kotlin.jvm.functions.Function0;

public final class DialogFocusListener implements DialogInterface.OnShowListener {

    public final CheckBox checkBox;
    public final AlertDialog dialog;
    public final Function0 provider;
    public final EditText urlField;
    public final EditText titleField;
    public final EditText noteField;
    public final MainActivity mainActivity;
    public final SourceConfig entry;
    public final DialogStateHolder config;

    public DialogFocusListener(CheckBox checkBox, AlertDialog alertDialog, Function0 provider, EditText urlField, EditText titleField, EditText noteField, MainActivity mainActivity, SourceConfig sourceConfig, DialogStateHolder configuration) {
        this.checkBox = checkBox;
        this.dialog = alertDialog;
        this.provider = provider;
        this.urlField = urlField;
        this.titleField = titleField;
        this.noteField = noteField;
        this.mainActivity = mainActivity;
        this.entry = sourceConfig;
        this.config = configuration;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        int code = MainActivity.DEFAULT_CODE;
        // Moving focus down from the checkbox lands on the positive button (android.R.id.button1),
        // so key navigation reaches it directly.
        this.checkBox.setNextFocusDownId(android.R.id.button1);
        // Done in onShow because AlertDialog buttons exist only once the dialog is shown; -1 is
        // BUTTON_POSITIVE. A listener set directly on the button replaces the default one that
        // dismisses on click, so PinDialogListener controls closing.
        this.dialog.getButton(-1).setOnClickListener(new PinDialogListener(provider, urlField, titleField, noteField, mainActivity, entry, config, dialog));
    }
}
