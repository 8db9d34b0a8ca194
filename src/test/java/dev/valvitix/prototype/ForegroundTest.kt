package dev.valvitix.prototype

import app.background.ParentalLock
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import start.StartProgram

/** The app leaving the foreground: the parental lock locks again. */
@RunWith(RobolectricTestRunner::class)
class ForegroundTest {
    @Test
    fun leavingTheAppRelocksTheParentalLock() {
        // Home is the one activity on screen, so stopping it takes the app to the background.
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val lock = ParentalLock(home.get())
        assertTrue(lock.setPin("1234") { true })
        StartProgram.settle()
        synchronized(ParentalLock.LOCK) { ParentalLock.unlocked = true }
        assertFalse(lock.isLocked)
        home.pause().stop()
        assertTrue(lock.isLocked)
    }
}
