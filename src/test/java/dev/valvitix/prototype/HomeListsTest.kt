package dev.valvitix.prototype

import android.app.Activity
import android.app.AlertDialog
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import app.home.SourceConfig
import com.valvitix.direct.R
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import start.StartProgram
import java.io.File

/** Home with saved lists: two lists, the one on a card with its own PIN. */
@RunWith(RobolectricTestRunner::class)
class HomeListsTest {
    /** Saves a list of one channel through the app's import, as the file tab would. */
    private fun importList(activity: Activity, file: String) {
        val list = File(activity.filesDir, file).apply { writeText("#EXTM3U\n#EXTINF:-1 group-title=\"News\",$file\nhttp://127.0.0.1:9/$file\n") }
        val app = activity.application as GrnApplication
        runBlocking { app.repository.importSource(SourceConfig("file", Uri.fromFile(list).toString()), null, null, null, false, file, null) }
    }

    private fun home(): ActivityController<HomeActivity> =
        Robolectric.buildActivity(HomeActivity::class.java).setup().also { StartProgram.settle() }

    private fun enter(vararg pins: String) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        fun fields(view: View): List<View> = when (view) {
            is EditText, is CheckBox -> listOf(view)
            is ViewGroup -> (0 until view.childCount).flatMap { fields(view.getChildAt(it)) }
            else -> emptyList()
        }
        // The set-up dialog's check box asks for the PIN when the list is opened too.
        fields(dialog.window!!.decorView).forEachIndexed { i, field ->
            if (field is CheckBox) field.isChecked = true else (field as EditText).setText(pins[i])
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        StartProgram.settle(120)
    }

    /** Two saved lists: the second is selected, the first shows on a card and gets the PIN 4321. */
    private fun twoLists(): Pair<HomeActivity, String> {
        val start = StartProgram.launch()
        importList(start, "a.m3u")
        importList(start, "b.m3u")
        val home = home().get()
        val card = home.manageButtonsByKey.keys.single()
        home.manageButtonsByKey.getValue(card).performClick()
        StartProgram.settle()
        val asked = shadowOf(home).nextStartedActivityForResult
        val edit = Robolectric.buildActivity(AddListActivity::class.java, asked.intent).setup().get()
        StartProgram.settle()
        StartProgram.button(edit.window.decorView, edit.getString(R.string.list_pin_button)).performClick()
        StartProgram.settle()
        enter("4321", "4321")
        // Back from the editor, as a user would be.
        edit.finish()
        shadowOf(home).receiveResult(asked.intent, Activity.RESULT_CANCELED, null)
        StartProgram.settle()
        shadowOf(home).clearNextStartedActivities()
        return home to card
    }

    @Test
    fun savedListsShowOnEachResume() {
        val start = StartProgram.launch()
        importList(start, "a.m3u")
        val home = home()
        assertTrue(home.get().openButtonsByKey.isEmpty())
        home.pause().stop()
        importList(start, "b.m3u")
        home.start().resume()
        StartProgram.settle()
        assertEquals(1, home.get().openButtonsByKey.size)
        assertTrue(home.get().selectedList != null)
    }

    @Test
    fun anotherListOpensAfterItsPin() {
        val (home, card) = twoLists()
        home.openButtonsByKey.getValue(card).performClick()
        StartProgram.settle()
        enter("1111")
        assertNull(shadowOf(home).nextStartedActivity)
        home.openButtonsByKey.getValue(card).performClick()
        StartProgram.settle()
        enter("4321")
        assertEquals(MainActivity::class.java.name, shadowOf(home).nextStartedActivity.component?.className)
        assertEquals(card, home.selectedList?.sourceId)
    }

    @Test
    fun manageEditsTheSelectedList() {
        val (home, card) = twoLists()
        val selected = home.selectedList!!.sourceId
        StartProgram.button(home.window.decorView, home.getString(R.string.home_manage_current_list)).performClick()
        StartProgram.settle()
        val edit = shadowOf(home).nextStartedActivity
        assertEquals(AddListActivity::class.java.name, edit.component?.className)
        assertEquals(selected, edit.getStringExtra("edit_source_id"))
        assertTrue(selected != card)
    }
}
