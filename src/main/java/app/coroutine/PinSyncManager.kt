/*
 * Keeps list PIN settings in step with the management server. It reports each active list's
 * revision and verifier, along with the result codes of earlier server commands, and applies the
 * PIN commands the server sends back. runPinSync posts the body that buildSyncPayload builds and
 * records each command's outcome in pendingResults. When a command was applied, it runs one more
 * round so the server sees the new state. pendingResults carries over between rounds and calls,
 * and it is cleared only after a post succeeds. pinSyncSupported remembers a server that rejected
 * the operation, so later calls skip the request.
 */
package app.coroutine

import app.listeners.CallbackAdapter
import app.listeners.Observer
import app.listpin.CommandOrigin
import app.listpin.EmptyCommand
import app.listpin.ListPinCommand
import app.listpin.PinBackupTask
import app.listpin.PinListEntry
import app.listpin.PinStore
import app.listpin.parsePinRecord
import app.ui.RepositoryProvider
import app.util.toHex

import kotlin.math.floor
import kotlin.math.min

import org.json.JSONArray
import org.json.JSONObject

class PinSyncManager(
    private val vault: PinStore,
    private val store: RepositoryProvider?,
) {
    /**
     * Keyed by list name and holding a revision and result code. A second result for the same name
     * replaces the first but keeps its place in insertion order.
     */
    private val pendingResults = LinkedHashMap<String, Pair<Long, String>>()

    /**
     * null until the first reply. true after a successful post, and false once the server rejects
     * the operation.
     */
    @Volatile private var pinSyncSupported: Boolean? = null

    /**
     * Each active name that fails ID_PATTERN or has no stored revision is left out and marks the
     * payload incomplete.
     */
    private fun buildSyncPayload(activeNames: ArrayList<String>): JSONObject {
        val entries = ArrayList<PinListEntry>()
        var complete = true
        // Revision and verifier are read under the store lock, so each entry pairs values from the
        // same moment.
        synchronized(PinStore.lock) {
            for (name in activeNames) {
                if (ListPinCommand.ID_PATTERN.matches(name)) {
                    val revision = vault.revisionOf(name)
                    if (revision != null) {
                        val stored = vault.storage.read(PinStore.verifierKey(name))
                        val verifier = if (stored != null) parsePinRecord(stored) else null
                        // An unreadable stored verifier still counts as protected.
                        entries.add(
                            when {
                                // With no stored verifier, the list is reported as unprotected.
                                stored == null -> PinListEntry(name, revision, false, false, null, null)
                                // A verifier that exists but cannot be parsed is reported as
                                // protected and required on open, with no salt or hash.
                                verifier == null -> PinListEntry(name, revision, true, true, null, null)
                                else -> PinListEntry(name, revision, true, verifier.requireOnOpen, verifier.salt.toHex(), verifier.hash.toHex())
                            },
                        )
                        continue
                    }
                }
                complete = false
            }
        }
        val lists = JSONArray()
        // At most 100 lists are sent; dropping extras clears complete.
        if (entries.size > 100) complete = false
        entries.take(100).forEach { entry ->
            val json = JSONObject()
                .put("id", entry.name)
                .put("rev", entry.revision)
                .put("protected", entry.isProtected)
                .put("requireOnOpen", entry.requireOnOpen)
            // salt and hash are sent only as a pair. Otherwise both keys are left out.
            if (entry.salt != null && entry.hash != null) {
                json.put("salt", entry.salt).put("hash", entry.hash)
            }
            lists.put(json)
        }
        val results = JSONArray()
        // Only the first 100 results in insertion order go into the body.
        pendingResults.entries.take(100).forEach { (name, result) ->
            results.put(JSONObject().put("id", name).put("rev", result.first).put("code", result.second))
        }
        return JSONObject()
            .put("protocol", 2)
            .put("complete", complete)
            .put("lists", lists)
            .put("results", results)
    }

    /**
     * Synchronized, so concurrent calls cannot interleave their reads and writes of
     * pendingResults.
     */
    @Synchronized
    fun runPinSync(
        token: CallbackAdapter,
        activeNames: ArrayList<String>,
        client: Observer,
    ): Int {
        // Once the server has rejected pin-sync, every later call returns 0 without a request.
        if (pinSyncSupported == false) return 0
        var applied = 0
        // Runs at most two rounds. The second round only reports what the first round applied.
        for (attempt in 1..2) {
            val response = try {
                (token.target as ManagementClient).postManagement("pin-sync", buildSyncPayload(activeNames))
            } catch (error: Exception) {
                // Only this exact error marks the feature unsupported. Any other failure
                // propagates and leaves pendingResults intact for the next call.
                if (error is HttpStatusException && error.statusCode == 400 && error.errorCode == "invalid_operation") {
                    pinSyncSupported = false
                    return applied
                }
                throw error
            }
            pinSyncSupported = true
            // The results just reported count as delivered. New ones are gathered from this reply.
            pendingResults.clear()
            var appliedChanges = false
            // A reply without a commands array ends the sync with the count so far.
            val commands = response.optJSONArray("commands") ?: return applied
            // At most 100 commands are handled, and entries that are not objects are skipped.
            for (index in 0 until min(commands.length(), 100)) {
                val command = commands.optJSONObject(index) ?: continue
                val values = LinkedHashMap<String, Any?>()
                // Copies the command into a map and turns JSON null into Kotlin null, so the
                // parser sees missing and null the same way.
                command.keys().forEach { key ->
                    values[key] = when (val value = command.opt(key)) {
                        JSONObject.NULL, null -> null
                        is Boolean, is Number, is String -> value
                        else -> value
                    }
                }
                when (val operation = app.listpin.parseListOperation(CommandOrigin.PIN_SYNC, values)) {
                    is app.listpin.PinCommandWrapper -> {
                        val isActive = operation.command.name in activeNames
                        // Runs the command under the store lock. isActive tells the task whether
                        // the list is currently active.
                        val result = PinStore.runLocked(PinBackupTask(isActive, vault, operation.command))
                        // Every outcome, including failures, is queued for the next report under
                        // the command's revision.
                        pendingResults[operation.command.name] = operation.command.revision to result
                        if (result == "applied") {
                            applied += 1
                            appliedChanges = true
                        }
                    }
                    EmptyCommand -> {
                        val name = values["listId"] as? String
                        val revision = (values["revision"] as? Number)?.toDouble()
                        // A rejected command is reported back only when its listId and revision
                        // are well formed. The revision must be a whole number from 0 up to
                        // 2^53−1, the largest integer a double holds exactly. For example, 3.0
                        // passes, while 3.5 and -1 are dropped silently.
                        if (name != null && ListPinCommand.ID_PATTERN.matches(name) && revision != null && revision >= 0 && revision == floor(revision) && revision <= 9_007_199_254_740_991.0) {
                            pendingResults[name] = revision.toLong() to "invalid_payload"
                        }
                    }
                }
            }
            // With nothing applied there is no new state to report, so the second round is
            // skipped.
            if (!appliedChanges) break
        }
        // Total commands applied over both rounds.
        return applied
    }
}
