package app.ui;

import android.view.Gravity;
import android.widget.FrameLayout;

public final class ScreenFrameLayout extends FrameLayout {
    public ScreenFrameLayout(ThemedBaseActivity settingsPage) {
        super(settingsPage);
        setBackground(new StyleBackgroundDrawable(settingsPage, NavTarget.SECTIONS));
        boolean television = DialogViews.isTelevision(settingsPage);
        // A television uses the larger size: 180 instead of 144.
        LoadingSpinnerView uiEmptyView = new LoadingSpinnerView(settingsPage, television ? 180 : 144, true);
        // The empty view is centred at its natural size.
        addView(uiEmptyView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }
}
