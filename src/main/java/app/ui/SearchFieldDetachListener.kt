/*
 * When the view detaches, sets the shared attached flag to false and hands the four refs and the
 * search field to DialogViews.releaseFocusTracking; attaching does nothing. The refs are shared
 * objects, so their holders see these changes.
 */
package app.ui

import android.view.View
import android.view.View.OnAttachStateChangeListener
import android.widget.EditText
import kotlin.jvm.internal.Ref

class SearchFieldDetachListener(
    private val attachedFlag: Ref.BooleanRef,
    private val firstRef: Ref.LongRef,
    private val secondRef: Ref.ObjectRef<Any?>,
    private val thirdRef: Ref.ObjectRef<Any?>,
    private val fourthRef: Ref.ObjectRef<Any?>,
    private val searchField: EditText
) : OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(view: View) = Unit

    override fun onViewDetachedFromWindow(view: View) {
        attachedFlag.element = false
        DialogViews.releaseFocusTracking(firstRef, secondRef, thirdRef, fourthRef, searchField)
    }
}
