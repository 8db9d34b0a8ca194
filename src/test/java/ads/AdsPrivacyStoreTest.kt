/*
 * Checks the consent store against its own preference file. An acceptance is only kept when the
 * second flag is also true, and a saved decision is read back by a new store. A decision stored
 * under another notice version is dropped.
 */
package ads

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The advertising consent of the privacy screen (accept needs the adults-only confirmation). */
@RunWith(RobolectricTestRunner::class)
class AdsPrivacyStoreTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun acceptingNeedsTheAdultsOnlyConfirmationAndIsKept() {
        val store = AdsPrivacyStore(context)
        assertNull(store.accepted.value)
        // Accepting with the second flag false returns false and leaves the decision undecided
        // (null).
        assertFalse(store.saveConsent(true, false))
        assertNull(store.accepted.value)
        assertTrue(store.saveConsent(true, true))
        assertEquals(true, store.accepted.value)
        assertEquals(true, store.adultsOnly.value)
        // A new store reads the decision back.
        assertEquals(true, AdsPrivacyStore(context).accepted.value)
        // Declining needs no confirmation, so false, false is saved.
        assertTrue(store.saveConsent(false, false))
        assertEquals(false, AdsPrivacyStore(context).accepted.value)
    }

    @Test
    fun aDecisionUnderAnotherNoticeVersionCountsAsUndecided() {
        // Writes the file by hand with version 0, which the test expects to differ from the
        // store's current version.
        context.getSharedPreferences("advertising_privacy", 0).edit()
            .putBoolean("accepted", true).putInt("noticeVersion", 0).commit()
        assertNull(AdsPrivacyStore(context).accepted.value)
    }
}
