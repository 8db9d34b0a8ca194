package core

import android.content.Context
import android.widget.TextClock
import app.ui.DialogViews

/** The wall clock in the player's header. */
object HeaderClock {
    /** A clock in the device's 12/24-hour format, in the header's secondary text style. */
    fun create(context: Context): TextClock {
        val clock = TextClock(context)
        clock.textSize = 14f
        clock.setTextColor(DialogViews.hintColor)
        clock.isFocusable = false
        clock.importantForAccessibility = android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO
        return clock
    }
}
