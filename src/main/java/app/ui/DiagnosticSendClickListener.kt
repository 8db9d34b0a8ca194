/*
 * Reads the address, username and password fields into a candidate SourceConfig that keeps the
 * existing config's kind, and validates it. If validation fails, it marks the address field and
 * stops. Otherwise it opens a confirmation whose message comes from buildSendMessage comparing the
 * old and candidate configs. Its continue button passes the fields, the outer dialog and the
 * candidate to DiagnosticConfirmListener.
 */
package app.ui

import android.app.AlertDialog
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import com.valvitix.direct.R
import dev.valvitix.prototype.DiagnosticActivity
import app.home.SourceConfig

class DiagnosticSendClickListener(
    private val dialog: AlertDialog,
    private val checkBox: CheckBox,
    private val addressField: EditText,
    private val usernameField: EditText?,
    private val passwordField: EditText?,
    private val activity: DiagnosticActivity,
    private val config: SourceConfig
) : android.view.View.OnClickListener {
    override fun onClick(view: android.view.View?) {
        val address: String = addressField.text.toString().trim()
        // A missing username or password field yields an empty string. The password is not
        // trimmed, unlike the address and username.
        val username: String = usernameField?.text?.toString()?.trim() ?: ""
        val password: String = passwordField?.text?.toString() ?: ""
        val candidate: SourceConfig = SourceConfig(
            config.kind,
            address,
            username,
            password
        )
        try {
            // Any exception from validate is reported as an invalid address, even when another
            // value caused it.
            candidate.validate()
        } catch (e: Exception) {
            addressField.error = activity.getString(R.string.diagnostic_invalid_address)
            return
        }
        // The outer dialog is not dismissed here. Cancel closes only this confirmation.
        val builder = DialogViews.createDialogBuilder(activity).setTitle(R.string.diagnostic_send_title).setMessage(
            activity.buildSendMessage(
                config,
                candidate
            )
        )
            .setPositiveButton(
                R.string.continue_action,
                DiagnosticConfirmListener(
                    dialog,
                    checkBox,
                    passwordField,
                    usernameField,
                    addressField,
                    activity,
                    candidate
                )
            )
            .setNegativeButton(R.string.cancel, null)
        activity.showDialog(builder)
    }
}
