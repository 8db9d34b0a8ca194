/*
 * Describes where channels come from, as a kind plus an address and optional credentials. It can
 * be exported as JSON and checked with validate, which throws IllegalArgumentException through
 * require.
 */
package app.home

import app.iptv.NetworkSource
import org.json.JSONObject

data class SourceConfig(
    val kind: String,
    val address: String,
    val username: String = "",
    val password: String = ""
) {

    fun toJson(): String {
        return JSONObject()
            .put("kind", kind)
            .put("address", address)
            .put("username", username)
            .put("password", password)
            .toString()
    }

    fun validate() {
        val validKinds = setOf("m3u", "file", "xtream", "local")
        require(kind in validKinds)
        // Local sources need a lowercase UUID-shaped name ending in .grn, file sources skip
        // further checks, and every other kind is checked by NetworkSource.
        if (kind == "local") {
            require("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}\\.grn".toRegex().matches(address))
        } else if (kind != "file") {
            NetworkSource(kind, address, username, password).validate()
        }
    }

    override fun toString(): String {
        return "SourceConfig($kind, [redacted])"
    }
}
