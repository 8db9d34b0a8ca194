/*
 * Runs a pairing screen: it creates a PairingCrypto whose public key goes into a connect link,
 * gets session Credentials, and shows that link as a QR bitmap next to a six-digit check code. It
 * then calls ExoPlayerForwarder.receive with callbacks that confirm the request, report progress
 * and create a store, and closes the activity with RESULT_OK once receive returns. While the flow
 * runs, the session is kept in activity.pendingSession and is cleared on success or rejection.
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
import android.graphics.Bitmap
import app.sync.Credentials
import app.ui.PairingConfirmJob
import app.ui.PairingProgressUpdate
import app.sync.ActivityTaskCoroutine
import app.playback.ExoPlayerForwarder
import java.net.URLEncoder
import java.security.SecureRandom
import java.util.Locale
import kotlin.coroutines.coroutineContext

class PairingFlow(private val activity: PairingActivity) {

    suspend fun runPairing() {
        try {
            val local = withContext(Dispatchers.IO) { PairingCrypto() }
            val session = withContext(Dispatchers.IO) { ActivityTaskCoroutine(activity, 8).run() as Credentials }
            activity.pendingSession = session

            // Zero-padded under Locale.ROOT, so for example 4217 becomes "004217" in ASCII digits
            // whatever the device locale.
            val code = String.format(
                Locale.ROOT,
                "%06d",
                SecureRandom().nextInt(1_000_000),
            )
            // URLEncoder form-encodes, so Base64 '+', '/' and '=' become %2B, %2F and %3D, and any
            // remaining '+' would stand for a space, which is rewritten as %20.
            val keyParam = URLEncoder.encode(
                Base64.encodeToString(local.getEncodedPublicKey(), Base64.NO_WRAP),
                "UTF-8",
            ).replace("+", "%20")
            // All parameters follow '#', in the URL fragment, which browsers do not send to the
            // server in the HTTP request.
            val connectUrl = buildString {
                append(activity.apiEndpoint.baseUrl)
                append("/connect.html#id=").append(session.id)
                append("&write=").append(session.write)
                append("&key=").append(keyParam)
                append("&code=").append(code)
            }

            val qr = withContext(Dispatchers.Default) { ActivityTaskCoroutine(connectUrl, 7).run() as Bitmap }
            activity.qr.setImageBitmap(qr)
            activity.code.text = code
            val checkCode = activity.getString(R.string.pairing_check_code)
            // Joining the characters with ", " makes screen readers speak each digit, such as "0,
            // 0, 4, 2, 1, 7", instead of one number.
            activity.code.contentDescription = "$checkCode: ${code.toCharArray().joinToString()}"
            activity.status.setText(R.string.pairing_waiting)

            // The success steps below run only if receive returns without throwing; each callback
            // builds its own PairingConfirmJob.
            ExoPlayerForwarder(activity, activity.apiEndpoint, session, local)
                .receive(confirm = { request -> PairingConfirmJob(activity, 0).confirmPairing(request) },
                onProgress = PairingProgressUpdate(activity),
                onComplete = { source -> PairingConfirmJob(activity, 1).createStore(source) },
                )

            activity.pendingSession = null
            activity.setResult(Activity.RESULT_OK)
            activity.finish()
        } catch (error: CancellationException) {
            // Rethrow only when the coroutine itself was cancelled; otherwise the peer rejected the pairing.
            if (!coroutineContext.isActive) throw error
            activity.pendingSession = null
            activity.clearCode()
            activity.status.setText(R.string.pairing_rejected)
        } catch (error: Exception) {
            activity.qr.setImageDrawable(null)
            activity.clearCode()
            activity.status.setText(R.string.pairing_failed)
        }
    }
}
