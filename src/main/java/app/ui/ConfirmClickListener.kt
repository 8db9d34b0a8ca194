package app.ui

import android.content.DialogInterface
import android.widget.Toast
import com.valvitix.direct.R
import kotlin.jvm.internal.Ref

/**
 * The list style dialog's Apply button (ChoiceClickListener label 1): saves the icon chosen before
 * with the colour picked in this dialog (none when nothing is picked) under the list's key.
 * Only mode 2 is used.
 */
class ConfirmClickListener(
    private val activity: ThemedBaseActivity,
    private val listKey: String,
    private val icon: Any,
    private val selected: Ref.ObjectRef<AccentOption?>,
    private val mode: Int,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        AppHelpers.saveListStyle(activity, listKey, IconStyle(icon as IconGlyph, selected.element))
        Toast.makeText(activity, R.string.list_style_saved, Toast.LENGTH_SHORT).show()
    }
}
