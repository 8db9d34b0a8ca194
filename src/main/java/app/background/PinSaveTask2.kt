/*
 * Saves a PIN on the IO dispatcher, then updates the dialog that asked for it. On success the
 * dialog is dismissed and a toast shown; on failure the verify button is enabled again and the
 * input shows an error. Nothing is shown if the dialog has closed or the activity is gone.
 */
package app.background

import android.app.AlertDialog
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import app.base.LifecycleHost
import app.listpin.PinStore
import app.util.CommonUtils
import com.valvitix.direct.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PinSaveTask2(
    private val alertDialog: AlertDialog,
    private val activity: LifecycleHost,
    private val verifyButton: Button,
    private val pinInput: EditText,
    private val pin: PinStore,
    private val show: String?,
    private val popup: String?,
    val force: Boolean,
) {

    suspend fun invoke() {

        // The work uses a blocking commit, so it runs on Dispatchers.IO and execution resumes on
        // the caller's context for the UI steps below.
        val bool = withContext(Dispatchers.IO) {
            PinPreferenceTask(
                value = pin,
                pin = show,
                text = popup,
                done = force
            ).work()
        }

        // The dialog may be closed while the write runs, and then the result is dropped without
        // touching any views.
        if (!alertDialog.isShowing) return

        if (!CommonUtils.isActivityAlive(activity)) return

        if (bool) {
            alertDialog.dismiss()

            Toast.makeText(activity, R.string.list_pin_saved, Toast.LENGTH_SHORT).show()
        } else {
            // On failure the button is enabled again so another attempt can be made, with the
            // error shown on the input field.
            verifyButton.isEnabled = true
            val string = activity.getString(R.string.list_pin_save_failed)
            pinInput.error = string
        }
    }
}
