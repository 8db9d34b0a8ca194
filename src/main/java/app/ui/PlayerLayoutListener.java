package app.ui;

import android.view.View;

import dev.valvitix.prototype.PlayerActivity;

public final class PlayerLayoutListener implements View.OnLayoutChangeListener {
    public final int mode;
    public final PlayerActivity activity;

    public PlayerLayoutListener(PlayerActivity playerActivity, int i) {
        this.mode = i;
        this.activity = playerActivity;
    }

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        int i = this.mode;
        PlayerActivity playerActivity = this.activity;
        // Mode 0 recomputes the subtitle padding on every layout change.
        switch (i) {
            case 0: {
                playerActivity.updateSubtitlePadding();
                return;
            }
            default: {
                boolean z = false;
                // The recovery layout is used only off a television and when the view is wider
                // than tall. For example, 1920x1080 gives true, while 1080x1920 or a square view
                // gives false.
                if (!DialogViews.isTelevision(playerActivity) && view.getWidth() > view.getHeight()) {
                    z = true;
                }
                playerActivity.setRecoveryLayout(z);
                return;
            }
        }
    }
}
