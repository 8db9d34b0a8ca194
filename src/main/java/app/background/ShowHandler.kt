/*
 * Wires the positive button once a dialog is shown, since AlertDialog.getButton gives a button
 * only after the dialog is created. Kind 0, from the first constructor, adds a DialogKeyListener
 * to the EditText and sends button clicks to a PinDialogListener. That listener gets a fresh click
 * state, the lifecycle host, a flag holder and a ParentalLock. Kind 1, from the second
 * constructor, sends clicks to an ActionClickListener with a MainActivity and two strings.
 */
package app.background

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.EditText
import app.base.LifecycleHost
import app.listeners.ActionClickListener
import dev.valvitix.prototype.MainActivity
import java.io.Serializable
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

/**
 * Wires the positive button of a freshly shown dialog; [kind] selects the dialog flow.
 */
class ShowHandler : DialogInterface.OnShowListener {
    @JvmField val kind: Int
    @JvmField val dialog: AlertDialog
    @JvmField val editText: EditText
    @JvmField val host: LifecycleHost
    @JvmField val extra: Serializable
    @JvmField val callback: () -> Unit
    @JvmField val payload: Any

    constructor(
        dialog: AlertDialog,
        editText: EditText,
        host: LifecycleHost,
        callbackRef: Ref.ObjectRef<*>,
        callback: () -> Unit,
        lock: ParentalLock,
    ) {
        kind = 0
        this.dialog = dialog
        this.editText = editText
        this.host = host
        // The flag holder sits in extra, which onShow casts back for kind 0.
        this.extra = callbackRef
        this.callback = callback
        this.payload = lock
    }

    override fun onShow(dialogInterface: DialogInterface) {
        when (kind) {
            0 -> {
                val callbackRef = extra as Ref.ObjectRef<AtomicBoolean?>
                val lock = payload as ParentalLock
                // A new BooleanRef is made on each show, so click state never carries over between
                // showings.
                val clickState = Ref.BooleanRef()
                val button = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                editText.setOnKeyListener(DialogKeyListener(dialog, 1))
                button.setOnClickListener(
                    PinDialogListener(clickState, editText, host, callbackRef, button, dialog, { callback(); true }, lock)
                )
            }

            else -> {
                val activity = host as MainActivity
                // The two strings come from extra and payload, where the second constructor stored
                // them.
                val first = extra as String
                val second = payload as String
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
                    ActionClickListener(callback, editText, activity, dialog, first, second, 3)
                )
            }
        }
    }

    constructor(
        dialog: AlertDialog,
        callback: () -> Unit,
        editText: EditText,
        activity: MainActivity,
        first: String,
        second: String,
    ) {
        // This constructor sets kind 1, so onShow takes the ActionClickListener branch.
        kind = 1
        this.dialog = dialog
        this.callback = callback
        this.editText = editText
        this.host = activity
        this.extra = first
        this.payload = second
    }
}
