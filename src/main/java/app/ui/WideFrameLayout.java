package app.ui;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public final class WideFrameLayout extends FrameLayout {
    public final boolean wide;

    public WideFrameLayout(Context context, boolean z) {
        super(context);
        this.wide = z;
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Wide mode forces an exact height of 1.5 times the width; for example, 400px wide gives
        // 600px.
        if (this.wide) {
            int spec2 = View.MeasureSpec.getSize(widthMeasureSpec);
            super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec((spec2 * 3) / 2, View.MeasureSpec.EXACTLY));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
