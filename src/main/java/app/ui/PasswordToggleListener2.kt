/*
 * Shows an EditText's characters while the linked checkbox is checked and masks them with the
 * shared password transformation when it is unchecked.
 */
package app.ui

import android.text.method.PasswordTransformationMethod
import android.widget.CompoundButton
import android.widget.EditText

class PasswordToggleListener2(
    val target: EditText,
    val mode: Int
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // Mode 0 only toggles masking; any other mode also moves the cursor to the end.
        when (mode) {
            0 -> {
                // A null transformation method displays the raw text.
                target.transformationMethod = if (isChecked) null else PasswordTransformationMethod.getInstance()
            }
            else -> {
                target.transformationMethod = if (isChecked) null else PasswordTransformationMethod.getInstance()
                // Places the cursor after the last character once masking changes.
                target.setSelection(target.text.length)
            }
        }
    }
}
