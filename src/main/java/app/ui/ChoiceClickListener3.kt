/*
 * Dialog click listener that writes the option at the clicked row into a shared ref, which the
 * dialog's creator reads once the dialog closes.
 */
package app.ui

import android.content.DialogInterface
import kotlin.jvm.internal.Ref

class ChoiceClickListener3<T>(
    private val selectionRef: Ref.ObjectRef<T>,
    private val options: List<T>,
    private val mode: Int
) :
    DialogInterface.OnClickListener {
    /**
     * Modes 0, 1 and any other value index options directly, so an out-of-range which throws; only
     * mode 2 turns a miss into null.
     */
    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (mode) {
            0 -> selectionRef.element = options[which]
            1 -> selectionRef.element = options[which]
            // Rows are offset by one; the first row selects nothing
            2 -> selectionRef.element = options.getOrNull(which - 1)
            else -> selectionRef.element = options[which]
        }
    }
}
