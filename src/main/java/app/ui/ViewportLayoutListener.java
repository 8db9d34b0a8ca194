/*
 * A layout-change listener that, after each layout of the view it is attached to, sets the scroll
 * view's viewport limit from the container's current height less its vertical padding. The bounds
 * passed to the callback are not used. The mode chooses between two branches that compute the same
 * value.
 */
package app.ui;

import android.view.View;
import android.widget.LinearLayout;

import dev.valvitix.prototype.GuideActivity;
import dev.valvitix.prototype.SeriesActivity;

// Sets the scroll view's viewport limit to 30% of the container's inner height.
public final class ViewportLayoutListener implements View.OnLayoutChangeListener {
    public final int mode;
    public final ViewportScrollView scrollView;
    public final LinearLayout container;

    public ViewportLayoutListener(ViewportScrollView scrollView, LinearLayout container, int mode) {
        this.mode = mode;
        this.scrollView = scrollView;
        this.container = container;
    }

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop,
            int oldRight, int oldBottom) {
        int mode = this.mode;
        View container = this.container;
        ViewportScrollView scrollView = this.scrollView;
        switch (mode) {
            case 0:
                {
                    // Example: height 1000 with 20 px padding top and bottom gives 960 × 0.3 =
                    // 288; the int cast drops any fraction.
                    scrollView.setViewportLimit((int) ((container.getHeight() - container.getPaddingTop()
                            - container.getPaddingBottom()) * 0.3F));
                    return;
                }
            default:
                {
                    int guideViewportHeight = SeriesActivity.guideViewportHeight;
                    scrollView.setViewportLimit((int) ((container.getHeight() - container.getPaddingTop()
                            - container.getPaddingBottom()) * 0.3F));
                    return;
                }
        }
    }
}
