package app.ui

/**
 * As a data class, two instances are equal only when target and interaction both match.
 */
data class PendingListFocus(
    val target: ListFocus,
    val interaction: Long
)
