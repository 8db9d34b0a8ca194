/*
 * Carries one guide snapshot's settings and fingerprint, and toString prints none of them, so
 * logging an instance shows no values.
 */
package app.guide

import app.home.SourceConfig

class GuideSnapshotConfiguration(val scope: String?, val source: SourceConfig?, val url: String?, val revision: String?, val listId: String?, val fingerprint: ByteArray) {
    override fun toString(): String = "GuideSnapshotConfiguration([redacted])"
}
