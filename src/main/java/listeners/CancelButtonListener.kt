package listeners

import android.content.DialogInterface

/**
 * Negative button of a PIN prompt: the dialog closes and [callback] runs. [kind] names the dialog
 * (0 list PIN prompt).
 */
class CancelButtonListener(
    private val kind: Int,
    private val callback: () -> Any?,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        callback.invoke()
    }
}
