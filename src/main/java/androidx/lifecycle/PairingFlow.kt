/*
 * Runs one pairing attempt for a PairingActivity. It generates a local key pair and creates a
 * session at the activity's endpoint off the main thread, then shows a QR code and a six-digit
 * code for a connect URL that carries the session id, write value, public key and code.
 * ExoPlayerForwarder then runs the exchange with callbacks for confirmation, progress and
 * rejection, and the activity finishes with RESULT_OK once that call returns.
 * activity.pendingSession holds the session while this runs and is cleared on success or
 * rejection.
 */
package androidx.lifecycle

import android.app.Activity
import android.util.Base64
import com.valvitix.direct.R
import dev.valvitix.prototype.PairingActivity
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import app.sync.PairingCrypto
import pairing.PairingSessions
import app.playback.ExoPlayerForwarder
import java.net.URLEncoder
import java.security.SecureRandom
import java.util.Locale
import kotlin.coroutines.coroutineContext

class PairingFlow(private val activity: PairingActivity) {

    suspend fun runPairing() {
        try {
            val local = withContext(Dispatchers.IO) { PairingCrypto.generate() }
            val session = withContext(Dispatchers.IO) { PairingSessions.create(activity.endpoint) }
            activity.pendingSession = session

            // Zero-padded to six digits, so a draw of 4217 is shown as "004217".
            val code = String.format(
                Locale.ROOT,
                "%06d",
                SecureRandom().nextInt(1_000_000),
            )
            // Base64 output can contain '+', '/' and '=', so it is URL-encoded before going into
            // the URL; NO_WRAP keeps line breaks out of it.
            val keyParam = URLEncoder.encode(
                Base64.encodeToString(local.encodedPublicKey(), Base64.NO_WRAP),
                "UTF-8",
            ).replace("+", "%20")
            // The values sit after '#', in the fragment, which browsers do not send to the server
            // when loading connect.html.
            val connectUrl = buildString {
                append(activity.endpoint.baseUrl)
                append("/connect.html#id=").append(session.id)
                append("&write=").append(session.write)
                append("&key=").append(keyParam)
                append("&code=").append(code)
            }

            // Bitmap generation runs on Default, and the views are only updated after withContext
            // returns to the caller's context.
            val qr = withContext(Dispatchers.Default) { connectUrl.qrBitmapCoroutine() }
            activity.qrView.setImageBitmap(qr)
            activity.codeView.text = code
            val checkCode = activity.getString(R.string.pairing_check_code)
            // joinToString separates characters with ", ", so "004217" becomes "0, 0, 4, 2, 1, 7"
            // and screen readers speak each digit.
            activity.codeView.contentDescription = "$checkCode: ${code.toCharArray().joinToString()}"
            activity.statusView.setText(R.string.pairing_waiting)

            ExoPlayerForwarder(activity, activity.endpoint, session, local)
                .runSyncCoroutine(confirm = { response, remote -> activity.confirmPairing(response, remote) },
                progress = { progress -> activity.updatePairingProgress(progress) },
                rejected = { message -> activity.statusController(message) },
                )

            activity.pendingSession = null
            activity.setResult(Activity.RESULT_OK)
            activity.finish()
        } catch (error: CancellationException) {
            // Rethrow only when the coroutine itself was cancelled; otherwise the peer rejected the pairing.
            if (!coroutineContext.isActive) throw error
            activity.pendingSession = null
            activity.clearCode()
            activity.statusView.setText(R.string.pairing_rejected)
        } catch (error: Exception) {
            // On any other failure the QR image and code are cleared, so they can no longer be
            // scanned or read.
            activity.qrView.setImageDrawable(null)
            activity.clearCode()
            activity.statusView.setText(R.string.pairing_failed)
        }
    }
}
