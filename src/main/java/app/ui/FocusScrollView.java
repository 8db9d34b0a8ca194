/*
 * ScrollView that accepts key focus only while its content overflows. The constructor installs a
 * rounded outline as a foreground drawn only in the focused state. onLayout compares the child's
 * height plus vertical margins with the space inside the padding and switches focusability to
 * match. If the view loses focusability while it holds focus, it asks the optional fallback
 * supplier for a view and moves focus there.
 */
package app.ui;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import kotlin.jvm.functions.Function0;

public final class FocusScrollView extends ScrollView {
    public Function0 fallbackProvider;

    public FocusScrollView(ThemedBaseActivity context) {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(false);
        setDescendantFocusability(131072);
        int padding = DialogViews.dpToPx(context, 4);
        setPadding(padding, padding, padding, padding);
        StateListDrawable focusDrawable = new StateListDrawable();
        GradientDrawable focusShape = new GradientDrawable();
        // Transparent fill, so only the stroke appears over the content when focused.
        focusShape.setColor(0);
        focusShape.setStroke(DialogViews.dpToPx(context, 2), DialogViews.getOutlineColor());
        focusShape.setCornerRadius(DialogViews.dpToPx(context, 12));
        focusDrawable.addState(new int[]{android.R.attr.state_focused}, focusShape);
        // The empty state set matches every other state with a transparent drawable. It must come
        // after the focused entry, because StateListDrawable uses the first matching entry.
        focusDrawable.addState(new int[0], new ColorDrawable(0));
        setForeground(focusDrawable);
    }

    public final Function0 getFocusFallback() {
        return this.fallbackProvider;
    }

    @Override // android.widget.ScrollView, android.view.ViewGroup, android.view.View
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Available height is the view height minus top and bottom padding, clamped at 0. Example:
        // height 500 with padding 8 on each side gives 484.
        int height = getHeight() - getPaddingTop();
        int availableHeight = getPaddingBottom();
        int availableHeight2 = height - availableHeight;
        int i = 0;
        if (availableHeight2 < 0) {
            availableHeight2 = 0;
        }
        View child = getChildAt(0);
        ViewGroup.LayoutParams params = child != null ? child.getLayoutParams() : null;
        ViewGroup.MarginLayoutParams marginParams = params instanceof ViewGroup.MarginLayoutParams ? (ViewGroup.MarginLayoutParams) params : null;
        int childHeight = child != null ? child.getHeight() : 0;
        if (marginParams != null) {
            i = marginParams.topMargin;
        }
        int i2 = childHeight + i;
        int margins = marginParams != null ? marginParams.bottomMargin : 0;
        // The comparison is strict and needs a child. Continuing the example: a child of 400 with
        // margins 10 and 10 totals 420, which is not scrollable; a child of 480 totals 500, which
        // exceeds 484 and is scrollable.
        boolean scrollable = child != null && i2 + margins > availableHeight2;
        // Focus is read before setFocusable runs, because making a focused view unfocusable clears
        // its focus; the check below would otherwise never see it.
        boolean focused = isFocused();
        setFocusable(scrollable);
        if (focused && !scrollable) {
            Function0 fallback = this.fallbackProvider;
            // If the supplier is null or returns null, focus is not moved here.
            View view = fallback != null ? (View) fallback.invoke() : null;
            if (view != null) {
                view.requestFocus();
            }
        }
    }

    /**
     * The supplier must return a View. It is invoked only from onLayout, when the view stops being
     * scrollable while focused.
     */
    public final void setFocusFallback(Function0 fallback) {
        this.fallbackProvider = fallback;
    }
}
