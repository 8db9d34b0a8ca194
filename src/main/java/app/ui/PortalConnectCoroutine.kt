/*
 * Runs two coroutine flows: finishing a catalog import for the edition screen, and answering one
 * encrypted portal request. runImport runs a background step, marks the import finished, reloads
 * the catalog source, tag and label, may drop the resume state, then publishes a snapshot and
 * message into uiState. runFlow decrypts the request envelope, checks its requestId and either
 * seals connection data or runs a confirmed operation. Each outcome becomes a short result string
 * that is sent back through the relay and then shown as status text.
 */
package app.ui

import android.util.Base64
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import app.catalog.CatalogSnapshot
import app.importing.CatalogSource
import app.importing.ImportSummary
import app.relay.PortalRelay
import app.sync.Envelope
import app.sync.PairingCrypto
import com.valvitix.direct.R
import dev.valvitix.prototype.EditionActivity
import dev.valvitix.prototype.GrnApplication
import dev.valvitix.prototype.PortalActivity
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import kotlin.jvm.internal.Ref

class PortalConnectCoroutine(
    private val activity: EditionActivity,
    private val status: TextView,
    private val statusSecondary: TextView,
    private val layout: LinearLayout,
    private val button: Button,
    private val button1: Button,
    private val view: TextView,
    private val button2: Button,
    private val view3: TextView,
    private val button3: Button,
    private val view4: TextView,
    private val layout1: LinearLayout
) {
    /**
     * The Ref parameters are shared with the caller. importFinished is set only after the first
     * background step returns, and resumed and partial are read afterwards.
     */
    suspend fun runImport(
        importFinished: Ref.BooleanRef,
        viewModel: CatalogViewModel,
        source: CatalogSource,
        lastTag: String?,
        expectedTag: String,
        resumed: Ref.BooleanRef,
        partial: Ref.BooleanRef,
        summary: ImportSummary,
        resultRef: Ref.ObjectRef<*>,
        detailRef: Ref.ObjectRef<*>
    ) {
        withContext(Dispatchers.IO, BackgroundStep(resumed, source, viewModel, resultRef, detailRef, null, 0))
        importFinished.element = true
        viewModel.importing = false
        withContext(Dispatchers.IO, CatalogRefreshTask(viewModel, null, 1))
        val previous = viewModel.source
        // From its uses below, the loaded Triple holds the label first, the source second and the
        // tag third.
        val loaded = withContext(Dispatchers.IO, CatalogLoadTask(viewModel, null, 6)) as Triple<*, *, *>
        viewModel.source = loaded.second as CatalogSource?
        viewModel.sourceTag = loaded.third as String?
        // A local source that was replaced by another location gets cleaned up
        if (previous?.kind == "local" && previous.location != source.location) {
            withContext(Dispatchers.IO, androidx.lifecycle.r_2(viewModel, previous, null, 5))
        }
        viewModel.sourceLabel = loaded.first as String?
        if ((lastTag == null || expectedTag != loaded.third || previous != loaded.second) &&
            (!resumed.element || !viewModel.canResume)
        ) {
            viewModel.resumeQueue.clear()
            viewModel.resumeKey = null
            viewModel.resumePosition = 0L
        }
        val snapshot = withContext(Dispatchers.IO, CatalogLoadTask(viewModel, null, 7)) as CatalogSnapshot
        val isPartial = partial.element
        // A partial import with no lastTag shows the initial-partial message, a partial import
        // otherwise shows the partial message, and a complete import shows import_done.
        val messageRes = if (isPartial && lastTag == null) {
            R.string.catalog_partial_initial
        } else if (isPartial) {
            R.string.catalog_partial
        } else {
            R.string.import_done
        }
        // The copy replaces the whole state at once, so counts, snapshot and message appear
        // together and any pending prompt is cleared.
        viewModel.uiState.value = viewModel.uiState.value.copy(
            importing = false,
            addedCount = summary.added,
            updatedCount = summary.updated,
            messageRes = messageRes,
            showMessage = true,
            snapshot = snapshot,
            prompt = null,
            promptDetail = null
        )
    }

    /**
     * repeatOnLifecycle starts the collector each time the activity reaches STARTED and cancels it
     * when the activity drops below that state. It suspends until the lifecycle is destroyed.
     */
    suspend fun bindEdition() {
        activity.repeatOnLifecycle(
            Lifecycle.State.STARTED,
            EditionUiCollector(
                activity, status, statusSecondary, layout, button, button1, view, button2, view3, button3,
                view4, layout1, null
            )
        )
    }

    suspend fun runFlow(
        requestId: String,
        request: JSONObject,
        PairingCrypto: PairingCrypto,
        app: GrnApplication,
        portal: PortalActivity,
        busy: Ref.BooleanRef,
        deviceId: String,
        relay: PortalRelay
    ) {
        try {
            val reply = Ref.ObjectRef<JSONObject?>()
            // The value of this try is the result string later passed to the relay and to finish.
            val message = try {
                val envelope = request.getJSONObject("envelope")
                val decrypted = withContext(
                    Dispatchers.Default,
                    EnvelopeRequest(PairingCrypto, deviceId, requestId, envelope, null)
                ) as ByteArray
                // The decrypted bytes are wiped as soon as they are parsed
                val response = try {
                    // The bytes are zeroed in finally, so they are wiped even when parsing throws.
                    JSONObject(String(decrypted, Charsets.UTF_8))
                } finally {
                    decrypted.fill(0)
                }
                // A mismatched requestId throws IllegalArgumentException, which the catch below
                // turns into "invalid".
                require(response.getString("requestId") == requestId)
                withContext(Dispatchers.IO, PortalRequestAction(portal, response, null, 0))
                if (response.getString("op") == "inspect") {
                    portal.status.setText(R.string.portal_reading_connection)
                    val secret = withContext(Dispatchers.IO, PortalRequestAction(portal, response, null, 1)) as ByteArray
                    val sealed = try {
                        withContext(
                            Dispatchers.Default,
                            BackgroundStep(secret, response, PairingCrypto, deviceId, requestId, null, 5)
                        ) as Envelope
                    } finally {
                        // The secret is zeroed even if sealing fails.
                        secret.fill(0)
                    }
                    // Only the inspect branch fills reply. Every other outcome leaves it null when
                    // it is sent back.
                    reply.element = JSONObject()
                        .put("publicKey", Base64.encodeToString(sealed.publicKey, Base64.NO_WRAP))
                        .put("iv", Base64.encodeToString(sealed.iv, Base64.NO_WRAP))
                        .put("ciphertext", Base64.encodeToString(sealed.ciphertext, Base64.NO_WRAP))
                    "connection"
                } else {
                    val invoke = withContext(Dispatchers.IO, ActivityStartTask(app, null, 3))
                    // A true result ends the request as "busy" without asking the user.
                    if (invoke as Boolean) {
                        "busy"
                    } else {
                        val operationLog = withContext(Dispatchers.IO, PortalRequestAction(portal, response, null, 2)) as String
                        portal.status.setText(R.string.portal_await_confirmation)
                        val confirmOperation = PortalActivity.confirmOperation(portal, response, operationLog)
                        if (confirmOperation) {
                            withContext(Dispatchers.IO, androidx.lifecycle.r_2(relay, requestId, null, 27) as suspend kotlinx.coroutines.CoroutineScope.() -> Any?)
                            portal.status.setText(R.string.portal_running)
                            val poller = PortalActivity.getPortalState(portal)
                            val task = androidx.lifecycle.i0_2(portal, null, 21)
                            // Whatever the poller returns becomes the result string for this
                            // request.
                            PortalPoller.poll(poller, response, null, null, null, task, 14)
                        } else {
                            "rejected"
                        }
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown first so that it is not reported as "internal". A
                // missing JSON field throws JSONException, which falls through to "internal".
                throw e
            } catch (e: IllegalStateException) {
                "changed"
            } catch (e: IllegalArgumentException) {
                "invalid"
            } catch (exception: Exception) {
                "internal"
            }
            // The reply is sent before the status text is updated. If sending throws, finish is
            // skipped.
            withContext(Dispatchers.IO, BackgroundStep(relay, requestId, message, reply, portal, null, 4))
            finish(portal, message)
        } catch (e: CancellationException) {
            throw e
        } catch (exception: Exception) {
            // If the reply could not be delivered or shown, the outcome on the portal side is
            // unknown.
            portal.status.setText(R.string.portal_result_unknown)
        } finally {
            // busy is cleared on every exit, including cancellation, so another request can start.
            busy.element = false
        }
    }

    private fun finish(portal: PortalActivity, result: String) {
        // Any other string, including "busy", "rejected", "changed", "invalid" and "internal",
        // shows portal_failed.
        val messageRes = when (result) {
            "success" -> R.string.portal_done
            "partial" -> R.string.portal_partial
            "connection" -> R.string.portal_connection_sent
            else -> R.string.portal_failed
        }
        portal.status.setText(messageRes)
    }
}
