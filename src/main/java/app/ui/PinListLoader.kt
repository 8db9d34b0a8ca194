/*
 * Loads the pin list on the IO dispatcher. If the activity is still alive, it shows the first-pin
 * dialog from that list. Otherwise it resets pinListBusy and stops.
 */
package app.ui

import android.widget.Toast
import app.listpin.PinBackupTask
import app.util.CommonUtils
import com.valvitix.direct.R
import dev.valvitix.prototype.BackupActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PinListLoader(private val activity: BackupActivity, private val flag: Boolean) {
    suspend fun load() {
        @Suppress("UNCHECKED_CAST")
        val list = withContext(
            Dispatchers.IO,
            androidx.lifecycle.r_2(activity, null, 4) as suspend kotlinx.coroutines.CoroutineScope.() -> Any?,
        ) as List<Triple<Any?, Any?, Any?>>?
        if (activity.isFinishing || activity.isDestroyed) {
            activity.pinListBusy = false
            return
        }
        // A null list ends the load with a toast, after the busy flag is reset.
        if (list == null) {
            activity.pinListBusy = false
            Toast.makeText(activity, R.string.list_pin_unavailable, Toast.LENGTH_SHORT).show()
            return
        }
        // The dialog receives only the first two parts of each triple. PinBackupTask receives the
        // full list together with flag.
        CommonUtils.showFirstPinDialog(
            activity,
            list.map { Pair(it.first, it.second) },
            BackupCommand(activity, 7),
            PinBackupTask(activity, flag, list),
        )
    }
}
