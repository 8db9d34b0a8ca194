package app.ui

import app.home.SourceConfig
import dev.valvitix.prototype.GrnApplication
import org.json.JSONObject

/**
 * List commands in the JSON form that the add screen and the portal send: {"op":"add","name",
 * "source":{kind,address,username,password}}, or an op on a saved list that names its "sourceId"
 * and "generation". SourceSaveTask carries them out.
 */
class SourceCommands(val app: GrnApplication) {

    /**
     * Checks a command before anything is written: a known op, a name of at most 80 characters
     * without control characters, the ids of the saved list it acts on, and a valid source for add
     * and edit. With [revision], the saved list must still be at that revision.
     */
    fun validateCommand(command: JSONObject, revision: Long?) {
        val op = command.getString("op")
        require(op in OPERATIONS)
        if (op == "add" || op == "rename") {
            val name = command.getString("name").trim()
            require(name.length <= 80 && name.none { Character.isISOControl(it) })
        }
        if (op != "add") {
            val sourceId = command.getString("sourceId")
            command.getString("generation")
            if (revision != null) check(app.repository.getSavedSource(sourceId)?.revision == revision) { "Saved source changed" }
        }
        if (op == "add" || op == "edit") parseSource(command)
    }

    companion object {
        private val OPERATIONS = setOf("add", "edit", "rename", "refresh", "delete", "inspect")

        // The command's "source" object as a validated config; username and password may be absent.
        fun parseSource(command: JSONObject): SourceConfig {
            val source = command.getJSONObject("source")
            return SourceConfig(
                source.getString("kind"),
                source.getString("address"),
                source.optString("username"),
                source.optString("password"),
            ).also(SourceConfig::validate)
        }
    }
}
