/*
 * Holds UI state: an optional snapshot, a busy flag and an error string resource that defaults to
 * 0.
 */
package app.ui

import androidx.annotation.StringRes
import app.backup.CategoryVisibilitySnapshot

data class ScreenState(
    val snapshot: CategoryVisibilitySnapshot? = null,
    val busy: Boolean = false,
    @StringRes val error: Int = 0,
) {
    /**
     * The printed name is "State", not the class name.
     */
    override fun toString(): String = "State(snapshot=$snapshot, busy=$busy, error=$error)"
}
