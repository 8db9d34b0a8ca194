package app.coroutine

import java.io.IOException

/**
 * A non-2xx answer of the management server (ManagementClient.postJson). Absent reply fields are 0
 * or empty strings. The recovery fields tell VPN callers what to do next (VpnManager.toRecovery).
 */
class ManagementException(
    status: Int,
    val retryAfterSeconds: Int,
    val errorCode: String,
    val recoveryAction: String,
    val recoveryReason: String,
) : IOException("Management request failed: HTTP $status $errorCode") {
    val statusCode: Int = status
}
