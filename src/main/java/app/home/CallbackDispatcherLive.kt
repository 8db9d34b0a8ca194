package app.home

import android.util.JsonReader
import android.util.JsonToken
import android.widget.Button

import com.valvitix.direct.R

import app.guide.Programme
import app.importstate.SourceHelper

import dev.valvitix.prototype.HomeActivity

import app.ui.ImportState
import app.ui.LibraryViewModel
import app.ui.ThemeOption
import app.ui.VpnConnection
import app.ui.AppHelpers


// One function object whose behaviour is chosen by [kind]; [target] and [argument] are the captured values.
// The live part of CallbackDispatcher.kt (app.home): the kinds that project code constructs. Kind 2
// (kotlinx's handler dispatcher) and kind 26 (another version's import cancel, on a ContentLoader
// that no file holds) are selected by nothing; CallbackDispatcher.kt stays as it came, out of the build.
class CallbackDispatcher(@JvmField val kind: Int, @JvmField val target: Any?, @JvmField val argument: Any?) : (Any?) -> Any? {
  /**
   * Builds the JSON-parsing dispatcher (kind 0): the callback becomes target and the channel
   * becomes argument.
   */
  constructor(callback: () -> Unit, helper: SourceHelper, channel: SourceChannel) : this(0, callback, channel)
  @Suppress("UNCHECKED_CAST")
  override fun invoke(input: Any?): Any? {
    when (kind) {
      27 -> return (target as LibraryViewModel).run {
        val id = argument as String
        sessionManager.release(id)
        Unit
      }
      28 -> {
        (target as (Any?) -> Any?).invoke((argument as VpnConnection).state)
        return Unit
      }
      0 -> {
        val reader = input as JsonReader
        val programmes = mutableListOf<Programme>()
        reader.beginObject()
        while (reader.hasNext()) {
          // Only "epg_listings" is parsed and every other top-level key is skipped. A repeated key
          // appends its listings to the same list.
          if (reader.nextName() != "epg_listings") {
            reader.skipValue()
            continue
          }
          reader.beginArray()
          while (reader.hasNext()) {
            (target as () -> Unit).invoke()
            val fields = mutableMapOf<String, String>()
            reader.beginObject()
            while (reader.hasNext()) {
              val name = reader.nextName()
              when (reader.peek()) {
                // Numbers are read as strings, so timestamps may arrive either quoted or bare.
                // Nested objects and arrays are skipped.
                JsonToken.STRING, JsonToken.NUMBER -> fields[name] = reader.nextString()
                JsonToken.BOOLEAN -> fields[name] = reader.nextBoolean().toString()
                else -> reader.skipValue()
              }
            }
            reader.endObject()
            // Seconds become milliseconds, e.g. 1000 becomes 1000000. The `continue` runs after
            // endObject, so the reader stays positioned at the next listing.
            val start = fields["start_timestamp"]?.toLongOrNull()?.times(1000) ?: continue
            // stop_timestamp wins over end_timestamp. A listing with neither, or with an
            // unparseable value, is dropped.
            val stop = (fields["stop_timestamp"] ?: fields["end_timestamp"])?.toLongOrNull()?.times(1000) ?: continue
            // Zero-length and reversed listings are discarded.
            if (stop > start) programmes += Programme((argument as SourceChannel).epgId, start, stop, SourceHelper.decodeBase64(fields["title"] ?: ""), SourceHelper.decodeBase64(fields["description"] ?: ""))
          }
          reader.endArray()
        }
        reader.endObject()
        return programmes.sortedBy { it.start }
      }
      else -> {
        val activity = target as HomeActivity
        val button = argument as Button
        val option = input as ThemeOption
        AppHelpers.setThemeMode(activity, option)
        // Focus goes back to the button after the theme is applied.
        button.requestFocus()
        return Unit
      }
    }
  }
}
