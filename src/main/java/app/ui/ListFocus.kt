package app.ui

/**
 * Identifies a list row by id together with the focus action to apply.
 */
internal data class ListFocus(val id: String, val action: FocusAction)
