package app.license

/**
 * Cloud management's reading of the licence, decided again on every read, so a licence that
 * lapses or stops verifying stops counting at once.
 */
class ManagementEntitlement(private val decision: () -> EntitlementDecision?) {
    /**
     * Whether the PIN rule is enforced on web jobs: true with a premium licence, false with a free
     * one, and null without a licence that verifies, which entitles nothing.
     */
    val pinEnforced: Boolean?
        get() = decision()?.isPremium
}
