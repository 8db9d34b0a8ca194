package app.ui

/**
 * As a data class, two instances are equal only when focus and interactionCount both match.
 */
data class PendingListFocus(
    val focus: ListFocus,
    val interactionCount: Long
)
