package dev.valvitix.prototype

import android.app.Activity
import android.content.Intent
import app.home.SourceConfig
import com.valvitix.direct.R
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.ProviderServer
import start.StartProgram
import java.io.File
import java.nio.file.Files

/** The connection check and its buttons, from the catalogue of a list whose provider is the stand-in. */
@RunWith(RobolectricTestRunner::class)
class DiagnosticTest {
    private val dir = Files.createTempDirectory("provider").toFile()

    /** Saves an M3U list from [server], opens it from Home and opens its connection check. */
    private fun diagnostic(server: ProviderServer): Activity {
        File(dir, "list.m3u").writeText("#EXTM3U\n#EXTINF:-1 group-title=\"News\",One\nhttp://127.0.0.1:9/1\n")
        val start = StartProgram.launch()
        ShadowDialog.getLatestDialog()?.dismiss()
        val app = start.application as GrnApplication
        runBlocking { app.repository.importSource(SourceConfig("m3u", server.url() + "/list.m3u"), null, null, null, false, "t", null) }
        val home = org.robolectric.Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        StartProgram.settle()
        val main = StartProgram.open(home, home.getString(R.string.home_my_list))
        StartProgram.button(main.window.decorView, main.getString(R.string.list_landing_tv)).performClick()
        StartProgram.settle()
        val diagnostic = StartProgram.open(main, main.getString(R.string.diagnostic_title))
        StartProgram.settle(120)
        return diagnostic
    }

    private fun shows(activity: Activity, text: Int) = StartProgram.describe(activity).contains(activity.getString(text))

    @Test
    fun reachableAndUnreachableSourcesReportTheirResult() {
        val server = ProviderServer(dir)
        val diagnostic = diagnostic(server)
        assertTrue(shows(diagnostic, R.string.diagnostic_ready))
        server.close()
        StartProgram.button(diagnostic.window.decorView, diagnostic.getString(R.string.diagnostic_retry)).performClick()
        StartProgram.settle(120)
        assertTrue(StartProgram.describe(diagnostic), shows(diagnostic, R.string.diagnostic_connection))
    }

    @Test
    fun reportIsSharedAndCancelResets() {
        ProviderServer(dir).use { server ->
            val diagnostic = diagnostic(server)
            StartProgram.button(diagnostic.window.decorView, diagnostic.getString(R.string.diagnostic_export)).performClick()
            StartProgram.settle()
            val shared = shadowOf(diagnostic).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, shared.action)
            val report = shared.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
            assertTrue(report, report.contains("200"))
            // Cancel resets the check and tells the catalogue so (result 101).
            StartProgram.button(diagnostic.window.decorView, diagnostic.getString(R.string.cancel)).performClick()
            StartProgram.settle()
            assertEquals(101, shadowOf(diagnostic).resultCode)
        }
    }
}
