/*
 * Handles button taps for four dialogs, with the mode fixed by which constructor ran: PIN unlock,
 * PIN setup with confirmation, parental unlock and xtream source import. Each constructor fills
 * only the fields its mode reads, so onClick's non-null assertions hold only for fields set by the
 * matching constructor. PIN checks and saves run in the host's lifecycleScope through the task
 * classes, with the controls disabled before each launch.
 */
package app.background

import android.app.AlertDialog
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.home.SourceConfig
import app.base.LifecycleHost
import app.listpin.PinStore
import app.listpin.isPinFormat
import app.ui.ImportSelection
import com.valvitix.direct.R
import dev.valvitix.prototype.MainActivity
import java.util.concurrent.atomic.AtomicBoolean
import java.util.regex.Pattern
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

class PinDialogListener : View.OnClickListener {
    private enum class Mode { Unlock, Setup, Verify, Import }

    private val mode: Mode
    private val input: EditText
    private val dialog: AlertDialog
    private var activity: LifecycleHost? = null
    private var button: Button? = null
    private var confirm: EditText? = null
    private var save: CheckBox? = null
    private var lock: PinStore? = null
    private var listName: String? = null
    private var check: (() -> Boolean)? = null
    private var error: TextView? = null
    private var busy: Ref.BooleanRef? = null
    private var cancel: Ref.ObjectRef<AtomicBoolean?>? = null
    private var target: ParentalLock? = null
    private var username: EditText? = null
    private var password: EditText? = null
    private var mainActivity: MainActivity? = null
    private var source: SourceConfig? = null
    private var entry: ImportSelection? = null

    constructor(pin: EditText, confirm: EditText, activity: LifecycleHost, button: Button, save: CheckBox, dialog: AlertDialog, lock: PinStore, listName: String) {
        mode = Mode.Setup
        this.input = pin
        this.confirm = confirm
        this.activity = activity
        this.button = button
        this.save = save
        this.dialog = dialog
        this.lock = lock
        this.listName = listName
    }

    constructor(pin: EditText, activity: LifecycleHost, button: Button, dialog: AlertDialog, check: (() -> Boolean), error: TextView, lock: PinStore, listName: String) {
        mode = Mode.Unlock
        this.input = pin
        this.activity = activity
        this.button = button
        this.dialog = dialog
        this.check = check
        this.error = error
        this.lock = lock
        this.listName = listName
    }

    /**
     * In import mode input holds the server address field, not a PIN.
     */
    constructor(check: (() -> Boolean), server: EditText, username: EditText, password: EditText, activity: MainActivity, source: SourceConfig?, entry: ImportSelection?, dialog: AlertDialog) {
        mode = Mode.Import
        this.check = check
        this.input = server
        this.username = username
        this.password = password
        this.mainActivity = activity
        this.source = source
        this.entry = entry
        this.dialog = dialog
    }

    /**
     * busy and cancel are Ref holders shared with the caller, so the flag and token set in onClick
     * are visible outside this listener.
     */
    constructor(busy: Ref.BooleanRef, pin: EditText, activity: LifecycleHost, cancel: Ref.ObjectRef<AtomicBoolean?>, button: Button, dialog: AlertDialog, check: (() -> Boolean), target: ParentalLock) {
        mode = Mode.Verify
        this.busy = busy
        this.input = pin
        this.activity = activity
        this.cancel = cancel
        this.button = button
        this.dialog = dialog
        this.check = check
        this.target = target
    }

    override fun onClick(v: View) {
        when (mode) {
            Mode.Unlock -> {
                val act = activity!!
                val b = button!!
                val entered = input.text.toString()
                // The field is cleared before the format check, so a rejected entry does not stay
                // on screen either.
                input.text.clear()
                if (!entered.isPinFormat()) {
                    input.error = act.getString(R.string.pin_failed)
                } else {
                    // Button and field are disabled before the launch, so this dialog cannot start
                    // a second check while PinVerifyTask runs.
                    b.isEnabled = false
                    input.isEnabled = false
                    act.lifecycleScope.launch { PinVerifyTask(dialog, act, { check!!() }, error!!, b, input, lock!!, listName!!, entered).accept() }
                }
            }
            Mode.Setup -> {
                val act = activity!!
                val b = button!!
                val repeat = confirm!!
                val flag = save!!
                val input2 = input.text.toString()
                val repeat2 = repeat.text.toString()
                input.text.clear()
                repeat.text.clear()
                // Both entries must pass isPinFormat and be equal; on failure the error goes on
                // the confirm field and focus returns to the first field.
                if (input2.isPinFormat() && input2 == repeat2) {
                    b.isEnabled = false
                    // The checkbox is read now, so the task gets its state at the moment of the
                    // tap.
                    val enable = flag.isChecked
                    act.lifecycleScope.launch { PinSaveTask2(dialog, act, b, repeat, lock!!, listName!!, input2, enable).invoke() }
                } else {
                    repeat.error = act.getString(R.string.pin_invalid)
                    input.requestFocus()
                }
            }
            Mode.Verify -> {
                val running = busy!!
                val act = activity!!
                val token = cancel!!
                val b = button!!
                // A tap while busy is ignored entirely and leaves the field untouched.
                if (!running.element) {
                    val code = input.text.toString()
                    input.text.clear()
                    // Four to eight digits: 1234 passes, while 123 and 12a4 fail.
                    val pat = Pattern.compile("[0-9]{4,8}")
                    if (!pat.matcher(code).matches()) {
                        input.error = act.getString(R.string.pin_failed)
                    } else {
                        // A new flag is made for each attempt and put in the cancel holder before
                        // the launch, so the holder refers to the attempt just started.
                        val active = AtomicBoolean(true)
                        token.element = active
                        running.element = true
                        b.isEnabled = false
                        input.isEnabled = false
                        act.lifecycleScope.launch(block = ParentalUnlockTask(active, dialog, act, check!!, input, token, running, b, target!!, code))
                    }
                }
            }
            Mode.Import -> {
                val act = mainActivity!!
                val user = username!!
                val pass = password!!
                // When check returns false the tap does nothing and all fields keep their text.
                if (check!!.invoke()) {
                    // Only the server is trimmed; username and password are used as typed.
                    val cfg = SourceConfig("xtream", input.text.toString().trim(), user.text.toString(), pass.text.toString())
                    // A validate failure only marks the server field, leaving the fields filled
                    // and the dialog open.
                    runCatching { cfg.validate() }
                        .onFailure { input.error = act.getString(R.string.xtream_invalid) }
                        .onSuccess {
                            // Without a current source a fresh load starts, with entry defaulting
                            // to ImportSelection(null, null); an existing source is replaced, and
                            // entry is passed as is, possibly null.
                            if (source == null) act.viewModel.startLoad(cfg, entry ?: ImportSelection(null, null)) else act.replaceSource(cfg, entry)
                            pass.text.clear()
                            user.text.clear()
                            dialog.dismiss()
                        }
                }
            }
        }
    }
}
