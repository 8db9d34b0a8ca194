package dev.valvitix.prototype

import android.app.Activity
import com.valvitix.direct.R
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import start.StartProgram

/** The edition screen, the licence refresh and the direct update, from Settings. */
@RunWith(RobolectricTestRunner::class)
class EditionUpdateTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun serveUpdate() = StartProgram.serve(
            "updates.example/downloads/android/web-latest.json" to """{"versionCode":900,"versionName":"9.0",
                "size":1000,"url":"https://updates.example/downloads/android/App-Web-9.0.apk",
                "sha256":"${"ab".repeat(32)}","packageName":"com.valvitix.direct"}""".toByteArray(),
        )

        @JvmStatic
        @AfterClass
        fun serveNothing() = StartProgram.serve()
    }

    private fun settings(): Activity {
        val home = StartProgram.launch()
        ShadowDialog.getLatestDialog()?.dismiss()
        StartProgram.settle()
        return StartProgram.open(home, home.getString(R.string.home_settings))
    }

    @Test
    fun editionShowsTheFreePlanAndItsLimit() {
        val settings = settings()
        val edition = StartProgram.open(settings, settings.getString(R.string.edition_title))
        val screen = StartProgram.describe(edition)
        assertTrue(screen, screen.contains(edition.getString(R.string.edition_free)))
        assertTrue(screen, screen.contains(edition.getString(R.string.edition_free_detail, 2)))
    }

    @Test
    fun licenceRefreshIsRefusedAndTheAppStaysFree() {
        val settings = settings()
        val edition = StartProgram.open(settings, settings.getString(R.string.edition_title))
        StartProgram.settle()
        assertTrue("management.example /license.php" in StartProgram.requests())
        assertFalse((edition.application as GrnApplication).dataStore.current().isPremium)
        assertFalse(StartProgram.describe(edition).contains(edition.getString(R.string.edition_premium)))
    }

    @Test
    fun updateCheckFetchesTheManifestAndStopsAtTheBlankHashCheck() {
        val settings = settings()
        val manifest = "updates.example /downloads/android/web-latest.json"
        val before = StartProgram.requests().count { it == manifest }
        val update = StartProgram.open(settings, settings.getString(R.string.direct_update_title))
        StartProgram.settle()
        assertEquals(before + 1, StartProgram.requests().count { it == manifest })
        assertTrue(StartProgram.describe(update).contains(update.getString(R.string.direct_update_failed)))
    }
}
