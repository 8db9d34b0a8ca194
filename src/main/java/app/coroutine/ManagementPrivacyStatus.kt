/*
 * Immutable value holding a blocked flag, optional request id, and reactivation flag.
 */
package app.coroutine

data class ManagementPrivacyStatus(
    val blocked: Boolean,
    val requestId: String?,
    val canReactivate: Boolean,
)
