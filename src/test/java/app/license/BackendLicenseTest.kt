/*
 * Checks how BackendLicense.entitlementAt turns plan, expiry and the issued/valid window into an
 * EntitlementDecision, or into null when nothing is granted. Each record is issued at 1_000 and
 * valid until 2_000 unless a test overrides it.
 */
package app.license

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The rules that turn a signed licence record into an entitlement. */
class BackendLicenseTest {
    private fun license(plan: String, expiresAt: Long = 0, issuedAt: Long = 1_000, validUntil: Long = 2_000) =
        BackendLicense("device", 1, plan, expiresAt, issuedAt, validUntil)

    @Test
    fun plansDecideTheEdition() {
        assertEquals(EntitlementDecision(EntitlementState.PREMIUM, PlanKind.PERMANENT), license("permanent").entitlementAt(1_500))
        // The decision carries expiresAt times 1_000, so 5_000 becomes 5_000_000.
        assertEquals(EntitlementDecision(EntitlementState.PREMIUM, PlanKind.ANNUAL, 5_000_000), license("annual", expiresAt = 5_000).entitlementAt(1_500))
        assertEquals(EntitlementDecision(EntitlementState.FREE), license("free").entitlementAt(1_500))
        // An annual plan that has run out, or ends before the record does, gives nothing.
        assertNull(license("annual", expiresAt = 1_400).entitlementAt(1_500))
        assertNull(license("annual", expiresAt = 1_900).entitlementAt(1_500))
        // A plan name the rules don't know gives null.
        assertNull(license("lifetime").entitlementAt(1_500))
    }

    @Test
    fun recordsOutsideTheirWindowGiveNothing() {
        // validUntil itself already lies outside the window.
        assertNull(license("permanent").entitlementAt(2_000))
        // 880 is 120 before issuedAt and still counts; 879 does not.
        assertEquals(EntitlementState.PREMIUM, license("permanent").entitlementAt(880)?.state)
        assertNull(license("permanent").entitlementAt(879))
        // A window ending more than 604_800 after issuedAt gives null.
        assertNull(license("permanent", validUntil = 1_000 + 604_801).entitlementAt(1_500))
        // A validUntil before issuedAt gives null.
        assertNull(license("permanent", validUntil = 999).entitlementAt(999))
    }

    @Test
    fun freeListLimitIsBoundedAndAbsentForPremium() {
        assertNull(EntitlementDecision(EntitlementState.PREMIUM).freeListLimit)
        // With no configured limit the free edition allows 2 lists, and a configured 0 throws on
        // construction.
        assertEquals(2, EntitlementDecision(EntitlementState.FREE).freeListLimit)
        assertEquals(true, runCatching { EntitlementDecision(EntitlementState.FREE, configuredFreeListLimit = 0) }.isFailure)
    }
}
