/*
 * Pairs a document Uri with its encrypted flag. toString never prints the Uri.
 */
package app.ui

import android.net.Uri

data class BackupDocument(
    val encrypted: Boolean,
    val uri: Uri,
) {
    /**
     * Equal uri and encrypted values give equal hashes.
     */
    override fun hashCode(): Int = uri.hashCode() * 31 + encrypted.hashCode()

    override fun toString(): String = "BackupDocument([redacted])"
}
