package app.ui

import app.home.SourceConfig
import app.listpin.PinStore
import dev.valvitix.prototype.GrnApplication
import org.json.JSONObject

/**
 * Applies one list command from the management server to the saved lists, the way the local
 * screens change them: add and edit save the source (list limit and free-source rule included),
 * rename renames, refresh marks the list for loading again and delete removes it. It answers
 * "success", or "conflict" when the lists or the list's PIN changed since the job was checked.
 */
internal class CommandExecutor(private val app: GrnApplication) {

    fun execute(command: JSONObject, token: String, isCurrent: () -> Boolean, pinRevision: Long?): String {
        // Only the holder of the import reservation may change the lists.
        check(app.settings.isReservedBy(token))
        val op = command.getString("op")
        if (!isCurrent()) return "conflict"
        val repository = app.repository
        if (op == "add") {
            repository.saveSource(parseSource(command), null, null, command.getString("name").trim(), null)
            return "success"
        }
        val sourceId = command.getString("sourceId")
        // A job checked against a PIN revision is applied only while the list still has it.
        if (pinRevision != null && PinStore.runLocked { app.pinStore.readRevision(sourceId) } != pinRevision) return "conflict"
        when (op) {
            "edit" -> repository.saveSource(parseSource(command), sourceId, command.getString("generation"), null, null)
            "rename" -> repository.renameGeneration(sourceId, command.getString("generation"), command.getString("name").trim())
            "refresh" -> repository.updateGeneration(sourceId, command.getString("generation"))
            "delete" -> repository.removeSource(sourceId)
            else -> throw IllegalArgumentException(op)
        }
        return "success"
    }

    // The command's source object; validate throws for an unknown kind or a bad address.
    private fun parseSource(command: JSONObject): SourceConfig = command.getJSONObject("source").run {
        SourceConfig(getString("kind"), getString("address"), optString("username"), optString("password")).also(SourceConfig::validate)
    }
}
