/*
 * Paid plan named by a premium license: "permanent" never expires, "annual" runs until expiresAt.
 */
package app.license

enum class PlanKind {
    PERMANENT,
    ANNUAL,
}
