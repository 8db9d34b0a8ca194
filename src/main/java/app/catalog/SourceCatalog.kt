package app.catalog

import app.home.SourceConfig
import app.iptv.AppUtils
import app.listpin.PinStore
import dev.valvitix.prototype.GrnApplication
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * The saved lists as cloud management sees them. CloudSyncManager reports snapshot() with every
 * finished job, and the server sends a list's fingerprint back as the job's expectedFingerprint,
 * so a job made against an older state of the list is answered "conflict".
 */
class SourceCatalog(private val app: GrnApplication) {

    /**
     * pendingLocal is true while a local source operation is half written (the same keys
     * AppContainer refuses a new operation for); lists holds id, name, kind, generation,
     * fingerprint and needsLoading of each saved list, in id order.
     */
    fun snapshot(): JSONObject {
        val repository = app.repository
        val db = repository.readableDatabase
        val pendingLocal = db.rawQuery(
            "SELECT 1 FROM metadata WHERE key IN ('pending_source','pending_repair','pending_source_target','pending_source_generation') LIMIT 1",
            null,
        ).use { it.moveToFirst() }
        val lists = JSONArray()
        for ((generation, config, id) in repository.listSources()) {
            val name = repository.lookupSourceName(id).orEmpty()
            // A list saved or refreshed remotely keeps its connection_unloaded marker until its
            // catalogue has been imported.
            val needsLoading = db.rawQuery("SELECT 1 FROM metadata WHERE key=? LIMIT 1", arrayOf("connection_unloaded:$id"))
                .use { it.moveToFirst() }
            lists.put(
                JSONObject()
                    .put("id", id)
                    .put("name", name)
                    .put("kind", config.kind)
                    .put("generation", generation)
                    .put("fingerprint", fingerprintOf(id, generation, name, config))
                    .put("needsLoading", needsLoading),
            )
        }
        return JSONObject().put("pendingLocal", pendingLocal).put("lists", lists)
    }

    /** One digest over every list's fingerprint; any local change to the lists changes it. */
    fun fingerprint(): String {
        val lists = snapshot().getJSONArray("lists")
        return sha256((0 until lists.length()).joinToString("\n") { lists.getJSONObject(it).getString("fingerprint") })
    }

    /** The list [id] in [snapshot], or null when it has no such list. */
    fun findSource(id: String, snapshot: JSONObject): JSONObject? {
        val lists = snapshot.getJSONArray("lists")
        return (0 until lists.length()).map { lists.getJSONObject(it) }.firstOrNull { it.getString("id") == id }
    }

    /**
     * Whether the list has a PIN, and its PIN revision (null when the stored one is malformed),
     * read together under the PIN store's lock.
     */
    fun pinState(sourceId: String): Pair<Boolean, Long?> =
        PinStore.runLocked { app.pinStore.hasPin(sourceId) to app.pinStore.readRevision(sourceId) }

    /**
     * True while the lists are still the ones [fingerprint] was taken of, so a command is applied
     * only to the state it was checked against. Every op is held to the same rule.
     */
    fun isCurrent(fingerprint: String, op: String): Boolean = fingerprint() == fingerprint

    private fun fingerprintOf(id: String, generation: String, name: String, config: SourceConfig): String =
        // The source part leaves the password out, as AppUtils.sourceFingerprint does.
        sha256(listOf(id, generation, name, AppUtils.sourceFingerprint(config)).joinToString("|"))

    private fun sha256(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
}
