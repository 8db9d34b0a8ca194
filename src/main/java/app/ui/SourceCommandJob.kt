/*
 * Runs one source command, given as JSON: it validates the command, reads and checks a saved
 * source's encrypted config for an inspect request, or works out the display name. Each method
 * uses only the activity's application and the command.
 */
package app.ui

import app.background.KeyStoreCipher
import app.home.SourceConfig
import com.valvitix.direct.R
import dev.valvitix.prototype.GrnApplication
import dev.valvitix.prototype.PortalActivity
import org.json.JSONObject

/** Background jobs for source commands — validation, inspection, naming. */
class SourceCommandJob(
    private val activity: PortalActivity,
    private val command: JSONObject
) {

    // SourceCommands holds nothing but the application (PortalCommand builds the screen's one the
    // same way), so each job makes its own.
    fun runValidation() {
        SourceCommands(activity.application as GrnApplication).validateCommand(command, null)
    }

    fun inspectSource(): ByteArray {
        val commands = SourceCommands(activity.application as GrnApplication)
        val cmd = command

        // Validation, the op check and the read share one non-exclusive transaction, which is
        // ended in finally on return or throw.
        val db = commands.app.repository.readableDatabase
        db.beginTransactionNonExclusive()
        try {
            commands.validateCommand(cmd, null)
            require(cmd.getString("op") == "inspect")

            val cursor = db.rawQuery(
                "SELECT config FROM saved_sources WHERE id=? AND current_generation=?",
                arrayOf(
                    cmd.getString("sourceId"),
                    cmd.getString("generation")
                )
            )
            val provider: String
            val item: SourceConfig
            cursor.use {
                // A wrong id or an outdated generation matches no row, and check throws
                // IllegalStateException.
                check(it.moveToFirst())
                val cipher = KeyStoreCipher()
                // kind and address are required keys, while a missing username or password becomes
                // an empty string through optString.
                val json = cipher.decrypt(it.getString(0))
                val obj = JSONObject(json)
                provider = obj.getString("kind")
                item = SourceConfig(
                    provider,
                    obj.getString("address"),
                    obj.optString("username"),
                    obj.optString("password")
                )
                item.validate()
            }

            // Kinds other than m3u and xtream throw IllegalArgumentException, after validate has
            // already run.
            require(provider in arrayOf("m3u", "xtream"))

            return JSONObject()
                .put("sourceId", cmd.getString("sourceId"))
                .put("generation", cmd.getString("generation"))
                .put("source", JSONObject(item.toJson()))
                .toString()
                .toByteArray(Charsets.UTF_8)
        } finally {
            db.endTransaction()
        }
    }

    fun resolveSourceName(): String {
        val app = activity.application as GrnApplication
        val cmd = command

        // Other ops fall back to a 1-based position when no name is stored. Example: a source at
        // index 2 in listSources gives number 3, and an unlisted id makes check throw.
        return if (cmd.getString("op") == "add") {
            cmd.getString("name").trim()
        } else {
            val sourceId = cmd.getString("sourceId")
            app.repository.lookupSourceName(sourceId)
                ?: run {
                    val position = app.repository.listSources()
                        .indexOfFirst { it.third == sourceId }
                    check(position >= 0)
                    app.getString(R.string.home_saved_list_number, position + 1)
                }
        }
    }
}
