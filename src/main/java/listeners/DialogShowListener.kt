package listeners

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import app.background.PinDialogListener
import app.base.LifecycleHost
import app.listpin.PinStore

/**
 * Wires the positive button of a list PIN dialog once it is shown: the prompt's button unlocks the
 * list, the setup dialog's button saves a new PIN. A listener set on the button replaces the
 * automatic dismiss, so the dialog stays open while the PIN is checked or saved.
 */
class DialogShowListener : DialogInterface.OnShowListener {
    private val dialog: AlertDialog
    private val pin: EditText
    private val activity: LifecycleHost
    private val store: PinStore
    private val listId: String
    // Set by the prompt constructor only.
    private var onUnlocked: (() -> Any?)? = null
    private var error: TextView? = null
    // Set by the setup constructor only.
    private var repeat: EditText? = null
    private var askOnOpen: CheckBox? = null

    constructor(dialog: AlertDialog, pin: EditText, activity: LifecycleHost, onUnlocked: () -> Any?, error: TextView, store: PinStore, listId: String) {
        this.dialog = dialog
        this.pin = pin
        this.activity = activity
        this.onUnlocked = onUnlocked
        this.error = error
        this.store = store
        this.listId = listId
    }

    constructor(dialog: AlertDialog, pin: EditText, repeat: EditText, activity: LifecycleHost, askOnOpen: CheckBox, store: PinStore, listId: String) {
        this.dialog = dialog
        this.pin = pin
        this.repeat = repeat
        this.activity = activity
        this.askOnOpen = askOnOpen
        this.store = store
        this.listId = listId
    }

    override fun onShow(dialogInterface: DialogInterface) {
        val button = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        val repeatField = repeat
        val unlocked = onUnlocked
        button.setOnClickListener(
            if (repeatField == null) {
                PinDialogListener(pin, activity, button, dialog, { unlocked!!.invoke(); true }, error!!, store, listId)
            } else {
                PinDialogListener(pin, repeatField, activity, button, askOnOpen!!, dialog, store, listId)
            }
        )
    }
}
