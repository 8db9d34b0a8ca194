/*
 * Groups suspending steps that screens call: saving an import target, recovering stored inventory
 * after a failed import, fetching guide programmes, registering a server, finishing a portal
 * exchange, encrypting a pairing reply and refreshing a device's sources. The methods share no
 * state of their own. Each receives everything it touches as arguments, mostly repositories
 * reached through the activity, application or client passed in. Every method but applyConfig
 * returns a value that the caller uses to continue its own flow.
 */
package app.ui

import android.database.sqlite.SQLiteFullException
import android.util.Base64
import app.bridge.PortalBridge
import app.backup.SavedImportTarget
import app.importstate.ImportRequest
import app.sync.Envelope
import app.sync.PairingCrypto
import app.sources.GuideSource
import app.sources.PlaylistSource
import dev.valvitix.prototype.GrnApplication
import dev.valvitix.prototype.GuideActivity
import dev.valvitix.prototype.MainActivity
import dev.valvitix.prototype.PortalActivity
import org.json.JSONObject
import java.security.SecureRandom
import java.util.concurrent.CancellationException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import kotlin.coroutines.coroutineContext

class SessionConfigTask {
    suspend fun applyConfig(
        secondary: kotlin.jvm.internal.r_2,
        source: PlaylistSource,
        connection: ManagementClient,
        generation: kotlin.jvm.internal.v_2,
        configuration: kotlin.jvm.internal.v_2
    ) {
        val store = connection.store
        // Three branches: flagged xtream sources go to saveXtreamTarget, other flagged sources are
        // saved with true, and unflagged ones replace the target with false. In every branch
        // checkNotNull throws IllegalStateException before anything is stored if the configuration
        // holder is empty.
        if (secondary.c && source.type == "xtream") {
            store.saveXtreamTarget(generation.c as String, checkNotNull(configuration.c) as SavedImportTarget)
        } else if (secondary.c) {
            store.saveImportTarget(generation.c as String, checkNotNull(configuration.c) as SavedImportTarget, true)
        } else {
            store.replaceImportTarget(generation.c as String, checkNotNull(configuration.c) as SavedImportTarget, false)
        }
    }

    suspend fun loadInventory(
        error: Exception,
        connection: ManagementClient,
        source: PlaylistSource,
        request: ImportRequest
    ): String? {
        val store = connection.importState
        // Errors are sorted three ways. An ImportException returns null at once. A cancellation or
        // full-database error clears stored state and returns null. Anything else tries to read
        // the saved string map.
        if (error is ImportException) {
            return null
        }
        if (error !is CancellationException && error !is SQLiteFullException) {
            // runCatching makes a failing read return null rather than throw from this error path.
            return runCatching { store.readStringMap(source, request) }.getOrNull()
        }
        // Clearing is best effort: its failure is swallowed and null is still returned.
        runCatching { store.clearByKind(null) }
        return null
    }

    suspend fun fetchGuide(
        activity: GuideActivity,
        expected: Pair<*, *>?,
        source: PlaylistSource,
        url: String,
        guide: GuideSource
    ): Long {
        val context = coroutineContext
        val channel = activity.getGuideSync().repository.findChannel(activity.intent.getLongExtra("channel_id", -1L))
        // Guards against stale state. The channel named by the intent's channel_id extra, with -1
        // when the extra is missing, must equal the expected pair. The pair's second element must
        // be the active generation, and the active source must be this one. Otherwise check throws
        // IllegalStateException and nothing is fetched.
        check(
            channel == expected &&
                activity.getGuideSync().repository.activeGeneration() == expected?.second as String? &&
                activity.getGuideSync().repository.activeSource(false) == source
        )
        val loader = activity.getGuideSync().guideLoader()
        // The coroutine context captured on entry goes to the loader through ContextCallback; the
        // Long the loader returns is passed straight back.
        return loader.fetchProgrammes(url, guide.key, ContextCallback(19, context))
    }

    suspend fun registerMain(activity: MainActivity, name: String, host: String, token: String): Boolean {
        // Any Throwable from the cast or from setServer becomes false, so callers learn only
        // success or failure, not the cause.
        return try {
            val application = activity.application as GrnApplication
            application.repository.setServer(name, host, token)
            true
        } catch (e: Throwable) {
            false
        }
    }

    suspend fun sendPortalResult(
        bridge: PortalBridge,
        id: String,
        code: String,
        response: kotlin.jvm.internal.v_2,
        portal: PortalActivity
    ): Any? {
        // A missing response is written as JSONObject.NULL, so the key stays present with a JSON
        // null value; metadata carries the portal's current state as JSON.
        val requestPayload = JSONObject()
            .put("id", id)
            .put("code", code)
            .put("response", response.c as JSONObject? ?: JSONObject.NULL)
            .put("metadata", PortalActivity.stateOf(portal).toJson())
        // The payload goes out under the message name finish, and the bridge's result is returned
        // unchanged.
        return bridge.send("finish", requestPayload)
    }

    suspend fun encryptReply(
        payload: ByteArray,
        reply: JSONObject,
        config: PairingCrypto,
        portalId: String,
        id: String
    ): Envelope {
        // Inputs are bounded first. The plaintext may be at most 32752 bytes. The reply key,
        // Base64-decoded without line wrapping, must be 80 to 256 bytes. require throws
        // IllegalArgumentException otherwise.
        require(payload.size <= 32752)
        val replyData = Base64.decode(reply.getString("replyKey"), 2)
        require(replyData.size in 80..256)
        // Joins portal id and request id, e.g. portal p1 and id 7 give p1_7. It is bound into the
        // authenticated data, so the ciphertext only verifies for that pair.
        val context = "${portalId}_$id"
        val generator = SecureRandom()
        // A fresh random 12-byte IV is made on each call, since AES-GCM must never reuse an IV
        // under the same key.
        val iv = ByteArray(12).apply { generator.nextBytes(this) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val key = config.deriveSharedKey(replyData)
        val spec = GCMParameterSpec(128, iv)
        // Mode 1 is Cipher.ENCRYPT_MODE, with a 128-bit authentication tag.
        cipher.init(1, key, spec)
        val aad = PairingCrypto.buildAad(0L, 1L, context, "config")
        cipher.updateAAD(aad)
        val publicKey = config.getEncodedPublicKey()
        val ciphertext = cipher.doFinal(payload)
        // The envelope bundles this side's encoded public key, the IV and the ciphertext, which in
        // GCM mode ends with the tag.
        return Envelope(publicKey, iv, ciphertext)
    }

    suspend fun refreshDevice(
        latest: kotlin.jvm.internal.v_2,
        device: DeviceHolder,
        command: JSONObject,
        generation: Long?,
        mode: String
    ): ImportSelection {
        // The latest id is stored in the caller's holder before validation, so it is set even if
        // validateCommand throws.
        latest.c = device.app.repository.latestId()
        device.validateCommand(command, generation)
        // Any mode other than add removes the source named by the command's sourceId before the
        // state is read again.
        if (mode != "add") {
            val repo = device.app.repository
            val sourceId = command.getString("sourceId")
            repo.removeSource(sourceId)
        }
        // Both ids are read after any removal, so the returned selection reflects the updated
        // repository.
        val s = device.app.repository.latestId()
        val s1 = device.app.repository.activeGeneration()
        return ImportSelection(s, s1)
    }
}
