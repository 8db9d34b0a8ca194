/*
 * Holds an operation id, recovery hint and optional auth generation, and toString prints it as
 * Event(...).
 */
package app.ui

internal data class OperationEvent(
    val operation: Long,
    val hint: VpnRecoveryHint,
    val authGeneration: String?,
) {
    override fun toString(): String =
        "Event(operation=$operation, hint=$hint, authGeneration=$authGeneration)"
}
