/*
 * Tier of a license decision: FREE keeps the saved-list limit, PREMIUM lifts it.
 */
package app.license

enum class EntitlementState {
    FREE,
    PREMIUM,
}
