package ads;

import android.widget.TextView;

import com.valvitix.direct.R;

import app.playback.ExoPlayerForwarder;

import q6.w_2;

/** Kind 0 declines the consent, any other kind accepts it. */
public final class ConsentSaveAction implements d7.a_2 {
    public final int kind;
    public final ExoPlayerForwarder owner;
    public final TextView statusView;

    public ConsentSaveAction(ExoPlayerForwarder owner, TextView statusView, int i) {
        this.kind = i;
        this.owner = owner;
        this.statusView = statusView;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0: {
                ExoPlayerForwarder owner = this.owner;
                // Declining needs no adults-only confirmation.
                if (owner.getPrivacyStore().saveConsent(false, false)) {
                    ((d7.a_2) owner.registry).invoke();
                } else {
                    // On failure the registry callback is not run and the user sees the error text
                    // instead.
                    statusView.setText(R.string.ads_privacy_save_failed);
                }
                return w_2.a;
            }
            default: {
                ExoPlayerForwarder owner = this.owner;
                // Accepting passes true for both arguments, since saveConsent rejects acceptance
                // without the confirmation.
                if (owner.getPrivacyStore().saveConsent(true, true)) {
                    ((d7.a_2) owner.registry).invoke();
                } else {
                    statusView.setText(R.string.ads_privacy_save_failed);
                }
                return w_2.a;
            }
        }
    }
}
