package app.ui

import android.text.method.PasswordTransformationMethod
import android.widget.CompoundButton
import dev.valvitix.prototype.AddListActivity
import yads.ud5

/**
 * Switches the add-list address and password inputs between plain and password
 * transformations; other kinds forward to the wrapped callback.
 */
class PasswordToggleListener(
    val kind: Int,
    val target: Any,
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
        // A null transformation method shows the raw characters, so checking the toggle reveals
        // the text and unchecking masks it again.
        val transformation = if (isChecked) null else PasswordTransformationMethod.getInstance()
        when (kind) {
            // Kinds 0 and 1 require target to be an AddListActivity; any other type throws
            // ClassCastException here.
            0 -> (target as AddListActivity).address.transformationMethod = transformation
            1 -> (target as AddListActivity).password.transformationMethod = transformation
            else -> ud5.a(target as Function1<*, *>, button, isChecked)
        }
    }
}
