/*
 * Pending guide that keeps its scope and identity out of toString.
 */
package app.backup

class CommittedPendingGuide(
    private val scope: String,
    private val identity: String,
    val finished: Boolean
) : PendingGuide() {
    override fun toString(): String = "CommittedPendingGuide([redacted])"
}
