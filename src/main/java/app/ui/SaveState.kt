package app.ui

// UI state of a save action.
data class SaveState(
    val saving: Boolean = false,
    val code: String? = null,
    val loading: Boolean = false,
)
