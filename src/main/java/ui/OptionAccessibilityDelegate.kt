package ui

import android.view.View
import android.view.accessibility.AccessibilityNodeInfo

/**
 * Announces a selectable card as one radio option, checked while the card is selected.
 */
class OptionAccessibilityDelegate : View.AccessibilityDelegate() {
    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(host, info)
        info.className = "android.widget.RadioButton"
        info.isCheckable = true
        info.isChecked = host.isSelected
    }
}
