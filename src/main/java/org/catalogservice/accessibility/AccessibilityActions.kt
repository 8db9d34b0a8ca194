package org.catalogservice.accessibility

/** The catalogue rows' custom accessibility actions: the row menu and fullscreen for a preview. */
object AccessibilityActions {
    val ACTIONS: Int = androidx.core.R.id.accessibility_custom_action_30
    val FULLSCREEN: Int = androidx.core.R.id.accessibility_custom_action_31
}
