/*
 * Runs one list's PIN change through PinCheckTask on the IO dispatcher, then reports the outcome
 * on the host, but only if isActivityAlive still holds once the work is done.
 */
package app.background

import android.widget.Toast
import app.util.CommonUtils.Companion.isActivityAlive
import app.util.CommonUtils.Companion.showPinManageDialog
import app.base.LifecycleHost
import app.listpin.PinStore
import com.valvitix.direct.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Mode 0 removes the list PIN; mode 1 toggles its flag and reopens the PIN dialog. */
class PinSaveTask : suspend (CoroutineScope) -> Unit {
    private val mode: Int
    private val activity: LifecycleHost
    private val listName: String
    private val store: PinStore

    /**
     * listName before store selects mode 1, the flag toggle.
     */
    constructor(activity: LifecycleHost, listName: String, store: PinStore) {
        this.mode = 1
        this.activity = activity
        this.listName = listName
        this.store = store
    }

    /**
     * store before listName selects mode 0, removal.
     */
    constructor(activity: LifecycleHost, store: PinStore, listName: String) {
        this.mode = 0
        this.activity = activity
        this.store = store
        this.listName = listName
    }

    override suspend fun invoke(scope: CoroutineScope) {
        if (mode == 0) {
            // withContext returns PinCheckTask's Boolean and then resumes on the caller's
            // dispatcher for the UI calls.
            val removed = withContext(Dispatchers.IO, PinCheckTask(store, listName, 0))
            if (isActivityAlive(activity)) {
                val msg = if (removed) R.string.list_pin_removed else R.string.list_pin_save_failed
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
            }
        } else {
            val saved = withContext(Dispatchers.IO, PinCheckTask(store, listName, 1))
            if (isActivityAlive(activity)) {
                // A failed toggle shows a toast, but the manage dialog reopens either way.
                if (!saved) {
                    Toast.makeText(activity, R.string.list_pin_save_failed, Toast.LENGTH_SHORT).show()
                }
                showPinManageDialog(activity, listName)
            }
        }
    }
}
