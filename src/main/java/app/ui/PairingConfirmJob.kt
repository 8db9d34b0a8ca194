/*
 * kind selects between two suspending jobs. Kind 0 asks the user to confirm a PairingRequest and
 * returns true or false. Any other kind stores a SourceConfig. invoke casts its argument to the
 * type the kind expects, so a value of the wrong type throws ClassCastException.
 */
package app.ui

import app.home.SourceConfig
import com.valvitix.direct.R
import dev.valvitix.prototype.PairingActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import pairing.PairingRequest
import kotlin.coroutines.resume

class PairingConfirmJob(private val activity: PairingActivity, private val kind: Int) {
    suspend fun invoke(value: Any?): Any? =
        when (kind) {
            0 -> confirmPairing(value as PairingRequest)
            else -> createStore(value as SourceConfig)
        }

    suspend fun confirmPairing(request: PairingRequest): Boolean {
        // Clears the QR image and shows the confirmation status before the question appears.
        activity.qr.setImageDrawable(null)
        activity.status.setText(R.string.pairing_confirmation)
        // Suspends until the dialog resumes it: Continue resumes with true, while Cancel or a back
        // cancel resumes with false.
        return suspendCancellableCoroutine { continuation ->
            val dialog = DialogViews.createDialogBuilder(activity)
                .setTitle(R.string.pairing_confirmation)
                .setMessage(activity.getString(R.string.pairing_source_summary, request.sourceName))
                .setPositiveButton(R.string.continue_action) { _, _ -> continuation.resume(true) }
                .setNegativeButton(R.string.cancel) { _, _ -> continuation.resume(false) }
                .setOnCancelListener { continuation.resume(false) }
                .create()
            // If the waiting coroutine is cancelled, the dialog is dismissed so it does not
            // outlive its caller.
            continuation.invokeOnCancellation { dialog.dismiss() }
            DialogViews.styleDialog(dialog, true)
        }
    }

    suspend fun createStore(source: SourceConfig) {
        // storeSource runs on the IO dispatcher, off the main thread; its result is discarded.
        withContext(Dispatchers.IO) { activity.storeSource(source) }
    }
}
