package app.ui

import app.home.ContentLoadRequest

data class PendingState(
    val pending: Map<String, Pair<ContentLoadRequest, Int>> = emptyMap(),
    val failed: Boolean = false,
) {
    /**
     * Overrides the generated form, so logs read State(...), not PendingState(...).
     */
    override fun toString(): String = "State(pending=$pending, failed=$failed)"
}
