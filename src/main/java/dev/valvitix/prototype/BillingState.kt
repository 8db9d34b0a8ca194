package dev.valvitix.prototype

/**
 * The paid plans as the edition screen names them: SUBSCRIPTION is the licence's "annual" plan,
 * LIFETIME its "permanent" one. A free edition has no BillingState.
 */
enum class BillingState {
    SUBSCRIPTION,
    LIFETIME,
}
