/*
 * Checks a list PIN on the IO dispatcher and turns the outcome into dialog updates. A result that
 * arrives after the dialog has closed or the activity has died is ignored.
 */
package app.background

import android.app.AlertDialog
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import app.base.LifecycleHost
import app.listpin.AcceptedOutcome
import app.listpin.ErrorOutcome
import app.listpin.PendingOutcome
import app.listpin.PinStore
import app.listpin.RejectedOutcome
import app.util.CommonUtils
import com.valvitix.direct.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PinVerifyTask(
    private val alertDialog: AlertDialog,
    private val activity: LifecycleHost,
    private val result: () -> Unit,
    private val pin: TextView,
    private val verifyButton: Button,
    private val pinInput: EditText,
    private val parentalLock: PinStore,
    private val category: String,
    private val save: String,
) {

    suspend fun accept() {

        val bool = withContext(Dispatchers.IO) {
            BackgroundTaskCoroutine().checkListPin(
                parentalLock,
                category,
                save
            )
        }

        if (!alertDialog.isShowing) return
        if (!CommonUtils.isActivityAlive(activity)) return

        when (bool) {

            is AcceptedOutcome -> {
                // When the PIN is accepted, the dialog is dismissed and the caller's callback
                // runs. The early return keeps the controls below from being re-enabled.
                alertDialog.dismiss()
                result()
                return
            }

            is PendingOutcome -> {
                pin.text =
                    activity.getString(R.string.list_pin_locked)
            }

            is RejectedOutcome -> {
                pin.text =
                    activity.getString(
                        R.string.list_pin_unavailable
                    )
            }

            is ErrorOutcome -> {
                // The outcome's code is passed as the format argument of the wrong-PIN message.
                pin.text =
                    activity.getString(
                        R.string.list_pin_wrong,
                        bool.code
                    )
            }
        }

        // Every outcome other than acceptance reaches this point. It re-enables the button and
        // input and focuses the input for another try.
        verifyButton.isEnabled = true
        pinInput.isEnabled = true
        pinInput.requestFocus()
    }
}
