package org.catalogservice.ui

import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat.AccessibilityActionCompat

/** Accessibility helpers for rebound rows: each call replaces what the row had before. */
object AccessibilityUtil {
    /**
     * Text read after the row's description, for example that the row plays in the preview; null
     * removes it. On this SDK it travels as the state description.
     */
    fun setSupplementalDescription(view: View, text: CharSequence?) {
        ViewCompat.setStateDescription(view, text)
    }

    /** Puts the custom action [id] on the view under [label]; a null label removes it. */
    fun addAccessibilityAction(view: View, id: Int, label: CharSequence?, command: () -> Unit) {
        if (label == null) {
            ViewCompat.removeAccessibilityAction(view, id)
            return
        }
        ViewCompat.replaceAccessibilityAction(view, AccessibilityActionCompat(id, label), label) { _, _ ->
            command()
            true
        }
    }
}
