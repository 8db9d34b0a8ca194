/*
 * The parts of ObjectHolder.kt that the app uses. R8 merged them with copies of library and ad-SDK internals
 * that no project code reaches; ObjectHolder.kt stays beside this file as it came, out of the build.
 * Left there too: the Context constructor (kind 0, Play services' daily app-set job e4.m_2) and the
 * (Handler, ExoPlayerImpl listener) constructor (kind 22); nothing constructs either.
 */
package app.util2

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper

import androidx.media3.exoplayer.ExoPlayer

import dev.valvitix.prototype.GrnApplication

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.util.Collections
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

import org.json.JSONException
import org.json.JSONObject

import app.background.KeyStoreCipher
import app.dispatch.DispatchRunnable
import app.home.SourceChannel
import app.ui.PendingPlayback

/**
 * Each constructor sets kind and decides what primary and secondary hold; every method casts them
 * to the types for one kind, so calling a method on a holder of another kind throws
 * ClassCastException.
 */
class ObjectHolder {

    @JvmField
    val kind: Int

    @JvmField
    var primary: Any? = null

    @JvmField
    var secondary: Any? = null

    constructor(kind: Int, primary: Any?, secondary: Any?) {
        this.kind = kind
        this.primary = primary
        this.secondary = secondary
    }

    constructor(kind: Int, secondary: Any?, primary: Any?, swapped: Boolean) {
        this.kind = kind
        this.secondary = secondary
        this.primary = primary
    }

    constructor(instance: Any?) {
        kind = 9
        secondary = instance
        primary = ArrayList<String>()
    }

    constructor(application: GrnApplication) {
        kind = 26
        primary = application.getSharedPreferences("cloud_management_receipts", Context.MODE_PRIVATE)
        secondary = KeyStoreCipher()
    }

    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            13 -> {
                val stream = ByteArrayOutputStream(512)
                primary = stream
                secondary = DataOutputStream(stream)
            }
            // Kind 19 leaves both slots null.
            19 -> {
            }
            20 -> {
                primary = Handler(Looper.getMainLooper())
            }
            21 -> {
                primary = ByteBuffer.allocateDirect(500)
            }
            else -> {
                primary = HashMap<Any?, Any?>()
            }
        }
    }

    fun add(value: Any?, name: String?) {
        // Entries take the form name=value. A null value is written as "null".
        val entry = name + "=" + value.toString()
        @Suppress("UNCHECKED_CAST")
        (primary as ArrayList<Any?>).add(entry)
    }

    @Throws(JSONException::class)
    fun readRecords(): JSONObject {
        // A missing "records" value gives an empty object; a decoded value that isn't a JSON
        // object throws JSONException.
        val string = (primary as SharedPreferences).getString("records", null)
        if (string != null) {
            return JSONObject((secondary as KeyStoreCipher).decrypt(string))
        }
        return JSONObject()
    }

    fun releasePending() {
        val pending = secondary as PendingPlayback?
        secondary = null
        if (pending != null) {
            val player = pending.player
            if (player != null) {
                player.release()
            }
        }
    }

    /**
     * The copy is made on the first call only; later changes to primary are not seen by the
     * returned map.
     */
    @Synchronized
    fun asUnmodifiableMap(): Map<*, *> {
        if (secondary as Map<*, *>? == null) {
            secondary = Collections.unmodifiableMap(HashMap<Any?, Any?>(primary as HashMap<*, *>))
        }
        return secondary as Map<*, *>
    }

    /**
     * Only one player is held at a time: any earlier one is released first. The held player is
     * paused and a task posted to run after 8 seconds.
     */
    fun holdPlayer(position: Long, snapshot: Pair<*, *>, options: Triple<*, *, *>, player: ExoPlayer): String {
        check(Looper.myLooper() == Looper.getMainLooper())
        releasePending()
        player.pause()
        val token = UUID.randomUUID().toString()
        val pending = PendingPlayback(token, position, snapshot, options, player)
        secondary = pending
        (primary as Handler).postDelayed(DispatchRunnable(28, this, pending), 8000L)
        return token
    }

    @Synchronized
    fun putRecord(value: JSONObject) {
        val records = readRecords()
        val id = value.getString("id")
        records.put(id, value)
        // Keeps at most 128 records, never dropping the new one or a running one.
        while (records.length() > 128) {
            val iterator = records.keys()
            // Picks the first key in iteration order that is neither the new id nor a running
            // record; if none qualifies the loop stops, so more than 128 records can remain.
            val oldest = iterator.asSequence().firstOrNull { key ->
                !(key == id || records.getJSONObject(key).optString("state") == "running")
            } ?: break
            records.remove(oldest)
        }
        val editor = (primary as SharedPreferences).edit()
        val codec = secondary as KeyStoreCipher
        val json = records.toString()
        // commit() writes synchronously; a failed write throws IllegalStateException from check.
        check(editor.putString("records", codec.encrypt(json)).commit())
    }

    // Hands back the held player only for the same token and request on a live stream.
    fun takePlayer(token: String?, position: Long, snapshot: Pair<*, *>?, options: Triple<*, *, *>?): ExoPlayer? {
        check(Looper.myLooper() == Looper.getMainLooper())
        val pending = secondary as PendingPlayback?
        if (pending != null) {
            val player = pending.player
            // A missing or different token leaves the held player in place. A matching token
            // always empties the slot and releases the player unless the request matches.
            if (token != null && token == pending.token) {
                secondary = null
                if (pending.channelId == position && pending.snapshot == snapshot &&
                    pending.selection == options && (snapshot!!.second as SourceChannel).kind == "live"
                ) {
                    return player
                }
                player.release()
            }
        }
        return null
    }

    /**
     * Records lacking "ack" count as unacknowledged; the first in key order is returned.
     */
    @Synchronized
    fun nextUnacknowledged(): JSONObject? {
        val records = readRecords()
        val iterator = records.keys()
        for (key in iterator.asSequence()) {
            val record = records.getJSONObject(key)
            if (!record.optBoolean("ack", false)) {
                return record
            }
        }
        return null
    }

    override fun toString(): String {
        when (kind) {
            9 -> {
                // Prints as, for example, Name{a=1, b=2} from the entries added with add.
                val builder = StringBuilder(100)
                builder.append(secondary!!.javaClass.simpleName)
                builder.append('{')
                val entries = primary as ArrayList<*>
                val size = entries.size
                for (i in 0 until size) {
                    builder.append(entries[i] as String)
                    if (i < size - 1) {
                        builder.append(", ")
                    }
                }
                return builder.append('}').toString()
            }
            else -> return super.toString()
        }
    }

    companion object {
        @JvmField
        var instance: ObjectHolder? = null

        @JvmStatic
        fun getAppSetPreferences(context: Context): SharedPreferences {
            return context.getSharedPreferences("app_set_id_storage", Context.MODE_PRIVATE)
        }
    }
}
