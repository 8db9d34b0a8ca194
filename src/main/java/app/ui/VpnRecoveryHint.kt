/*
 * Plain value holder whose defaults are action "none" and zero retry seconds.
 */
package app.ui

internal data class VpnRecoveryHint(
    val action: String = "none",
    val reason: String = "",
    val retrySeconds: Int = 0,
)
