/*
 * Immutable pending entries keyed by string, plus a failure flag.
 */
package app.ui

data class PendingState(
    val pending: Map<String, String> = emptyMap(),
    val failed: Boolean = false,
) {
    override fun toString(): String = "State(pending=$pending, failed=$failed)"
}
