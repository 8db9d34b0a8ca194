/*
 * Holds one network playlist source and checks it before use; validate throws
 * IllegalArgumentException on the first failed rule, and toString hides every field but kind.
 */
package app.iptv

import java.net.URI

public data class NetworkSource(
    public val kind: String,
    public val address: String,
    public val username: String,
    public val password: String,
) {
    /**
     * Both kinds need an http or https URI with a non-blank host; xtream also needs no user info,
     * query or fragment, a non-blank username and a non-empty password.
     */
    public fun validate() {
        require(kind in setOf("m3u", "xtream")) { "Unsupported network source kind" }
        val uri = try {
            URI(address)
        } catch (e: Exception) {
            throw IllegalArgumentException("Invalid source address")
        }
        val host = uri.host
        require(uri.scheme in setOf("http", "https") && host != null && !host.isBlank()) { "Invalid source address" }
        if (kind == "xtream") {
            require(
                uri.userInfo == null &&
                    uri.query == null &&
                    uri.fragment == null &&
                    !username.isBlank() &&
                    password.isNotEmpty(),
            ) { "Invalid Xtream source" }
        }
    }

    override fun toString(): String = "NetworkSource($kind, [redacted])"
}
