/*
 * Runs one of two consent choices on the ads privacy screen: branch 0 saves both consent flags as
 * false, and any other branch saves both as true. A successful save closes the activity. A failed
 * save leaves the activity open and shows the save-failed message in the status text, so the
 * choice can be made again.
 */
package app.ui;

import android.widget.TextView;

import com.valvitix.direct.R;

import ads.AdsPrivacyStore;
import dev.valvitix.prototype.AdvertisingPrivacyActivity;

public final class AdsPrivacyAction implements kotlin.jvm.functions.Function0 {
    /**
     * Only 0 picks the refusing choice; every other value, not just 1, grants consent.
     */
    public final int branch;
    public final AdvertisingPrivacyActivity activity;
    public final TextView statusView;
    public final AdsPrivacyStore store;

    public AdsPrivacyAction(AdsPrivacyStore adsPrivacyStore, AdvertisingPrivacyActivity activity,
                          TextView textView, int i) {
        this.branch = i;
        this.store = adsPrivacyStore;
        this.activity = activity;
        this.statusView = textView;
    }

    @Override
    public final Object invoke() {
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        switch (this.branch) {
            case 0: {
                if (this.store.saveConsent(false, false)) {
                    this.activity.finish();
                } else {
                    this.statusView.setText(R.string.ads_privacy_save_failed);
                }
                return unit;
            }
            default: {
                if (this.store.saveConsent(true, true)) {
                    this.activity.finish();
                } else {
                    this.statusView.setText(R.string.ads_privacy_save_failed);
                }
                return unit;
            }
        }
    }
}
