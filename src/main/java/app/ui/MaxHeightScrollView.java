/*
 * A ScrollView whose measured height can be capped by setting maxHeight. Until the field is set it
 * behaves like an ordinary ScrollView under a bounded parent.
 */
package app.ui;

import android.view.View;
import android.widget.ScrollView;

import dev.valvitix.prototype.MainActivity;

public final class MaxHeightScrollView extends ScrollView {
    public int maxHeight;

    public MaxHeightScrollView(MainActivity mainActivity) {
        super(mainActivity);
        // Integer.MAX_VALUE means no cap, so the parent's height is the only limit.
        this.maxHeight = Integer.MAX_VALUE;
    }

    // Measures with at most maxHeight; an unspecified height counts as unbounded.
    @Override // android.view.View
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: maxHeight 500 with a parent spec of EXACTLY 800 gives AT_MOST 500. With an
        // unspecified parent it also gives AT_MOST 500. With no cap and EXACTLY 800 it gives
        // AT_MOST 800, so an exact parent height becomes an upper bound.
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(Math.min(this.maxHeight, View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : View.MeasureSpec.getSize(heightMeasureSpec)), View.MeasureSpec.AT_MOST));
    }
}
