/*
 * Handles clicks for several dialogs through one listener, choosing the behaviour by kind and
 * casting the six untyped constructor slots to what that behaviour needs. Kind 1 checks a backup
 * password and, when a session is waiting, starts a restore with it. Kind 2 checks an http or
 * https address and then loads a new source or updates the existing one. Kind 3 checks a list name
 * and creates or renames the list in a coroutine, and any other kind forwards all six slots to
 * MainActivity.onControlsClick.
 */
package app.listeners

import android.app.AlertDialog
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import app.home.SourceConfig
import app.iptv.NetworkSource
import sources.SourceParser
import app.ui.BackupPhase
import app.ui.ImportSelection
import app.ui.PendingUri
import app.ui.ResponsiveControlsLayout
import com.valvitix.direct.R
import dev.valvitix.prototype.BackupActivity
import dev.valvitix.prototype.MainActivity
import java.net.URI
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

/**
 * Callers must fill the slots in the order their kind expects, because a wrong type only fails as
 * a ClassCastException when the click happens.
 */
class ActionClickListener(val first: Any?, val second: Any?, val third: KeyEvent.Callback?, val fourth: Any?, val fifth: Any?, val sixth: Any?, val kind: Int) : View.OnClickListener {

    @Suppress("UNCHECKED_CAST")
    override fun onClick(view: View) {
        when (kind) {
            1 -> {
                // Compare the password with its optional confirmation and wipe the
                // char buffers once they are no longer needed.
                val passwordInput = first as EditText
                val confirmInput = second as EditText?
                val errorLabel = third as TextView
                val closed = fourth as Ref.BooleanRef
                val owner = fifth as BackupActivity
                val dialog = sixth as AlertDialog
                // The password is kept as a char array so it can be zeroed after use, which a
                // String would not allow.
                val passChars = passwordInput.text.toString().toCharArray()
                val confirmChars = confirmInput?.text?.toString()?.toCharArray()
                // An empty password always fails, even when the confirmation is also empty. A null
                // confirmation field means the dialog has a single field, so a non-empty password
                // is enough.
                val matches = passChars.isNotEmpty() &&
                    (confirmChars == null || passChars.contentEquals(confirmChars))
                // The confirmation is only needed for the comparison, so it is zeroed in both
                // branches.
                confirmChars?.fill('\u0000')
                if (!matches) {
                    passChars.fill('\u0000')
                    errorLabel.setText(R.string.backup_password_invalid)
                } else {
                    // The flag is shared by reference with the dialog's creator, so it sees the
                    // dialog as closed.
                    closed.element = true
                    passwordInput.text.clear()
                    confirmInput?.text?.clear()
                    val presenter = owner.presenter
                    val active = presenter.session
                    // A restore starts only when a session exists and the state is not busy.
                    // Otherwise the password is wiped and the dialog just closes.
                    if (active != null && !presenter.state.value.isBusy) {
                        val isEncrypted = active.encrypted
                        // Only encrypted sessions get a first attempt built from the session's
                        // uri. Unencrypted ones pass null.
                        val firstAttempt = if (isEncrypted) PendingUri(active.uri) else null
                        presenter.activeRequest = firstAttempt
                        // Clearing the session and restored names before launching means a
                        // repeated click finds no session and only closes the dialog.
                        presenter.session = null
                        val restoredFileNames = presenter.restoredFiles
                        presenter.restoredFiles = null
                        presenter.launchRestore(BackupPhase.RECOVERING) {
                            presenter.execute(
                                active,
                                restoredFileNames,
                                passChars,
                                firstAttempt
                            )
                        }
                        // The same array is handed to execute, so zeroing waits until the running
                        // job finishes rather than happening here.
                        presenter.runningJob?.invokeOnCompletion {
                            passChars.fill('\u0000')
                        }
                    } else {
                        passChars.fill('\u0000')
                    }
                    dialog.dismiss()
                }
            }
            2 -> {
                val validAddress = first as () -> Boolean
                val addressInput = second as EditText
                val activity = third as MainActivity
                val dialog = fourth as AlertDialog
                val existingSource = fifth as SourceConfig?
                val defaultConfirmation = sixth as ImportSelection?
                if (validAddress()) {
                    val address = addressInput.text.toString().trim()
                    val valid = runCatching {
                        val uri = URI(address)
                        uri.scheme in listOf("http", "https") && !uri.host.isNullOrBlank()
                    }.getOrDefault(false)
                    if (!valid) {
                        addressInput.error = activity.getString(R.string.url_invalid)
                    } else {
                        addressInput.text.clear()
                        dialog.dismiss()
                        val cleanAddress = address.trim()
                        // When the parser returns null, the address becomes a plain m3u source
                        // with empty username and password, and validate is run on it.
                        val validated = SourceParser.parse(cleanAddress)
                            ?: NetworkSource("m3u", cleanAddress, "", "").also(NetworkSource::validate)
                        val source = SourceConfig(
                            kind = validated.kind,
                            address = validated.address,
                            username = validated.username,
                            password = validated.password,
                        )
                        // With no existing source this is an add, which loads with an empty
                        // ImportSelection when none was given. Otherwise the source is updated and
                        // the selection passes through, even when it is null.
                        if (existingSource == null) {
                            activity.viewModel
                                .startLoad(source, defaultConfirmation ?: ImportSelection(null, null))
                        } else {
                            activity.updateSource(source, defaultConfirmation)
                        }
                    }
                }
            }
            3 -> {
                val nameValid = first as () -> Boolean
                val nameInput = second as EditText
                val activity = third as MainActivity
                val dialog = fourth as AlertDialog
                val editingListId = fifth as String?
                val existingName = sixth as String?
                if (nameValid()) {
                    val name = nameInput.text.toString().trim()
                    // Names are trimmed first, then must have 1 to 80 characters and no control
                    // characters. An 81-character name or one containing a tab is rejected.
                    val valid = name.isNotEmpty() && name.length <= 80 &&
                        name.none { it.isISOControl() }
                    if (!valid) {
                        nameInput.error = activity.getString(R.string.list_name_invalid)
                    } else {
                        // Disabling both buttons, the input and cancel stops a second submit or a
                        // dismissal while the coroutine is still running.
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
                        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled = false
                        nameInput.isEnabled = false
                        dialog.setCancelable(false)
                        activity.lifecycleScope.launch {
                            // Creating a list always counts as success. A rename that fails comes
                            // back as false and shows the toast.
                            val renamed =
                                if (editingListId == null || existingName == null) {
                                    activity.viewModel.createList(name)
                                    true
                                } else {
                                    activity.viewModel.renameList(editingListId, name, existingName)
                                        .getOrDefault(false)
                                }
                            // A new name shows at once on the catalogue's title.
                            if (renamed) activity.refreshLists()
                            if (!renamed) {
                                Toast.makeText(
                                    activity,
                                    activity.getString(R.string.lists_update_failed),
                                    Toast.LENGTH_SHORT,
                                ).show()
                            }
                            // The dialog closes after either outcome, since every control was
                            // disabled above.
                            dialog.dismiss()
                        }
                    }
                }
            }
            else -> MainActivity.onControlsClick(
                first as MainActivity,
                second as Ref.BooleanRef,
                third as ResponsiveControlsLayout,
                fourth as Button,
                fifth as EditText,
                sixth as ImageButton,
                null
            )
        }
    }
}
