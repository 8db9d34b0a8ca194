package listeners

import android.content.DialogInterface

/** Back or a touch outside a PIN prompt acts as its Cancel button: [callback] runs. */
class CancelDismissListener(private val callback: () -> Any?) : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface?) {
        callback.invoke()
    }
}
