package app.listeners

import android.app.AlertDialog
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.valvitix.direct.R
import dev.valvitix.prototype.ParentalActivity
import java.util.concurrent.atomic.AtomicBoolean
import java.util.regex.Pattern
import kotlinx.coroutines.launch

/**
 * Every kind handles PIN confirmation, with the slots holding the activity, PIN field,
 * confirmation field, dialog and flag, in that order.
 */
class PinClickListener(val first: Any?, val second: Any?, val third: Any?, val fourth: KeyEvent.Callback?, val fifth: Any?, val kind: Int) : View.OnClickListener {

    override fun onClick(view: View) {
        when (kind) {
            else -> {
                // Click handler for the PIN confirmation button. Validates the entered
                // PIN (4-8 digits, equal in both fields) and saves it in a coroutine;
                // otherwise shows an error on the first field.
                val activity = first as ParentalActivity
                val pinInput = second as EditText
                val confirmInput = third as EditText
                val dialog = fourth as AlertDialog
                val completed = fifth as AtomicBoolean
                // A false result drops the click and leaves the dialog unchanged.
                if (!activity.tryDeferPrompt()) return
                // Ignore the click while a previous save is still running.
                val previousJob = activity.pendingJob
                if (previousJob != null && previousJob.isActive) return
                val pin = pinInput.text.toString()
                // matches() needs the whole string to be 4 to 8 ASCII digits: "1234" and
                // "12345678" pass, while "123" and "12a4" fail. Both fields must also be equal,
                // and any exception counts as invalid.
                val valid = runCatching { Pattern.compile("[0-9]{4,8}").matcher(pin).matches() }.getOrDefault(false) && runCatching { pin == confirmInput.text.toString() }.getOrDefault(false)
                if (!valid) {
                    // The fields keep their text so the user can correct it.
                    pinInput.error = activity.getString(R.string.pin_invalid)
                    return
                }
                // Disable the inputs and the positive button while the PIN is being saved.
                pinInput.text.clear()
                confirmInput.text.clear()
                pinInput.isEnabled = false
                confirmInput.isEnabled = false
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
                activity.pendingJob = activity.lifecycleScope.launch {
                    var saveError: Exception? = null
                    try {
                        activity.setPin(pin)
                        // The flag is reset only after setPin returns without throwing.
                        completed.set(false)
                        activity.buildMenu()
                        dialog.dismiss()
                        Toast.makeText(activity, R.string.parental_pin_saved, Toast.LENGTH_SHORT).show()
                    } catch (caught: Exception) {
                        saveError = caught
                    }
                    // On failure the dialog stays open and the inputs are re-enabled, but the
                    // cleared fields stay empty.
                    if (saveError != null) {
                        Toast.makeText(activity, R.string.parental_save_failed, Toast.LENGTH_SHORT).show()
                        pinInput.isEnabled = true
                        confirmInput.isEnabled = true
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
                    }
                }
            }
        }
    }
}
