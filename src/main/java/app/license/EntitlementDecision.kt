/*
 * Result of a license check; freeListLimit reads null for premium and the configured limit
 * otherwise.
 */
package app.license

data class EntitlementDecision(
    val state: EntitlementState,
    val plan: PlanKind? = null,
    val expiresAtMillis: Long? = null,
    val configuredFreeListLimit: Int = 2,
) {
    init {
        // Limits outside 1..100 throw IllegalArgumentException at construction.
        require(configuredFreeListLimit in 1..100)
    }

    val isPremium: Boolean
        get() = state == EntitlementState.PREMIUM

    val freeListLimit: Int?
        get() = if (isPremium) null else configuredFreeListLimit
}
