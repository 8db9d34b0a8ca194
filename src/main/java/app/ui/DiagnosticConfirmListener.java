/*
 * Handles the positive button of the diagnostic credentials dialog. It reads the checkbox, wipes
 * the password, username and address fields, dismisses the dialog, and then starts a diagnostic on
 * the stored source entry, passing the checkbox state as the flag. The activity's runJob is shared
 * with DiagnosticRestartListener, which also cancels it before starting work.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.widget.CheckBox;
import android.widget.EditText;

import dev.valvitix.prototype.DiagnosticActivity;

import androidx.lifecycle.LifecycleOwnerKt;
import app.home.SourceConfig;
import kotlinx.coroutines.Job;

public final class DiagnosticConfirmListener implements DialogInterface.OnClickListener {
    public final CheckBox checkBox;
    public final DiagnosticActivity activity;
    public final SourceConfig entry;
    public final EditText passwordField;
    public final EditText usernameField;
    public final EditText addressField;
    public final AlertDialog dialog;

    public DiagnosticConfirmListener(AlertDialog alertDialog, CheckBox checkBox, EditText passwordField, EditText usernameField, EditText addressField, DiagnosticActivity diagnosticActivity, SourceConfig sourceConfig) {
        this.checkBox = checkBox;
        this.passwordField = passwordField;
        this.usernameField = usernameField;
        this.addressField = addressField;
        this.dialog = alertDialog;
        this.activity = diagnosticActivity;
        this.entry = sourceConfig;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // The checkbox is read first, before the fields are cleared and the dialog is dismissed.
        boolean checked = this.checkBox.isChecked();
        EditText password = this.passwordField;
        // The password and username fields may be absent; the address field must be present.
        if (password != null) {
            Editable text = password.getText();
            if (text != null) text.clear();
        }
        EditText username = this.usernameField;
        if (username != null) {
            Editable usernameText = username.getText();
            if (usernameText != null) usernameText.clear();
        }
        // Unlike the two optional fields, the address field is dereferenced directly, so
        // constructing this listener with a null address field makes the click throw.
        this.addressField.getText().clear();
        this.dialog.dismiss();
        DiagnosticActivity diagnosticActivity = this.activity;
        SourceConfig entry = this.entry;
        // Only the checked path cancels the activity's current run job before starting again. The
        // unchecked path starts a diagnostic with false and leaves any running job alone.
        if (checked) {
            Job job = diagnosticActivity.runJob;
            if (job != null) {
                job.cancel(null);
            }
            diagnosticActivity.startDiagnostic(entry, true);
            // Returning here keeps the checked path from also reaching the unchecked call below.
            return;
        }
        // The checkbox is "remember": unchecked, the entry is checked but not offered for keeping.
        diagnosticActivity.startDiagnostic(entry, false);
    }
}
