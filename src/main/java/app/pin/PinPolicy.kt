package app.pin

/**
 * The PIN rule for jobs from the web: "Lists protected with a PIN cannot be changed from the web
 * until you unlock them here." It answers a result code for a job it rejects, or null.
 */
object PinPolicy {
    /**
     * Only an edit of a list that has a PIN is checked. With [enforced], such an edit is rejected;
     * otherwise it must name the list's current PIN revision, and a malformed stored revision
     * (null) never matches.
     */
    fun check(op: String, managed: Boolean, pinRevision: Long?, currentRevision: Long?, enforced: Boolean): String? {
        if (op != "edit" || !managed) return null
        if (enforced) return "pin_protected"
        return if (pinRevision == null || currentRevision == null || pinRevision != currentRevision) "pin_conflict" else null
    }
}
