/*
 * Exchanges pin-list state with the management service and applies the commands it returns to the
 * local vault. buildSyncRequest takes a snapshot of each pinned list's revision and protection
 * under the vault lock and attaches outcomes of earlier commands. syncPins posts that request,
 * runs each returned command through the vault and stores its outcome in pendingResults for the
 * next request. Whether the server supports the operation is learned from its first reply and
 * cached.
 */
package app.device.sync

import app.coroutine.ManagementException
import app.player.listeners.PlayerStore
import encoding.ByteEncoding
import org.json.JSONArray
import org.json.JSONObject
import pins.InvalidPinCommand
import pins.ParsedPinCommand
import pins.PinCommand
import pins.PinCommandTask
import pins.PinListState
import pins.PinVault
import security.ProtectionCodec
import service.ManagementConnection
import service.SyncScope
import util.IoUtils
import java.net.HttpURLConnection

internal class PinSyncer(
    val vault: PinVault,
    val store: PlayerStore,
) {
    /**
     * Null until the server has answered once. It becomes false after the server rejects the
     * operation, and from then on syncPins returns 0 without sending a request.
     */
    @Volatile private var pinSyncSupported: Boolean? = null
    /**
     * Maps each list id to its revision and result code, to be reported on the next request.
     * Insertion order decides which 100 are sent, and a later result for the same id replaces the
     * earlier one.
     */
    val pendingResults = LinkedHashMap<String, Pair<Long, String>>()

    fun buildSyncRequest(listIds: ArrayList<String>): JSONObject {
        val states = ArrayList<PinListState>()
        var complete = true
        synchronized(PinVault.lock) {
            for (id in listIds) {
                // Ids that fail the pattern or have no stored revision are left out and mark the
                // request incomplete. For example, one known id at revision 3 with no protection
                // data plus one unknown id give a single unprotected entry at revision 3 and
                // complete false.
                if (PinCommand.idPattern.matches(id)) {
                    val revision = vault.revisionOf(id)
                    if (revision != null) {
                        val stored = vault.storage.read(PinVault.protectionKey(id))
                        val protection = if (stored != null) ProtectionCodec.parse(stored) else null
                        states.add(
                            when {
                                stored == null -> PinListState(id, revision, false, false, null, null)
                                // Unreadable protection data is reported as protected and locked.
                                protection == null -> PinListState(id, revision, true, true, null, null)
                                else -> PinListState(
                                    id,
                                    revision,
                                    true,
                                    protection.requireOnOpen,
                                    ByteEncoding.encode(protection.salt),
                                    ByteEncoding.encode(protection.hash),
                                )
                            },
                        )
                        continue
                    }
                }
                complete = false
            }
        }

        val lists = JSONArray()
        if (states.size > 100) complete = false
        for (state in states.take(100)) {
            val entry = JSONObject()
                .put("id", state.id)
                .put("rev", state.revision)
                .put("protected", state.isProtected)
                .put("requireOnOpen", state.requireOnOpen)
            val salt = state.salt
            // Salt and hash are present only when the protection data parsed, so unprotected and
            // unreadable entries carry just the flags.
            if (salt != null && state.hash != null) {
                entry.put("salt", salt).put("hash", state.hash)
            }
            lists.put(entry)
        }

        val results = JSONArray()
        for ((id, result) in pendingResults.entries.take(100)) {
            results.put(
                JSONObject()
                    .put("id", id)
                    .put("rev", result.first)
                    .put("code", result.second),
            )
        }

        return JSONObject()
            .put("protocol", 2)
            .put("complete", complete)
            .put("lists", lists)
            .put("results", results)
    }

    @Synchronized
    fun syncPins(api: ManagementConnection, pinnedListIds: ArrayList<String>, scope: SyncScope): Int {
        if (pinSyncSupported == false) return 0
        var applied = 0
        // At most two rounds run. A second request is sent only when the first applied a change,
        // which reports those outcomes at once and fetches any further commands.
        for (attempt in 1..2) {
            val response = try {
                api.client.postOperation("pin-sync", buildSyncRequest(pinnedListIds))
            } catch (error: ManagementException) {
                if (
                    error.statusCode == HttpURLConnection.HTTP_BAD_REQUEST &&
                    error.errorCode == "invalid_operation"
                ) {
                    pinSyncSupported = false
                    return applied
                }
                // Any other failure propagates with pendingResults untouched, so results not yet
                // reported are sent again on the next call.
                throw error
            }
            pinSyncSupported = true
            // Results are dropped once a request carrying them succeeds, and this happens before
            // new commands run so that only this round's outcomes remain.
            pendingResults.clear()

            val commands = response.optJSONArray("commands") ?: return applied
            var hasVisibleChange = false
            // Entries past the first 100, and entries that are not objects, are ignored.
            for (i in 0 until minOf(commands.length(), 100)) {
                val commandJson = commands.optJSONObject(i) ?: continue
                val command = LinkedHashMap<String, Any?>()
                for (key in commandJson.keys()) {
                    val value = commandJson.opt(key)
                    // JSON nulls become Kotlin nulls, so the parser treats null fields and absent
                    // fields the same way.
                    command[key] = if (value == JSONObject.NULL || value == null) null else value
                }
                when (
                    val parsed = IoUtils.parsePinCommand(store.state.pinPolicy, command)
                ) {
                    is ParsedPinCommand -> {
                        val id = parsed.command.listId
                        val result = vault.runLocked(
                            PinCommandTask(
                                expectedKnownRevision = id in pinnedListIds,
                                vault = vault,
                                command = parsed.command,
                            ),
                        )
                        pendingResults[id] = Pair(parsed.command.revision, result)
                        // Only an applied result adds to the returned count, which sums both
                        // rounds, and only it triggers another round. Other codes are just
                        // reported.
                        if (result == "applied") { applied++; hasVisibleChange = true }
                    }
                    InvalidPinCommand -> {
                        val id = command["listId"] as? String
                        val revision = command["revision"] as? Number
                        // Only whole, non-negative revisions a double holds exactly are echoed back.
                        if (
                            id != null &&
                            PinCommand.idPattern.matches(id) &&
                            revision != null &&
                            revision.toDouble() >= 0.0 &&
                            revision.toDouble() == kotlin.math.floor(revision.toDouble()) &&
                            revision.toDouble() <= 9_007_199_254_740_991.0
                        ) {
                            // For example, a revision of 7 records (7, invalid_payload), while 4.5
                            // or -1 records nothing.
                            pendingResults[id] = Pair(
                                revision.toDouble().toLong(),
                                "invalid_payload",
                            )
                        }
                    }
                }
            }
            if (!hasVisibleChange) break
        }
        return applied
    }
}
