/*
 * Holds a signed license record; entitlementAt turns it into a decision for a time in seconds, or
 * null when the record or the time is out of range.
 */
package app.license

data class BackendLicense(
    val device: String,
    val revision: Long,
    val plan: String,
    val expiresAt: Long,
    val issuedAt: Long,
    val validUntil: Long,
) {
    fun entitlementAt(now: Long): EntitlementDecision? {
        // The window must be at most 604800 s, and now may be up to 120 s before issuedAt but not
        // at or past validUntil. For example, issuedAt 1000 accepts now from 880.
        if (revision < 0 || issuedAt <= 0 || validUntil < issuedAt || validUntil - issuedAt > 604_800 || now < issuedAt - 120 || now >= validUntil) return null
        return when {
            plan == "permanent" && expiresAt == 0L -> EntitlementDecision(EntitlementState.PREMIUM, PlanKind.PERMANENT)
            // expiresAt is in seconds and is multiplied by 1000 for the decision's millisecond
            // field.
            plan == "annual" && expiresAt > now && validUntil <= expiresAt -> EntitlementDecision(EntitlementState.PREMIUM, PlanKind.ANNUAL, expiresAt * 1000)
            plan == "free" -> EntitlementDecision(EntitlementState.FREE)
            else -> null
        }
    }
}
