package dev.valvitix.prototype

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import app.background.ParentalLock
import app.home.SourceConfig
import com.valvitix.direct.R
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import start.StartProgram

/**
 * Parental control, reached from Home through Settings' parental tile, and a list's PIN
 * and style, reached from Home's "Manage list".
 */
@RunWith(RobolectricTestRunner::class)
class ParentalTest {
    /**
     * Each test is a fresh start of the app, but the view model factory is kept from the first test
     * of the run with that test's application; it is cleared so that screens get this one's.
     */
    @After
    fun relock() {
        ParentalLock.unlocked = false
    }

    private fun home(): Activity = StartProgram.launch().also {
        ShadowDialog.getLatestDialog()?.dismiss()
        StartProgram.settle()
    }

    /** Presses [label] on [from] and starts the activity that it asks for. */
    private fun <T : Activity> follow(from: Activity, label: Int, type: Class<T>): T {
        press(from, label)
        return Robolectric.buildActivity(type, shadowOf(from).nextStartedActivity).setup().get().also { StartProgram.settle() }
    }

    private fun openParental(): ParentalActivity =
        follow(follow(home(), R.string.home_settings, SettingsActivity::class.java), R.string.parental_title, ParentalActivity::class.java)

    private fun press(activity: Activity, label: Int) {
        StartProgram.button(activity.window.decorView, activity.getString(label)).performClick()
        StartProgram.settle()
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun fields(view: View): List<View> = when (view) {
        is EditText, is CheckBox -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { fields(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Types [pins] into the dialog's fields in turn, ticks its check box, presses its positive button
     * and waits for the answer.
     */
    private fun enter(vararg pins: String) {
        val dialog = dialog()
        fields(dialog.window!!.decorView).forEachIndexed { i, field ->
            if (field is CheckBox) field.isChecked = true else (field as EditText).setText(pins[i])
        }
        val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        button.performClick()
        // The PIN's slow hash runs off the main thread with the button disabled.
        StartProgram.settleUntil(400) { !dialog.isShowing || button.isEnabled }
        StartProgram.settle()
    }

    /** Saves a list with a News and an adult Night channel through the app's import. */
    private fun importList(context: Context) {
        val file = File(context.filesDir, "list.m3u")
        file.writeText("#EXTM3U\n#EXTINF:-1 group-title=\"News\",News One\nhttp://127.0.0.1:9/1\n" +
            "#EXTINF:-1 group-title=\"Night\" is-adult=\"1\",Night One\nhttp://127.0.0.1:9/2\n")
        val app = context.applicationContext as GrnApplication
        runBlocking { app.repository.importSource(SourceConfig("file", Uri.fromFile(file).toString()), null, null, null, false, "t", null) }
    }

    private fun setParentalPin(): ParentalActivity = openParental().also {
        press(it, R.string.set_pin)
        enter("1234", "1234")
    }

    @Test
    fun setUnlockAndRemoveTheParentalPin() {
        val parental = setParentalPin()
        assertTrue(parental.getSharedPreferences("parental", Context.MODE_PRIVATE).contains("hash"))
        press(parental, R.string.lock_now)
        assertTrue(ParentalLock(parental).isLocked)
        // Opened again, the screen asks for the PIN before it shows its menu.
        val again = openParental()
        assertTrue(StartProgram.buttons(again.window.decorView).isEmpty())
        enter("1234")
        assertFalse(ParentalLock(again).isLocked)
        press(again, R.string.remove_pin)
        assertFalse(ParentalLock(again).hasPin)
        assertEquals(listOf(R.string.set_pin, R.string.back_channels).map(again::getString),
            StartProgram.buttons(again.window.decorView).map { it.text.toString() })
    }

    @Test
    fun fiveWrongPinsBlockTheRightOneForAMinute() {
        press(setParentalPin(), R.string.lock_now)
        val parental = openParental()
        val prefs = parental.getSharedPreferences("parental", Context.MODE_PRIVATE)
        repeat(5) { enter("9999") }
        assertEquals(5, prefs.getInt("attempts", 0))
        assertTrue(prefs.getLong("blocked", 0) > System.currentTimeMillis() + 55_000)
        enter("1234")
        assertTrue(ParentalLock(parental).isLocked)
    }

    @Test
    fun aProtectedCategoryIsHiddenWhileLocked() {
        val parental = setParentalPin()
        importList(parental)
        press(parental, R.string.protect_categories)
        assertEquals(listOf("Night"), (0 until dialog().listView.adapter.count).map { dialog().listView.adapter.getItem(it).toString() })
        dialog().dismiss()
        val repository = (parental.application as GrnApplication).repository
        assertEquals(listOf("News", "Night"), repository.fetchChannel(0, null)!!.categories)
        press(parental, R.string.lock_now)
        val locked = repository.fetchChannel(0, null)!!
        assertEquals(listOf("News"), locked.categories)
        assertEquals(listOf("News One"), locked.page.rows.map { it.name })
    }

    /** Home, with the imported list, and its "Manage list" screen. */
    private fun manageList(): Pair<Activity, AddListActivity> {
        importList(StartProgram.launch())
        val home = home()
        return home to follow(home, R.string.home_manage_current_list, AddListActivity::class.java)
    }

    @Test
    fun setAskForAndRemoveAListPin() {
        val (home, edit) = manageList()
        val store = (edit.application as GrnApplication).pinStore
        val listId = edit.intent.getStringExtra("edit_source_id")!!
        press(edit, R.string.list_pin_button)
        enter("4321", "4321")
        assertTrue(store.isPinEnabled(listId))
        // Home opens the list only once its PIN is given.
        press(home, R.string.home_my_list)
        enter("1111")
        assertNull(shadowOf(home).nextStartedActivity)
        enter("4321")
        assertEquals(MainActivity::class.java.name, shadowOf(home).nextStartedActivity.component?.className)
        // Edited again, the list shows its connection once its PIN is given.
        val again = Robolectric.buildActivity(AddListActivity::class.java, edit.intent).setup().get()
        // Unlock waits for the stored list to load.
        StartProgram.settleUntil(400) { again.viewModel.source != null }
        assertFalse(again.address.isShown)
        press(again, R.string.list_connection_unlock)
        enter("4321")
        assertTrue(again.address.isShown)
        assertTrue(again.address.text.endsWith("list.m3u"))
        // Managing the PIN asks for it first; then the third item removes it once confirmed.
        press(again, R.string.list_pin_button)
        enter("4321")
        shadowOf(dialog()).clickOnItem(2)
        StartProgram.settle()
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        StartProgram.settle()
        assertFalse(store.hasPin(listId))
    }

    @Test
    fun theFreeEditionIsOfferedTheEditionForAListStyle() {
        val edit = manageList().second
        press(edit, R.string.list_style_button)
        assertEquals(edit.getString(R.string.list_style_premium_required), shadowOf(dialog()).message)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        StartProgram.settle()
        assertEquals(EditionActivity::class.java.name, shadowOf(edit).nextStartedActivity.component?.className)
    }
}
