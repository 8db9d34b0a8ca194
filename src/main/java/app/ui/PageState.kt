/*
 * Immutable screen state whose defaults mean no page, not busy, message 0 and no focused id.
 */
package app.ui

import app.backup.LiveOrderPage

data class PageState(
    val page: LiveOrderPage? = null,
    val busy: Boolean = false,
    val message: Int = 0,
    val focusId: Long? = null,
) {
    override fun toString(): String =
        "State(page=$page, busy=$busy, message=$message, focusId=$focusId)"
}
