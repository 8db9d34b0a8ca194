/*
 * Holds one validated policy: the constructor throws IllegalArgumentException unless every field
 * meets its limits, so any existing instance is usable, and announcementDigest gives a stable key
 * derived from the announcement text.
 */
package app.config

import ads.AdvertisingPolicy
import app.util3.AppUtils
import java.security.MessageDigest

data class RemoteServicePolicy(
    val freeListLimit: Int,
    val managementMaintenance: Boolean,
    val maintenanceMessage: String,
    val announcement: String,
    val supportUrl: String,
    val recommendedVersion: String,
    val advertising: AdvertisingPolicy = AdvertisingPolicy()
) {
    init {
        require(freeListLimit in 1..MAX_FREE_LIMIT)
        // Limits count UTF-8 bytes, not characters, and characters below 0x20 or DEL are refused.
        listOf(
            maintenanceMessage to 320,
            announcement to 500,
            supportUrl to 500,
            recommendedVersion to 80
        ).forEach { (value, limit) ->
            require(value.toByteArray(Charsets.UTF_8).size <= limit && value.none { it.code < 0x20 || it == 0x7f.toChar() })
        }
        // Maintenance mode requires a non-blank message.
        require(!managementMaintenance || maintenanceMessage.isNotBlank())
        require(supportUrl.isEmpty() || AppUtils.isValidHttpsUrl(supportUrl))
    }

    /**
     * Blank announcements give null; otherwise the result is the lowercase hex SHA-256 of the
     * text, 64 characters long.
     */
    fun announcementDigest(): String? = announcement.takeIf { it.isNotBlank() }?.let {
        MessageDigest.getInstance("SHA-256")
            .digest(it.toByteArray(Charsets.UTF_8))
            .joinToString("") { byteValue -> "%02x".format(byteValue.toInt() and 0xff) }
    }

    private companion object {
        const val MAX_FREE_LIMIT = 100
    }
}
