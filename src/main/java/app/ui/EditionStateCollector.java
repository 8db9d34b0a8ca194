/*
 * Renders each emitted EditionState onto the edition screen. The entitlement decision sets the
 * edition name and detail text, the status enum picks a status message, and bindOption resets the
 * annual and permanent purchase buttons. Each emission hides the shared button row first, moves
 * focus off buttons that are hidden or disabled, and leaves the first and second buttons hidden
 * and disabled. Focus is moved before the buttons are disabled.
 */
package app.ui;

import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvitix.direct.R;

import dev.valvitix.prototype.EditionActivity;
import edition.EditionState;
import app.license.EntitlementDecision;
import edition.EntitlementTier;
import app.listeners.ClickHandler2;

import java.util.Iterator;

public final class EditionStateCollector implements kotlinx.coroutines.flow.FlowCollector {
    public final TextView editionLabel;
    public final TextView detailView;
    public final LinearLayout buttonsLayout;
    public final TextView statusView;
    public final LinearLayout optionsLayout;
    public final Button annualButton;
    public final TextView annualInfo;
    public final Button firstButton;
    public final EditionActivity activity;
    public final Button permanentButton;
    public final TextView permanentInfo;
    public final Button secondButton;

    public EditionStateCollector(TextView editionLabel, TextView detailView, EditionActivity activity,
            LinearLayout buttonsLayout, Button firstButton, Button secondButton, TextView statusView,
            Button annualButton, TextView annualInfo, Button permanentButton, TextView permanentInfo,
            LinearLayout optionsLayout) {
        this.editionLabel = editionLabel;
        this.detailView = detailView;
        this.activity = activity;
        this.buttonsLayout = buttonsLayout;
        this.firstButton = firstButton;
        this.secondButton = secondButton;
        this.statusView = statusView;
        this.annualButton = annualButton;
        this.annualInfo = annualInfo;
        this.permanentButton = permanentButton;
        this.permanentInfo = permanentInfo;
        this.optionsLayout = optionsLayout;
    }

    @Override
    public final Object emit(Object obj, kotlin.coroutines.Continuation continuation) {
        int stringRes;
        EditionState editionState = (EditionState) obj;
        EntitlementDecision decision = editionState.decision;
        // Only PREMIUM counts as premium here. Every other tier, including
        // CLOCK_BEFORE_VERIFICATION, shows the free label and the free detail formatted with the
        // free list limit.
        this.editionLabel.setText(decision.edition == EntitlementTier.PREMIUM ? R.string.edition_premium
                : R.string.edition_free);
        this.detailView.setText(decision.edition == EntitlementTier.PREMIUM
                ? this.activity.getString(R.string.edition_premium_detail)
                : this.activity.getString(R.string.edition_free_detail, decision.getFreeListLimit()));
        // 8 is View.GONE, so the row and both buttons are taken out of the layout, not only made
        // invisible.
        this.buttonsLayout.setVisibility(8);
        this.firstButton.setVisibility(8);
        this.secondButton.setVisibility(8);
        // Status ordinals 0 to 9 map one to one to the status strings; for example, ordinal 3
        // shows edition_pending.
        switch (editionState.status.ordinal()) {
            case 0:
                stringRes = R.string.edition_ready;
                break;
            case 1:
                stringRes = R.string.edition_not_configured;
                break;
            case 2:
                stringRes = R.string.edition_working;
                break;
            case 3:
                stringRes = R.string.edition_pending;
                break;
            case 4:
                stringRes = R.string.edition_cancelled;
                break;
            case 5:
                stringRes = R.string.edition_network;
                break;
            case 6:
                stringRes = R.string.edition_unavailable;
                break;
            case 7:
                stringRes = R.string.edition_failed;
                break;
            case 8:
                stringRes = R.string.edition_unverified;
                break;
            case 9:
                stringRes = R.string.edition_verified;
                break;
            default:
                // An ordinal outside 0 to 9 throws instead of leaving the old status text.
                throw new kotlin.NoWhenBranchMatchedException();
        }
        this.statusView.setText(stringRes);
        // A clock-before-verification decision overrides the status text set just above.
        if (decision.edition == EntitlementTier.CLOCK_BEFORE_VERIFICATION) {
            this.statusView.setText(R.string.edition_clock);
        }
        bindOption(editionState, this.activity, this.optionsLayout, this.annualButton, this.annualInfo, R.string.edition_annual);
        bindOption(editionState, this.activity, this.optionsLayout, this.permanentButton, this.permanentInfo,
                R.string.edition_permanent);
        // Both buttons were just hidden, so if either held focus it goes to the last child of the
        // options layout, which keeps focus on a visible view.
        if (this.firstButton.hasFocus() || this.secondButton.hasFocus()) {
            this.optionsLayout.getChildAt(this.optionsLayout.getChildCount() - 1).requestFocus();
        }
        this.firstButton.setEnabled(false);
        this.secondButton.setEnabled(false);
        return kotlin.Unit.INSTANCE;
    }

    /**
     * Resets one purchase option to a fixed, disabled state: its label, empty hidden info text and
     * a ClickHandler2 of kind 1. It reaches these view updates only when editionState.items is
     * empty.
     */
    public static final void bindOption(EditionState editionState, EditionActivity editionActivity,
            LinearLayout linearLayout, Button button, TextView textView, int stringRes) {
        // Any listed item fails the product cast.
        Iterator iterator = ((Iterable) editionState.items).iterator();
        if (iterator.hasNext()) {
            iterator.next().getClass();
            throw new ClassCastException();
        }
        button.setText(editionActivity.getString(stringRes));
        // Focus leaves the button for the last child of the layout before the button is disabled
        // below.
        if (button.hasFocus()) {
            linearLayout.getChildAt(linearLayout.getChildCount() - 1).requestFocus();
        }
        button.setEnabled(false);
        textView.setText("");
        textView.setVisibility(8);
        button.setOnClickListener(new ClickHandler2(1));
    }
}
