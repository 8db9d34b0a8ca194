/*
 * Runs one of several suspend bodies, picked by an integer case, against four untyped argument
 * slots that each case casts to the types it needs. Blocking work goes to Dispatchers.IO, or
 * Dispatchers.Default for QR encoding. Results are written back to view-model state or activity
 * views in the caller's context. Most cases rethrow CancellationException so the owning scope can
 * stop, and turn other exceptions into a status message. Which slot holds which value differs per
 * case, so the caller must fill the slots in the layout the chosen case reads.
 */
package androidx.lifecycle

import android.app.Activity
import android.util.Base64
import android.view.View
import android.widget.CheckBox

import com.valvitix.direct.R

import dev.valvitix.prototype.DiagnosticActivity
import dev.valvitix.prototype.GrnApplication
import dev.valvitix.prototype.PairingActivity
import dev.valvitix.prototype.TitleDetailsActivity

import java.net.URLEncoder
import java.security.SecureRandom
import java.util.Locale
import java.util.concurrent.CancellationException

import org.json.JSONObject

import catalog.ChannelList
import media.MediaSource
import pairing.Pairing
import pairing.PairingState
import pairing.QrCode
import player.EditorEvent
import player.OrderUiState
import player.OrderViewModel
import player.PlayerUiState
import player.PlayerViewModel
import player.SourceApi
import player.SourceEditorViewModel
import player.ViewKit
import relay.PairingSession
import app.device.sync.DeviceApiClient

import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Coroutine bodies for several screens; [caseId] selects which one runs.
 */
