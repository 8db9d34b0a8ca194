/*
 * Handles the guide screen's actions, one per branch: opening a dialog to enter a guide URL for
 * the selected channel, loading the guide, paging the guide window back or forward by 200, and
 * closing the screen. The URL dialog's button and its dismissal are handled by
 * GuideDialogShowListener and DismissHandler, and both get the text field and the activity.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.valvitix.direct.R;

import app.home.SourceChannel;
import app.background.DismissHandler;
import dev.valvitix.prototype.GuideActivity;

public final class GuideUpdateAction implements kotlin.jvm.functions.Function0 {
    public final int branch;
    public final GuideActivity activity;

    public GuideUpdateAction(GuideActivity guideActivity, int i) {
        this.branch = i;
        this.activity = guideActivity;
    }

    @Override
    public final Object invoke() {
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        GuideActivity activity = this.activity;
        switch (this.branch) {
            case 0: {
                // Nothing happens unless the channel is still selected. A channel the parental lock
                // forbids shows the locked state instead of the dialog.
                if (activity.checkSelectionState()) {
                    SourceChannel source = activity.getSelectedRequest();
                    if (source != null) {
                        if (activity.isChannelAvailable(source)) {
                            LinearLayout layout = DialogViews.createContentLayout(activity);
                            // The field starts empty, and the hint only shows the form a guide URL
                            // takes.
                            EditText text = DialogViews.addEditText(layout, R.string.xmltv_url, "", 17);
                            text.setHint("https://\u2026/guide.xml");
                            AlertDialog dialog = DialogViews.createDialogBuilder(activity).setTitle(R.string.xmltv_url)
                                    .setView(DialogViews.wrapInScrollView(activity, layout))
                                    .setNegativeButton(R.string.cancel, null)
                                    .setPositiveButton(R.string.update_source, null).create();
                            // This must be set before the dialog is shown, because the listener
                            // fetches the positive button, which exists only after show.
                            dialog.setOnShowListener(new GuideDialogShowListener(dialog, text, activity));
                            // Only one dialog is kept open at a time.
                            Dialog previous = activity.getErrorDialog();
                            if (previous != null) {
                                previous.dismiss();
                            }
                            // Storing it lets the next run of this branch dismiss this dialog
                            // first.
                            activity.setErrorDialog(dialog);
                            dialog.setOnDismissListener(new DismissHandler(text, activity, dialog, 2));
                            DialogViews.styleDialog(dialog, true);
                        } else {
                            activity.showLockedState();
                        }
                    }
                }
                return unit;
            }
            case 1: {
                activity.loadGuide();
                return unit;
            }
            case 2: {
                long offset = activity.getGuideOffset() - 200;
                // The offset is clamped at zero: from 150 it becomes 150 - 200 = -50 and then 0,
                // while from 500 it goes to 300.
                activity.setGuideOffset(offset < 0L ? 0L : offset);
                activity.refreshGuide(false);
                return unit;
            }
            case 3:
                // Forward paging has no upper bound here; from 300 the offset becomes 500.
                activity.setGuideOffset(activity.getGuideOffset() + (long) 200);
                activity.refreshGuide(false);
                return unit;
            default: {
                activity.finish();
                return unit;
            }
        }
    }
}
