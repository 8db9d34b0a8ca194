/*
 * Checks the PIN rules and what a locked ParentalLock hides. The unlocked flag is set through the
 * class, not the instance, so it outlives a single test, and relock clears it after each one.
 */
package app.background

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The parental PIN and what it hides while locked. */
@RunWith(RobolectricTestRunner::class)
class ParentalLockTest {
    private val lock = ParentalLock(RuntimeEnvironment.getApplication())

    @After
    fun relock() {
        ParentalLock.unlocked = false
    }

    @Test
    fun aPinOfFourToEightDigitsLocksAdultContent() {
        // Three digits and a digit string with a letter are both refused before any PIN is kept.
        assertThrows(IllegalArgumentException::class.java) { lock.setPin("123", { true }) }
        assertThrows(IllegalArgumentException::class.java) { lock.setPin("12a4", { true }) }
        assertTrue(lock.setPin("1234", { true }))
        // Setting a PIN leaves the lock open until unlocked is cleared.
        assertFalse(lock.isLocked)
        ParentalLock.unlocked = false
        assertTrue(lock.isLocked)
        assertFalse(lock.isAllowed("Movies", adult = true))
        // The name alone can hide a category, even with adult false.
        assertFalse(lock.isAllowed("xxx night", adult = false))
        assertTrue(lock.isAllowed("Sports", adult = false))
        // A locked PIN can be neither replaced nor removed.
        assertFalse(lock.setPin("5678", { true }))
        assertThrows(IllegalStateException::class.java) { lock.clearPin() }
        assertEquals(true, lock.hasPin)
    }
}
