/*
 * Limits the height of a scroll view to a fraction of the height its parent offers, with the
 * fraction chosen by a mode fixed in the constructor.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.widget.ScrollView;

public final class HeightRatioScrollView extends ScrollView {
    public final int ratioMode;

    public HeightRatioScrollView(Context context, int heightMode) {
        super(context);
        this.ratioMode = heightMode;
    }

    @Override // android.view.View
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        switch (this.ratioMode) {
            case 0:
                int limitedHeight = View.MeasureSpec.getSize(heightMeasureSpec);
                // Mode 0 allows up to 55%. The int cast truncates, so 1000px offered gives at most
                // 550px, and AT_MOST lets shorter content stay shorter.
                super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec((int) (limitedHeight * 0.55f), View.MeasureSpec.AT_MOST));
                break;
            default:
                // Every mode other than 0 allows up to 45%, so 1000px offered gives at most 450px.
                int limitedHeight2 = View.MeasureSpec.getSize(heightMeasureSpec);
                super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec((int) (limitedHeight2 * 0.45f), View.MeasureSpec.AT_MOST));
                break;
        }
    }
}
