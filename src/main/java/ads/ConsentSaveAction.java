/*
 * A no-argument callback that saves a consent choice through the owner's app component. On success
 * it runs the owner's registry callback; on failure it shows a save-failed message in the given
 * text view and leaves the screen where it is.
 */
package ads;

import android.widget.TextView;

import com.valvitix.direct.R;

import app.playback.ExoPlayerForwarder;

import kotlin.Unit;

/** Kind 0 declines the consent, any other kind accepts it. */
public final class ConsentSaveAction implements kotlin.jvm.functions.Function0 {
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
                // A decline passes false for both arguments and always goes on to commit, so false
                // here can only mean the write failed.
                if (owner.getAppComponent().saveConsent(false, false)) {
                    ((kotlin.jvm.functions.Function0) owner.registry).invoke();
                } else {
                    statusView.setText(R.string.ads_privacy_save_failed);
                }
                return Unit.INSTANCE;
            }
            default: {
                ExoPlayerForwarder owner = this.owner;
                // Acceptance passes adultsOnly as true, which gets past the store's guard against
                // accepting without confirmation, so false here also means only a failed commit.
                if (owner.getAppComponent().saveConsent(true, true)) {
                    ((kotlin.jvm.functions.Function0) owner.registry).invoke();
                } else {
                    statusView.setText(R.string.ads_privacy_save_failed);
                }
                return Unit.INSTANCE;
            }
        }
    }
}
