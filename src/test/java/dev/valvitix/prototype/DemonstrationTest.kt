package dev.valvitix.prototype

import android.app.Activity
import android.content.Intent
import com.valvitix.direct.R
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import start.StartProgram

/**
 * Demonstration mode from Home: entering builds the sample lists from the sample
 * provider's stand-in and shows their catalogue; leaving returns to the user's own, empty Home.
 */
@RunWith(RobolectricTestRunner::class)
class DemonstrationTest {
    companion object {
        private const val API = "media.example/demo/player_api"

        @JvmStatic
        @BeforeClass
        fun serveSamples() = StartProgram.serve(
            "$API.php" to """{"user_info":{"auth":1,"status":"Active"}}""".toByteArray(),
            "$API/get_live_categories.json" to """[{"category_id":"1","category_name":"News"}]""".toByteArray(),
            "$API/get_live_streams.json" to """[{"stream_id":"11","name":"Sample News","category_id":"1"}]""".toByteArray(),
            "$API/get_vod_categories.json" to """[{"category_id":"5","category_name":"Films"}]""".toByteArray(),
            "$API/get_vod_streams.json" to """[{"stream_id":"101","name":"Sample Film","category_id":"5","container_extension":"mp4","is_adult":"0","added":"1700000000"}]""".toByteArray(),
            "$API/get_series_categories.json" to """[{"category_id":"7","category_name":"Shows"}]""".toByteArray(),
            "$API/get_series.json" to """[{"series_id":"201","name":"Sample Show","category_id":"7","last_modified":"1700000000"}]""".toByteArray(),
        )

        @JvmStatic
        @AfterClass
        fun serveNothing() = StartProgram.serve()
    }

    /** Starts the activity that [intent] asks for, as the system would. */
    private fun follow(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true).get().also { StartProgram.settle(80) }
    }

    @Test
    fun demonstrationShowsTheSamplesAndLeavingEmptiesHome() {
        val home = StartProgram.launch()
        ShadowDialog.getLatestDialog()?.dismiss()
        StartProgram.settle()
        StartProgram.button(home.window.decorView, home.getString(R.string.demo_enter)).performClick()
        val transition = follow(shadowOf(home).nextStartedActivity)
        val demoHome = follow(shadowOf(transition).nextStartedActivity)
        assertTrue((demoHome.application as GrnApplication).demonstrationMode)
        assertTrue(StartProgram.describe(demoHome).contains("Sample Demo"))
        val catalogue = StartProgram.open(demoHome, demoHome.getString(R.string.home_my_list))
        StartProgram.button(catalogue.window.decorView, catalogue.getString(R.string.list_landing_tv)).performClick()
        StartProgram.settle(80)
        // The catalogue pages the demonstration store's sample channel.
        assertTrue(StartProgram.describe(catalogue), StartProgram.describe(catalogue).contains("1–1 of 1"))
        val samples = (catalogue.application as GrnApplication).repository.fetchChannel(0, null)!!
        assertEquals(listOf("Sample News"), samples.page.rows.map { it.name })
        StartProgram.button(demoHome.window.decorView, demoHome.getString(R.string.demo_exit)).performClick()
        val leave = follow(shadowOf(demoHome).nextStartedActivity)
        val ownHome = follow(shadowOf(leave).nextStartedActivity)
        assertFalse((ownHome.application as GrnApplication).demonstrationMode)
        assertEquals(HomeActivity::class.java, ownHome.javaClass)
        assertTrue(StartProgram.describe(ownHome).contains(ownHome.getString(R.string.home_empty_title)))
    }
}