class j0_2(private val caseId: Int, private var firstArg: Any?, private val secondArg: Any?, private var thirdArg: Any?, private var fourthArg: Any?) : suspend (CoroutineScope) -> Any? {
    /**
     * Returns Unit for every case except 8, which returns the value of the restore call; the
     * details branch also returns Unit early when its entry is missing.
     */
    override suspend fun invoke(scope: CoroutineScope): Any? {
        when (caseId) {
            0 -> {
                val mutex = fourthArg as Mutex
                @Suppress("UNCHECKED_CAST")
                val block = thirdArg as suspend CoroutineScope.() -> Unit
                // Case 0 holds the mutex for the whole block, and coroutineScope keeps it held
                // until every child the block launches has finished, so two callers sharing the
                // mutex never overlap.
                mutex.withLock {
                    coroutineScope { block() }
                }
            }
            1 -> {
                val lifecycle = thirdArg as Lifecycle
                val state = fourthArg as Lifecycle.State
                @Suppress("UNCHECKED_CAST")
                val block = secondArg as suspend CoroutineScope.() -> Unit
                // Case 1 reads the lifecycle state on the main thread; when the state is below the
                // requested one the block is not started at all.
                withContext(Dispatchers.Main.immediate) {
                    if (lifecycle.currentState.isAtLeast(state)) {
                        // The block is launched in the outer scope, not the withContext one, so
                        // withContext returns without waiting for the block to finish.
                        scope.launch { block() }
                    }
                }
            }
            2 -> {
        val controller = secondArg as SourceEditorViewModel
        val app = controller.getApplication<GrnApplication>()
        val source = fourthArg as MediaSource
        // The try expression yields the submit or update result as the status; the error branches
        // yield "changed" or "failed" instead.
        val status = try {
            var name = thirdArg as String
            // A blank name is replaced by a generated one
            if (name.isBlank()) {
                name = withContext(Dispatchers.IO) { app.nextSourceName() }
            }
            val existing = controller.editing
            // With nothing being edited the source is submitted as a new "add" operation;
            // otherwise the existing entry is updated in place.
            if (existing == null) {
                val body = JSONObject().put("op", "add").put("name", name).put("source", JSONObject(source.toJson()))
                SourceApi(app).submit(body)
            } else {
                withContext(Dispatchers.IO) { existing.update(app, source, name) }
            }
        } catch (e: CancellationException) {
            // CancellationException is a subclass of IllegalStateException, so this catch must
            // come first or a cancellation would be reported as "changed".
            throw e
        } catch (e: IllegalStateException) {
            "changed"
        } catch (e: Exception) {
            "failed"
        }
        // The event is published on both success and handled failure, so the editor always gets a
        // result.
        controller.result.value = EditorEvent(status, 5)
    }
    3 -> runImport()
    4 -> {
        val controller = firstArg as OrderViewModel
        val state = controller.state
        try {
            // A read-only session makes check throw IllegalStateException, which the generic catch
            // turns into the order_failed message.
            check(!controller.getApplication<GrnApplication>().session().isReadOnly())
            val movedId = secondArg as Long?
            val order = withContext(Dispatchers.IO) {
                controller.move(thirdArg as ChannelList, movedId, fourthArg as String)
            }
            // Replaces the whole state with a fresh OrderUiState and keeps the moved id selected.
            state.value = OrderUiState(order = order, selectedId = movedId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            state.value = state.value.copy(isSaving = false, messageRes = R.string.order_failed)
        }
    }
    5 -> {
        val owner = firstArg as DiagnosticActivity
        try {
            withContext(Dispatchers.IO) {
                // The activity finishes with RESULT_OK only after the save returns; any exception
                // leaves it open with a failure message.
                owner.saveReport(secondArg as MediaSource, thirdArg as Triple<*, *, *>, fourthArg as CheckBox)
            }
            owner.setResult(Activity.RESULT_OK)
            owner.finish()
        } catch (e: CancellationException) {
            throw e
        } catch (ignored: Exception) {
            owner.status.setText(R.string.diagnostic_save_failed)
        }
    }
    6 -> sendHeartbeat(scope)
    7 -> runPairing()
    8 -> {
        val result = resetSession()
        return result
    }
    else -> {
        val activity = fourthArg as TitleDetailsActivity
        try {
            val entry = withContext(Dispatchers.IO) { activity.loadEntry() }
            // A null entry means the title is no longer available, so only the status text is
            // shown.
            if (entry == null) {
                activity.status.setText(R.string.title_details_changed)
                return Unit
            }
            val info = entry.info
            val type = info.type
            activity.title.text = info.name
            // Series open their episode list; everything else gets a play label, which resume text
            // may replace below.
            activity.open.setText(if (type == "series") R.string.title_details_episodes else R.string.title_details_play)
            if (type != "series") {
                val progress = withContext(Dispatchers.IO) { activity.loadProgress(entry) }
                // Resume text is shown only for unfinished progress with a positive position; a
                // position of 0 keeps the plain play label.
                if (progress != null && !progress.completed) {
                    val position = progress.position
                    if (position > 0L) {
                        activity.open.text = ViewKit.resumeText(activity, position)
                    }
                }
            }
            activity.open.isEnabled = true
            // Move focus to the open button unless the user already focused something other than back
            if (activity.currentFocus == null || activity.currentFocus == activity.back) {
                activity.open.requestFocus()
            }
            val scopeContext = scope.coroutineContext
            val metadata = withContext(Dispatchers.IO) { entry.loadMetadata(scopeContext) }
            // The entry is checked again after the metadata load, because it may have changed
            // meanwhile; if it is gone, the partly built info is cleared and opening is disabled.
            val current = withContext(Dispatchers.IO) { activity.checkEntry() }
            if (current == null) {
                activity.information.removeAllViews()
                activity.open.isEnabled = false
                activity.status.setText(R.string.title_details_changed)
                return Unit
            }
            val fields = listOf(
                Pair(R.string.title_details_genre, metadata?.genre),
                Pair(R.string.title_details_year, metadata?.year),
                Pair(R.string.title_details_rating, metadata?.rating),
                Pair(R.string.title_details_duration, metadata?.duration),
                Pair(R.string.title_details_director, metadata?.director),
                Pair(R.string.title_details_cast, metadata?.cast),
            )
            for ((label, value) in fields) {
                // Null fields are skipped, so only known metadata produces a row.
                if (value == null) continue
                ViewKit.append(
                    activity.information,
                    ViewKit.coloredLabel(
                        activity,
                        activity.getString(R.string.title_details_field, activity.getString(label), value),
                        14f,
                        ViewKit.secondaryColor(),
                    ),
                )
            }
            // The description row is always added and falls back to the title_details_empty text.
            ViewKit.append(
                activity.information,
                ViewKit.label(activity, metadata?.description ?: activity.getString(R.string.title_details_empty), 16f, 4),
            )
            activity.information.visibility = View.VISIBLE
            activity.status.text = ""
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            activity.status.setText(R.string.title_details_failed)
            activity.retry.visibility = View.VISIBLE
        }
    }
    }
        return Unit
    }
    /**
     * Case 3 loads an import and resets the browsing state (offset, cache, query, section, filter,
     * selection) so nothing from the previous source remains.
     */
    private suspend fun runImport() {
        val importId = secondArg as String
        val controller = firstArg as PlayerViewModel
        val state = controller.uiState
        val operations = controller.operations
        try {
            val importResponse = withContext(Dispatchers.IO) {
                controller.readImport(thirdArg as String, fourthArg as String)
            }
            controller.importName = importResponse.first
            controller.source = importResponse.second
            controller.sourceLabel = importResponse.third
            controller.offset = 0L
            controller.cache.clear()
            controller.query = ""
            controller.section = "live"
            controller.filter = "all"
            controller.selected = null
            val hasSource = controller.source != null
            // A null import name shows the plain ready message instead of import_done.
            val message = if (controller.importName == null) R.string.ready else R.string.import_done
            state.value = PlayerUiState(messageRes = message, hasSource = hasSource)
        } catch (expected: Exception) {
            // Cancellation is rethrown, but the finally block still runs and clears the running
            // flags.
            if (expected is CancellationException) throw expected
            state.value = state.value.copy(isImporting = false, messageRes = R.string.clear_failed)
        } finally {
            // Runs on success, failure and cancellation alike: it marks the import finished by its
            // id and recomputes isBusy from the remaining operations.
            controller.importRunning = false
            operations.finish(importId)
            state.value = state.value.copy(isLoading = false, isImporting = false, isBusy = operations.isBusy())
            controller.setLoading(false)
        }
    }
    /**
     * Case 8 cancels any running player sync and waits for it to end before calling a() and the
     * restore, so the sync cannot run alongside them.
     */
    private suspend fun resetSession(): Any? {
        val running = (firstArg as Ref.ObjectRef<*>).element as PlayerViewModel?
        if (running != null) {
            running.syncJob?.cancelAndJoin()
        }
        (secondArg as c1_2).a()
        val target = thirdArg as Ref.ObjectRef<*>
        val api = fourthArg as SourceApi
        return withContext(Dispatchers.IO) { api.restore(target.element) }
    }
    private suspend fun runPairing() {
        val activity = fourthArg as PairingActivity
        try {
            val secret = withContext(Dispatchers.IO) { Pairing.create() }
            val record = withContext(Dispatchers.IO) { PairingState(activity) }
            activity.pendingState = record
            // Six-digit zero-padded check code; for example 42 becomes "000042".
            val code = String.format(Locale.ROOT, "%06d", SecureRandom().nextInt(1_000_000))
            val key = Base64.encodeToString(secret.bytes(), Base64.NO_WRAP)
            // URLEncoder escapes Base64 '+' as %2B and writes spaces as '+'; the replace turns
            // those '+' into %20, as in standard percent-encoding.
            val encodedKey = URLEncoder.encode(key, "UTF-8").replace("+", "%20")
            // The id, write flag, key and code sit in the URL fragment after '#', which a browser
            // does not send in the HTTP request.
            val url = "${activity.config.host}/connect.html#id=${record.id}&write=${record.write}&key=$encodedKey&code=$code"
            val bitmap = withContext(Dispatchers.Default) { QrCode.encode(url) }
            activity.qr.setImageBitmap(bitmap)
            activity.code.text = code
            activity.code.contentDescription =
                activity.getString(R.string.pairing_check_code) + ": " + code.toCharArray().joinToString(" ")
            activity.status.setText(R.string.pairing_waiting)
            // Suspends until the peer confirms; the three callbacks forward connect, message and
            // close events to the activity.
            PairingSession(activity, activity.config, record, secret).awaitConfirmation(
                { activity.onPeerConnected() },
                { message -> activity.onPeerMessage(message) },
                { activity.onPeerClosed() },
            )
            activity.pendingState = null
            activity.setResult(Activity.RESULT_OK)
            activity.finish()
        } catch (e: CancellationException) {
            // Only a cancellation while this coroutine is still active counts as a rejected pairing
            if (!coroutineContext.isActive) throw e
            // A rejection drops the pending record and resets the screen so a new pairing can be
            // started.
            activity.pendingState = null
            activity.resetPairing()
            activity.status.setText(R.string.pairing_rejected)
        } catch (e: Exception) {
            // On other failures the QR image is removed, so the old code is no longer shown.
            activity.qr.setImageDrawable(null)
            activity.resetPairing()
            activity.status.setText(R.string.pairing_failed)
        }
    }
    private suspend fun sendHeartbeat(scope: CoroutineScope) {
        val controller = secondArg as DeviceApiClient
        val id = thirdArg as String
        val lease = fourthArg as String
        // Renews the lease every 15 seconds while the scope is active; send errors are ignored
        while (scope.isActive) {
            // The first heartbeat is sent 15 seconds after start, not at once; a cancellation
            // during the delay ends the loop.
            delay(15_000)
            runCatching {
                val body = JSONObject().put("id", id).put("lease", lease)
                controller.heartbeat("heartbeat", body)
            }
        }
    }
}
