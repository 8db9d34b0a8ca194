package dev.valvitix.prototype

/**
 * Why a licence check failed: NETWORK when the licence server could not be reached, SERVER when it
 * answered with an error. The edition screen words SERVER on its own and every other value as
 * NETWORK.
 */
enum class LicenseCheckError {
    NETWORK,
    SERVER,
}
