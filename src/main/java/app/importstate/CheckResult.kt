package app.importstate

/**
 * What SourceProbe found when it tried a list's address: the status, whether a VPN carried the
 * traffic, and the HTTP code when an answer came.
 */
data class CheckResult(
    val status: CheckStatus,
    val onVpn: Boolean = false,
    val code: Int? = null,
)

/**
 * One status per diagnostic message (DiagnosticActivity.describeFailure).
 */
enum class CheckStatus {
    READY,
    LOCAL,
    NO_NETWORK,
    DNS,
    TLS,
    TIMEOUT,
    CONNECTION,
    HTTP_ACCESS,
    HTTP_NOT_FOUND,
    HTTP_THROTTLED,
    HTTP_ERROR,
    HTTP_SERVER,
    REDIRECT,
    HTML,
    AUTH_REJECTED,
    ACCOUNT_INACTIVE,
    INVALID_SOURCE,
    INVALID_ADDRESS,
}
