/*
 * Wraps one SharedPreferences file chosen by the constructor: a per-parameter category-visibility
 * file, the app-wide track memory, or list pins. Track memory keeps a newline-separated order list
 * under _order, which lets updateEntry drop the oldest channel entries once more than 300 are
 * stored.
 */
package app.background

import android.content.Context
import android.content.SharedPreferences
import app.home.SourceChannel
import app.ui.AppHelpers
import app.ui.TrackEntry
import java.security.MessageDigest

class PrefStore {
    val prefs: SharedPreferences

    constructor(context: Context, param: String) {
        prefs = context.getSharedPreferences("category_visibility_$param", Context.MODE_PRIVATE)
    }

    fun getValue(key: String) = prefs.getString(key, null)

    fun getStringSet(sourceId: String, kind: String): Set<String> {
        // Copies the set so callers do not hold the instance that SharedPreferences returns, and a
        // missing key yields an empty set.
        return prefs.getStringSet(hashKey(sourceId, kind), emptySet())!!.toSet()
    }

    fun putValue(key: String, value: String) = prefs.edit().putString(key, value).commit()

    /**
     * Stores the chosen audio/subtitle tracks for a channel, keeping only the 300 most recent entries.
     */
    fun updateEntry(channel: SourceChannel, transform: (TrackEntry) -> TrackEntry) {
        val key = AppHelpers.getChannelKey(channel)
        val entry = AppHelpers.parseTrackEntry(prefs.getString(key, null)) ?: TrackEntry(null, null)
        val updated = transform(entry)
        val edit = prefs.edit()
        val also2 = updated.audio
        val subtitle = updated.subtitles
        // When both tracks are null the entry is removed, and otherwise a null track is stored as
        // empty; for example, audio en with no subtitles becomes a=en;s=.
        if (also2 == null && subtitle == null) edit.remove(key) else edit.putString(key, "a=${also2 ?: ""};s=${subtitle ?: ""}")
        // Drops the key from its old position, so the update moves it to the newest end.
        val order = (prefs.getString("_order", "") ?: "").split('\n').filter { it.isNotEmpty() && it != key }.toMutableList()
        if (also2 != null || subtitle != null) order.add(key)
        // Evicts from the oldest end and deletes those entries too; for example, 300 stored keys
        // plus a new one removes the first key.
        while (order.size > 300) edit.remove(order.removeAt(0))
        edit.putString("_order", order.joinToString("\n")).commit()
    }

    constructor(context: Context, variant: Int) {
        prefs = when (variant) {
            1 -> context.applicationContext.getSharedPreferences("track_memory", Context.MODE_PRIVATE)
            else -> context.getSharedPreferences("list_pins", Context.MODE_PRIVATE)
        }
    }

    companion object {
        /**
         * Key of the hidden-category set: hex SHA-256 of the source id plus the content kind.
         */
        @JvmStatic
        fun hashKey(u: String, fmt: String): String {
            // Any kind other than live, movie or series throws IllegalArgumentException.
            require(fmt in setOf("live", "movie", "series"))
            // Each digest byte becomes two hex digits, giving 64 characters before the colon and
            // kind.
            return MessageDigest.getInstance("SHA-256").digest(u.toByteArray()).joinToString("") { "%02x".format(it) } + ":" + fmt
        }
    }
}
