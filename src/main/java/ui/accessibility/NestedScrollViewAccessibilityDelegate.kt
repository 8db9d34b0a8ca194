/*
 * Makes a NestedScrollView scrollable by accessibility services in mode 0. It reports the view as
 * a ScrollView, describes its scroll state in events and node info, and pages it by one padded
 * viewport when asked to scroll. All three overrides measure against the scrollRange extension at
 * the bottom of the file. In other modes, only the node's class name changes from the default.
 */
package ui.accessibility

import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.widget.ScrollView
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat.AccessibilityActionCompat
import androidx.core.widget.NestedScrollView

// Mode 0 describes a NestedScrollView as a scrollable ScrollView; any other mode announces the host as a button.
class NestedScrollViewAccessibilityDelegate(val mode: Int) : AccessibilityDelegateCompat() {

    override fun onInitializeAccessibilityEvent(host: View, event: AccessibilityEvent) = when (mode) {
        0 -> {
            super.onInitializeAccessibilityEvent(host, event)
            val nestedScrollView = host as NestedScrollView
            event.className = ScrollView::class.java.name
            // Content no taller than the padded viewport gives range 0, so the event is not
            // scrollable.
            event.isScrollable = nestedScrollView.scrollRange > 0
            event.scrollX = nestedScrollView.scrollX
            event.scrollY = nestedScrollView.scrollY
            event.maxScrollX = nestedScrollView.scrollX
            // Example: child 1500 tall, view 1000 tall with top and bottom padding of 50 gives
            // 1500 − 900 = 600.
            event.maxScrollY = nestedScrollView.scrollRange
            Unit
        }
        else -> {
            super.onInitializeAccessibilityEvent(host, event)
            Unit
        }
    }

    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) = when (mode) {
        0 -> {
            super.onInitializeAccessibilityNodeInfo(host, info)
            val nestedScrollView = host as NestedScrollView
            info.setClassName(ScrollView::class.java.name)
            // A disabled view is never marked scrollable and gets no scroll actions.
            if (nestedScrollView.isEnabled) {
                val scrollRange = nestedScrollView.scrollRange
                if (scrollRange > 0) {
                    info.setScrollable(true)
                    val scrollY = nestedScrollView.scrollY
                    // Actions depend on position. With scrollY 0 and range 600, only forward and
                    // down are offered. At 600, only backward and up are offered.
                    if (scrollY > 0) {
                        info.addAction(AccessibilityActionCompat.ACTION_SCROLL_BACKWARD)
                        info.addAction(AccessibilityActionCompat.ACTION_SCROLL_UP)
                    }
                    if (scrollY < scrollRange) {
                        info.addAction(AccessibilityActionCompat.ACTION_SCROLL_FORWARD)
                        info.addAction(AccessibilityActionCompat.ACTION_SCROLL_DOWN)
                    }
                }
            }
            Unit
        }
        else -> {
            super.onInitializeAccessibilityNodeInfo(host, info)
            // Scroll state and actions are left as the default delegate sets them.
            info.setClassName("android.widget.Button")
        }
    }

    override fun performAccessibilityAction(host: View, action: Int, arguments: Bundle?): Boolean = when (mode) {
        0 -> {
            // Default handling runs first, and the manual paging below is tried only when it
            // reports no action done.
            val performed = super.performAccessibilityAction(host, action, arguments)
            if (performed) true
            else {
                val nestedScrollView = host as NestedScrollView
                if (!nestedScrollView.isEnabled) false
                else {
                    // When the view has no transform, its on-screen visible height replaces the
                    // full height, so a partly hidden view pages by what is shown.
                    var viewportHeight = nestedScrollView.height
                    val viewRect = Rect()
                    if (nestedScrollView.matrix.isIdentity && nestedScrollView.getGlobalVisibleRect(viewRect)) {
                        viewportHeight = viewRect.height()
                    }
                    when (action) {
                        4096, android.R.id.accessibilityActionScrollDown -> {
                            // Example: scrollY 500, viewport 1000 and padding 50 + 50 gives a step
                            // of 900, so the target is min(1400, 600) = 600.
                            val targetScrollY = Math.min(nestedScrollView.scrollY + (viewportHeight - nestedScrollView.paddingBottom - nestedScrollView.paddingTop), nestedScrollView.scrollRange)
                            if (targetScrollY != nestedScrollView.scrollY) {
                                // Passing −scrollX also moves any horizontal offset back to 0.
                                nestedScrollView.smoothScrollBy(0 - nestedScrollView.scrollX, targetScrollY - nestedScrollView.scrollY)
                                true
                            } else false
                        }
                        8192, android.R.id.accessibilityActionScrollUp -> {
                            // Paging back is clamped at 0. From scrollY 300 with a step of 900,
                            // the target is 0.
                            val targetScrollY = Math.max(nestedScrollView.scrollY - (viewportHeight - nestedScrollView.paddingBottom - nestedScrollView.paddingTop), 0)
                            if (targetScrollY != nestedScrollView.scrollY) {
                                nestedScrollView.smoothScrollBy(0 - nestedScrollView.scrollX, targetScrollY - nestedScrollView.scrollY)
                                true
                            } else false
                        }
                        else -> false
                    }
                }
            }
        }
        else -> super.performAccessibilityAction(host, action, arguments)
    }
}

// NestedScrollView's own scroll range is package-private: the child's height past the padded viewport.
private val NestedScrollView.scrollRange: Int
    get() = if (childCount > 0) maxOf(0, getChildAt(0).height - (height - paddingTop - paddingBottom)) else 0
