package start

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.valvitix.direct.R
import dev.valvitix.prototype.AddListActivity
import dev.valvitix.prototype.GrnApplication
import dev.valvitix.prototype.HomeActivity
import dev.valvitix.prototype.MainActivity
import org.junit.Test
import standin.ServiceHosts
import java.io.File
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The start command (README): Robolectric hosts the app as a device would. The Application named
 * by the manifest is created, the launcher activity is started, each activity that it starts is
 * followed, and the screen that shows is printed with its visible texts and controls.
 * Not a test: surefire runs it only when asked, `-Dtest=StartProgram`.
 */
@RunWith(RobolectricTestRunner::class)
class StartProgram {
    @Test
    fun start() {
        val activity = launch()
        println(describe(activity))
    }

    companion object {
        /** Starts the launcher activity and follows what it starts; returns the activity on screen. */
        fun launch(): Activity {
            ServiceHosts.start()
            // AndroidX keeps the first Application in a static factory, which would hand this
            // start's view models the previous test's Application; a device has only one.
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
            val context = RuntimeEnvironment.getApplication()
            // The device is on a network that reaches the internet, as a device would mostly be.
            val connectivity = context.getSystemService(ConnectivityManager::class.java)
            val capabilities = ShadowNetworkCapabilities.newInstance()
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
            val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
                ?: error("the manifest names no launcher activity")
            var current = start(intent)
            while (true) {
                val next = shadowOf(current).nextStartedActivity ?: break
                if (next.component == null) break
                current = start(next)
            }
            return current
        }

        /**
         * Has the stand-in for the app's named servers (stubs/standin/ServiceHosts.java) answer
         * only [served], each "host/path" to its body. A test class serves in its @BeforeClass, as
         * the servers are there before the app starts, and serves nothing in its @AfterClass.
         */
        fun serve(vararg served: Pair<String, ByteArray>) {
            val folder = ServiceHosts.start()
            folder.listFiles()?.filter { it.isDirectory || it.name == "requests.log" }?.forEach { it.deleteRecursively() }
            for ((where, body) in served) File(folder, where).apply { parentFile.mkdirs() }.writeBytes(body)
        }

        /** The requests that the stand-in has answered since the last [serve], as "host path". */
        fun requests(): List<String> = File(ServiceHosts.start(), "requests.log").takeIf { it.exists() }?.readLines().orEmpty()

        private fun start(intent: Intent): Activity {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            val activity = Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true).get()
            settle()
            return activity
        }

        /** Lets the main looper and the app's background work run for a while. */
        fun settle(rounds: Int = 40) {
            repeat(rounds) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(25)
            }
        }

        /** Home as the first start shows it, with its quick start closed. */
        fun home(): HomeActivity = (launch() as HomeActivity).also {
            ShadowDialog.getLatestDialog()?.dismiss()
            settle()
        }

        /** Settles [rounds] at a time, at most [tries] times, until [done] holds (the app also works on its own threads). */
        fun settleUntil(tries: Int, rounds: Int = 1, done: () -> Boolean) = repeat(tries) { if (!done()) settle(rounds) }

        /** The visible texts and controls of the activity and of a dialog that shows over it. */
        fun describe(activity: Activity): String {
            val out = StringBuilder("== ${activity.javaClass.simpleName}\n")
            walk(activity.window.decorView, out)
            val dialog: Dialog? = ShadowDialog.getLatestDialog()
            if (dialog != null && dialog.isShowing) {
                out.append("== dialog\n")
                dialog.window?.decorView?.let { walk(it, out) }
            }
            return out.toString()
        }

        /** Presses the shown button of [activity] that shows [label]. */
        fun press(activity: Activity, label: Int) =
            buttons(activity.window.decorView).first { it.text.toString() == activity.getString(label) && it.isShown }.performClick()

        /** Runs [block] while this thread holds a transaction on the app's database, so the app's own reads and writes wait. */
        fun <T> holdingDatabase(activity: Activity, block: () -> T): T {
            val db = (activity.application as GrnApplication).repository.writableDatabase
            db.beginTransaction()
            try {
                return block()
            } finally {
                db.endTransaction()
            }
        }

        /** Presses [label] on Home (add or manage) and opens the AddListActivity that it starts. */
        fun openAddList(home: Activity, label: Int): ActivityController<AddListActivity> {
            press(home, label)
            return Robolectric.buildActivity(AddListActivity::class.java, shadowOf(home).nextStartedActivity).setup().also { settle() }
        }

        /** Presses [label] on Home (add or manage), fills the AddListActivity it starts and saves. */
        fun saveThroughScreen(home: Activity, label: Int, fill: AddListActivity.() -> Unit): AddListActivity {
            val add = openAddList(home, label).get()
            add.fill()
            add.save.performClick()
            settle()
            return add
        }

        /** Opens the selected list from Home and presses the catalogue's update. */
        fun openAndUpdate(home: Activity): MainActivity {
            press(home, R.string.home_my_list)
            settle()
            val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
            settle()
            press(main, R.string.update_source)
            // The update runs off the main thread; it has ended once the catalogue stops loading.
            settleUntil(400) { !main.viewModel.uiStateFlow.value.loading }
            settle(80)
            return main
        }

        /** The saved lists' current channels as "kind:category/name". */
        fun channels(activity: Activity): List<String> =
            (activity.application as GrnApplication).repository.readableDatabase
                .rawQuery("SELECT c.kind,c.category,c.name FROM channels c JOIN saved_sources s ON s.current_generation=c.generation ORDER BY c.kind,c.name", null)
                .use { buildList { while (it.moveToNext()) add("${it.getString(0)}:${it.getString(1)}/${it.getString(2)}") } }

        /** Presses the button of [from] that shows [label] and starts the activity that it asks for. */
        fun open(from: Activity, label: String): Activity {
            button(from.window.decorView, label).performClick()
            settle()
            return start(shadowOf(from).nextStartedActivity)
        }

        /** The button under [view] that shows [label], as a user finds it to press it (a shown one first). */
        fun button(view: View, label: String): Button = buttons(view).filter { it.text.toString() == label }
            .let { found -> found.firstOrNull { it.isShown } ?: found.first() }

        fun buttons(view: View): List<Button> = when (view) {
            is Button -> listOf(view)
            is ViewGroup -> (0 until view.childCount).flatMap { buttons(view.getChildAt(it)) }
            else -> emptyList()
        }

        private fun walk(view: View, out: StringBuilder) {
            if (view.visibility != View.VISIBLE) return
            val line = when (view) {
                is CheckBox -> "[${if (view.isChecked) "x" else " "}] ${view.text}"
                is Button -> "[${view.text}]${if (view.isEnabled) "" else " (disabled)"}"
                is EditText -> "<${view.text.ifEmpty { view.hint ?: "" }}>"
                is TextView -> view.text.toString()
                is ImageView -> view.contentDescription?.let { "(image: $it)" }
                else -> null
            }
            if (!line.isNullOrBlank()) out.append(line).append('\n')
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i), out)
        }
    }
}
