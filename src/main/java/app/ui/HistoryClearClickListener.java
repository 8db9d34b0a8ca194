/*
 * Shows a confirmation dialog for clearing one content type's history when a settings button is
 * clicked. The click does nothing while the view model reports busy, while an earlier dialog
 * stored on the activity is still showing, or when the activity is not active and resumed.
 * Otherwise it builds the dialog, stores it on the activity, attaches a dismiss handler that also
 * gets the clicked button, styles it, and moves focus to Cancel.
 */
package app.ui;

import android.content.DialogInterface;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;

import com.valvitix.direct.R;

import app.backup.ContentType;
import app.background.DialogClickAction;
import app.background.DismissHandler;
import dev.valvitix.prototype.HistorySettingsActivity;

/**
 * Asks for confirmation before clearing one kind of history.
 */
public final class HistoryClearClickListener implements View.OnClickListener {
    public final HistorySettingsActivity activity;
    public final ContentType contentType;
    public final int titleRes;
    public final int messageRes;
    public final Button button;

    public HistoryClearClickListener(HistorySettingsActivity historySettingsActivity, ContentType contentType, int i, int i2, Button button) {
        this.activity = historySettingsActivity;
        this.contentType = contentType;
        this.titleRes = i;
        this.messageRes = i2;
        this.button = button;
    }

    @Override
    public final void onClick(View view) {
        HistorySettingsActivity current = this.activity;
        // Reads the view model's current state, so a click during a running operation is ignored
        // rather than queued.
        if (((BusyState) ((AppStateViewModel) current.viewModel.getValue()).state.getValue()).busy) {
            return;
        }
        Dialog dialog = current.dialog;
        if ((dialog == null || !dialog.isShowing()) && current.isActiveAndResumed()) {
            ContentType type = this.contentType;
            int title = this.titleRes;
            int message = this.messageRes;
            Button anchor = this.button;
            // Only the confirm button runs this action. Cancel has a null listener and just closes
            // the dialog.
            DialogClickAction clearAction = new DialogClickAction(4, current, type);
            AlertDialog clearDialog = DialogViews.createDialogBuilder(current).setTitle(title).setMessage(message).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.history_clear_action, clearAction).create();
            // Stored here so the showing check above sees it, and a second click cannot stack
            // another dialog.
            current.dialog = clearDialog;
            clearDialog.setOnDismissListener(new DismissHandler(current, clearDialog, anchor, 3));
            DialogViews.styleDialog(clearDialog, true);
            // getButton returns a button only after the dialog has been shown, so this line must
            // stay after styleDialog. Focus starts on Cancel, so an immediate key press does not
            // clear history.
            clearDialog.getButton(DialogInterface.BUTTON_NEGATIVE).requestFocus();
        }
    }
}
