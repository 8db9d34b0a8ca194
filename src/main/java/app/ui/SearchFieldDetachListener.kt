package app.ui

import android.view.View
import android.view.View.OnAttachStateChangeListener
import android.widget.EditText
import kotlin.jvm.internal.Ref
import kotlin.jvm.internal.u_2
import kotlin.jvm.internal.v_2

class SearchFieldDetachListener(
    private val attachedFlag: Ref.BooleanRef,
    private val firstRef: u_2,
    private val secondRef: v_2,
    private val thirdRef: v_2,
    private val fourthRef: v_2,
    private val searchField: EditText
) : OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(view: View) = Unit

    /**
     * Detaching marks the shared flag false and then releases focus tracking for the search field.
     * Attaching does nothing.
     */
    override fun onViewDetachedFromWindow(view: View) {
        attachedFlag.element = false
        DialogViews.releaseFocusTracking(firstRef, secondRef, thirdRef, fourthRef, searchField)
    }
}
