/*
 * Supplies one ViewModel dependency of PlaybackSettingsActivity, chosen by kind and read from the
 * activity on each call.
 */
package app.ui;

import dev.valvitix.prototype.PlaybackSettingsActivity;

public final class ViewModelSupplier implements kotlin.jvm.functions.Function0 {
    public final PlaybackSettingsActivity activity;
    public final int kind;

    public ViewModelSupplier(PlaybackSettingsActivity playbackSettingsActivity, int i) {
        this.kind = i;
        this.activity = playbackSettingsActivity;
    }

    @Override
    public final Object invoke() {
        int i = this.kind;
        PlaybackSettingsActivity playbackSettingsActivity = this.activity;
        // Kind 0 returns the default factory, kind 1 the ViewModelStore, and any other kind the
        // default creation extras.
        switch (i) {
            case 0:
                return playbackSettingsActivity.getDefaultViewModelProviderFactory();
            case 1:
                return playbackSettingsActivity.getViewModelStore();
            default:
                return playbackSettingsActivity.getDefaultViewModelCreationExtras();
        }
    }
}
