/*
 * Answers a pending prompt from a dialog button through MainActivity's view model, using the nonce
 * of the stored SourceRequest to name the prompt. Mode 0 answers true, and any other mode answers
 * false.
 */
package app.ui;

import android.content.DialogInterface;

import dev.valvitix.prototype.MainActivity;
import app.importstate.SourceRequest;

public final class PreferenceToggleListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final SourceRequest setting;
    public final int mode;

    public PreferenceToggleListener(MainActivity activity, SourceRequest setting, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.setting = setting;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity mainActivity = this.activity;
        SourceRequest setting = this.setting;
        // The dialog and which arguments are ignored, so the mode alone fixes the answer.
        switch (this.mode) {
            case 0:
                mainActivity.getViewModel().respondToPrompt(setting.getNonce(), true);
                break;
            default:
                mainActivity.getViewModel().respondToPrompt(setting.getNonce(), false);
                break;
        }
    }
}
