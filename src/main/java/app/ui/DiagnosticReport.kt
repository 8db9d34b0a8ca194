package app.ui

import app.importstate.CheckResult

/**
 * The plain-text report that the diagnostic screen shares (action 6): app version, installation
 * id and what the check found. It holds no address or credentials.
 */
fun CheckResult.toShareText(installation: String, versionName: String): String = buildString {
    append("Version: ").append(versionName).append('\n')
    append("Installation: ").append(installation).append('\n')
    append("Result: ").append(status.name)
    code?.let { append('\n').append("HTTP code: ").append(it) }
    append('\n').append("VPN: ").append(if (onVpn) "yes" else "no")
}
