package app.importstate

import android.content.Context
import app.background.KeyStoreCipher
import app.home.SourceConfig
import org.json.JSONObject

/** Where a recorded import failure stands: as recorded, or queued again from the diagnostic screen. */
enum class FailureState { FAILED, QUEUED }

/** One recorded import failure: its id (the diagnostic_failure_id extra), what the check found and for which source. */
data class FailureEntry(val id: String, val outcome: ImportOutcome, val state: FailureState, val message: String?)

/**
 * The import-failure store that DiagnosticActivity reads by the failure id it was opened with. The
 * entries hold the list's address and credentials, so each is kept encrypted, like the
 * diagnostic alternatives.
 */
class ImportFailures(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences("import_failures", 0)
    private val cipher = KeyStoreCipher()

    /** Null when no failure has this id or its entry can no longer be read. */
    fun loadEntry(id: String): FailureEntry? = runCatching {
        val json = JSONObject(cipher.decrypt(preferences.getString(id, null) ?: return null))
        val source = SourceConfig(json.getString("kind"), json.getString("address"), json.optString("username"), json.optString("password"))
        val result = CheckResult(CheckStatus.valueOf(json.getString("status")), json.optBoolean("vpn"), if (json.has("code")) json.getInt("code") else null)
        FailureEntry(id, ImportOutcome(result, source), FailureState.valueOf(json.optString("state", FailureState.FAILED.name)), if (json.has("message")) json.getString("message") else null)
    }.getOrNull()

    /** The check result and source of the failure, or null once it has expired. */
    fun details(id: String): ImportOutcome? = loadEntry(id)?.outcome

    fun setState(state: FailureState, id: String, message: String?) {
        val entry = loadEntry(id) ?: return
        val source = entry.outcome.source
        val result = entry.outcome.result
        val json = JSONObject().put("kind", source.kind).put("address", source.address).put("username", source.username)
            .put("password", source.password).put("status", result.status.name).put("vpn", result.onVpn).put("state", state.name)
        result.code?.let { json.put("code", it) }
        message?.let { json.put("message", it) }
        check(preferences.edit().putString(id, cipher.encrypt(json.toString())).commit())
    }

    /** Drops the failure with this id; null drops every recorded failure. */
    fun clearByKind(id: String?) {
        val editor = preferences.edit()
        if (id == null) editor.clear() else editor.remove(id)
        check(editor.commit())
    }
}
