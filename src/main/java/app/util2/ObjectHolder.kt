/*
 * Holds one kind tag and two untyped slots, primary and secondary, whose contents depend entirely
 * on which constructor built the instance. Each method casts those slots to the types its own role
 * needs, so it works only on a holder built for that role. The roles include encoded JSON records
 * kept in shared preferences, a paused player handed over by token on the main thread, binary
 * message encoding into a reused buffer, merging window insets across children, and reading
 * fixed-size table entries. Several methods replace or clear secondary as they run. holdPlayer
 * must come before takePlayer or releasePending can hand anything back.
 */
package app.util2

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Rect
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import androidx.media3.exoplayer.ExoPlayer

import dev.valvitix.prototype.GrnApplication

import com.google.android.gms.tasks.Task

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.IOException
import java.lang.reflect.Constructor
import java.nio.ByteBuffer
import java.util.Collections
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONException
import org.json.JSONObject

import app.network.uri.j_2
import c0.f1_2
import c0.h1_2
import c0.i1_2
import c0.j0_2
import c0.j1_2
import c0.r1_2
import c0.u_2
import c0.w0_2
import c1.i0_2
import c4.i_2
import g3.a0_2
import g3.b0_2
import g3.c0_2
import g3.e0_2
import app.util2.d_2
import q1.b1_2
import t3.k_2
import u1.p_2
import v0.g1_2
import v4.z0_2
import app.ui.he
import app.ui.qb
import y0.g0_2
import y0.t_2
import z0.q_2
import z0.r_2
import z1.n_2

import app.player.PendingPlayer
import app.source.StreamSource
import app.stream.StreamOptions
import app.stream.StreamSnapshot
import app.util.StringCodec

class ObjectHolder : t4.a_2, a0_2, p_2, u_2 {

    /**
     * Fixed by the constructor; toString branches on it, and the constructor that takes only a
     * kind uses it to choose the initial slot contents.
     */
    @JvmField
    val kind: Int

    /**
     * Untyped slot cast without checks, so calling a method meant for another role fails with
     * ClassCastException.
     */
    @JvmField
    var primary: Any? = null

    @JvmField
    var secondary: Any? = null

    constructor(kind: Int, primary: Any?, secondary: Any?) {
        this.kind = kind
        this.primary = primary
        this.secondary = secondary
    }

    /**
     * Takes secondary before primary; otherwise it fills the holder like the three-argument
     * constructor.
     */
    constructor(kind: Int, secondary: Any?, primary: Any?, swapped: Boolean) {
        this.kind = kind
        this.secondary = secondary
        this.primary = primary
    }

    constructor(context: Context) {
        kind = 0
        val service: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
        secondary = Executors.newSingleThreadExecutor()
        primary = context
        // Runs once right away and then once a day.
        service.scheduleAtFixedRate(e4.m_2(7, this), 0L, 86400L, TimeUnit.SECONDS)
    }

    /**
     * Collects "name=value" strings through add, and toString prints them after the simple class
     * name of the instance held here.
     */
    constructor(instance: Any?) {
        kind = 9
        secondary = instance
        primary = ArrayList<String>()
    }

    constructor(name: String, target: g.a_2, unused: i_2) {
        kind = 6
        secondary = name
        primary = target
    }

    constructor(application: GrnApplication) {
        kind = 26
        // Mode 0 opens the file privately; the codec in secondary encodes and decodes the stored
        // JSON for readRecords and putRecord.
        primary = application.getSharedPreferences("cloud_management_receipts", 0)
        secondary = StringCodec()
    }

    constructor(source: c5.a_2) {
        kind = 5
        primary = source
        val list = ArrayList<Any?>()
        secondary = list
        list.add(c5.b_2(source, intArrayOf(1)))
    }

    /**
     * Kind 13 prepares encode, kind 20 prepares holdPlayer and takePlayer, and kind 19 leaves both
     * slots null; any unlisted kind gets an empty map in primary and a null secondary, which
     * asUnmodifiableMap copies on first use.
     */
    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            4 -> {
                primary = HashMap<Any?, Any?>()
                secondary = c1.b_2.b
            }
            13 -> {
                // 512 is only the starting capacity. The DataOutputStream writes through to this
                // buffer, so encode can read the bytes back from it after a flush.
                val stream = ByteArrayOutputStream(512)
                primary = stream
                secondary = DataOutputStream(stream)
            }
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

    /**
     * A null listener leaves primary null, so dispatch posts nothing; a listener with a null
     * handler throws NullPointerException here.
     */
    constructor(handler: Handler?, listener: c1.c0_2?) {
        kind = 22
        // The handler is only required when there is a listener to call.
        primary = if (listener != null) handler!! else null
        secondary = listener
    }

    constructor(editText: EditText) {
        kind = 15
        primary = editText
        val watcher = o0.i_2(editText)
        secondary = watcher
        editText.addTextChangedListener(watcher)
        // The second null check inside the lock keeps two threads from both creating the shared
        // factory. The ChangeWatcher class lookup is tried before the factory is stored.
        if (o0.b_2.b == null) {
            val lock = o0.b_2.a
            synchronized(lock) {
                if (o0.b_2.b == null) {
                    val factory = o0.b_2()
                    try {
                        // Passing false loads the class without running its static initializers.
                        o0.b_2.c = Class.forName(
                            "android.text.DynamicLayout\$ChangeWatcher", false,
                            o0.b_2::class.java.classLoader
                        )
                    } catch (ignored: Throwable) {
                        // Left unset when the class can't be loaded.
                    }
                    o0.b_2.b = factory
                }
            }
        }
        editText.setEditableFactory(o0.b_2.b)
    }

    constructor(source: z0_2, types: IntArray) {
        kind = 24
        primary = v4.i0_2.j(source)
        secondary = types
    }

    constructor(container: k_2) {
        kind = 18
        secondary = container
        // The same Rect is overwritten on every call to d.
        primary = Rect()
    }

    constructor(extractor: c0_2) {
        kind = 10
        secondary = extractor
        // A 4-byte scratch array that c refills for each table entry.
        primary = x2.f_2(4, ByteArray(4))
    }

    constructor(loader: he) {
        kind = 25
        primary = loader
        // Records a failed lookup and also serves as the lock in createExtractor.
        secondary = AtomicBoolean(false)
    }

    override fun a(adjuster: g0_2, output: z1.p_2, idGenerator: e0_2) {}

    override fun c(data: t_2) {
        val extractor = secondary as c0_2
        val readers = extractor.h
        val bits = primary as x2.f_2
        if (data.z() == 0 && (data.z() and 0x80) != 0) {
            data.N(6)
            // Each entry is 4 bytes, so 12 bytes left after the 6-byte skip gives 3 entries.
            val count = data.a() / 4
            for (index in 0 until count) {
                data.k(bits.b as ByteArray, 0, 4)
                bits.n(0)
                // Each entry holds a 16-bit number, then 3 skipped bits, then 13 bits that are
                // skipped when the number is 0 and otherwise read as a pid.
                val programNumber = bits.h(16)
                bits.p(3)
                if (programNumber == 0) {
                    bits.p(13)
                } else {
                    val pid = bits.h(13)
                    // A pid that is already present keeps its reader; only new pids add one and
                    // raise the counter n.
                    if (readers.get(pid) == null) {
                        readers.put(pid, b0_2(e8.u_2(extractor, pid)))
                        extractor.n++
                    }
                }
            }
            // Drops entry 0 unless a_3 is 2.
            if (extractor.a_3 != 2) {
                readers.remove(0)
            }
        }
    }

    /**
     * Starts from the insets applied to this view, then lowers each side to the smallest value any
     * child reports. For example, an own left of 40 with children reporting 24 and 40 gives 24.
     * The result is rebuilt through a builder chosen by SDK level.
     */
    override fun d(view: View, original: r1_2): r1_2 {
        val container: ViewGroup = secondary as k_2
        var applied = original
        val platformInsets = applied.b()
        if (platformInsets != null) {
            val dispatched = j0_2.b(view, platformInsets)
            if (dispatched != platformInsets) {
                applied = r1_2.c(dispatched, view)
            }
        }
        val impl = applied.a
        // When m() is true the insets are returned unchanged and no child is visited.
        if (impl.m()) {
            return applied
        }
        val rect = primary as Rect
        rect.left = impl.j().a
        rect.top = impl.j().b
        rect.right = impl.j().c
        rect.bottom = impl.j().d
        val childCount = container.childCount
        // Keeps the smallest inset any child reports on each side.
        for (i in 0 until childCount) {
            val childInsets = w0_2.a(container.getChildAt(i), applied)
            val childImpl = childInsets.a
            rect.left = Math.min(childImpl.j().a, rect.left)
            rect.top = Math.min(childImpl.j().b, rect.top)
            rect.right = Math.min(childImpl.j().c, rect.right)
            rect.bottom = Math.min(childImpl.j().d, rect.bottom)
        }
        val left = rect.left
        val top = rect.top
        val right = rect.right
        val bottom = rect.bottom
        val sdk = Build.VERSION.SDK_INT
        val builder: j1_2 = if (sdk >= 30) {
            i1_2(applied)
        } else if (sdk >= 29) {
            h1_2(applied)
        } else {
            f1_2(applied)
        }
        builder.d(v.c_2.a(left, top, right, bottom))
        return builder.b()
    }

    fun add(value: Any?, name: String?) {
        // Any?.toString gives "null" for a null value, so the entry still appears in toString.
        val entry = androidx.recyclerview.widget.k_2.k(name, "=", value.toString())
        @Suppress("UNCHECKED_CAST")
        (primary as ArrayList<Any?>).add(entry)
    }

    @Throws(IOException::class)
    override fun f(uri: Uri, input: j_2): Any {
        // Parsing is delegated to the parser in primary; a null or empty key list in secondary
        // returns the parsed result without narrowing it.
        val manifest = (primary as p_2).f(uri, input) as n1.a_2
        val keys = secondary as List<Nothing>?
        return if (keys != null && keys.isNotEmpty()) manifest.a(keys) as n1.a_2 else manifest
    }

    @Throws(JSONException::class)
    fun readRecords(): JSONObject {
        // A missing key yields an empty object; a stored string that doesn't decode to valid JSON
        // throws JSONException.
        val string = (primary as SharedPreferences).getString("records", null)
        if (string != null) {
            return JSONObject((secondary as StringCodec).decode(string))
        }
        return JSONObject()
    }

    /**
     * Removes the callback from the dispatcher, and calls its a() first when it is the current
     * one. It then unregisters this holder from the callback and runs and clears the callback's
     * change hook.
     */
    fun cancel() {
        val dispatcher = secondary as b.a0_2
        val callbacks = dispatcher.b_3
        val callback = primary as b.b0_2
        callbacks.remove(callback)
        if (dispatcher.c == callback) {
            callback.a()
            dispatcher.c = null
        }
        callback.b.remove(this)
        val onChanged = callback.c
        if (onChanged != null) {
            (onChanged as d7.a_2).invoke()
        }
        callback.c = null
    }

    fun releasePending() {
        val pending = secondary as PendingPlayer?
        secondary = null
        if (pending != null) {
            val player = pending.player
            if (player != null) {
                (player as i0_2).p0()
            }
        }
    }

    /**
     * The layout is the first string's bytes, a zero byte, the second string, a zero byte, two
     * 8-byte longs, then the raw bytes. With "ab", "c" and 3 raw bytes that is 2+1+1+1+8+8+3 = 24
     * bytes.
     */
    fun encode(message: k2.a_2): ByteArray {
        val output = secondary as DataOutputStream
        val buffer = primary as ByteArrayOutputStream
        // Discards the previous message so the returned array holds only this one.
        buffer.reset()
        try {
            output.writeBytes(message.a)
            output.writeByte(0)
            output.writeBytes(message.b)
            output.writeByte(0)
            output.writeLong(message.c)
            output.writeLong(message.d)
            output.write(message.e)
            output.flush()
            return buffer.toByteArray()
        } catch (e: IOException) {
            throw RuntimeException(e)
        }
    }

    /**
     * Once a ClassNotFoundException has set the flag, later calls return null without another
     * lookup. Other lookup failures are rethrown and leave the flag unset, so the next call tries
     * again.
     */
    fun createExtractor(vararg args: Any?): n_2? {
        val failed = secondary as AtomicBoolean
        val constructor: Constructor<*>? = synchronized(failed) {
            if (!(secondary as AtomicBoolean).get()) {
                try {
                    (primary as he).a()
                } catch (e: ClassNotFoundException) {
                    // Remembers that the extension is absent so it isn't looked up again.
                    (secondary as AtomicBoolean).set(true)
                    null
                } catch (e: Exception) {
                    throw RuntimeException("Error instantiating extension", e)
                }
            } else {
                null
            }
        }
        if (constructor == null) {
            return null
        }
        try {
            return constructor.newInstance(*args) as n_2
        } catch (e: Exception) {
            throw IllegalStateException("Unexpected error creating extractor", e)
        }
    }

    @Synchronized
    fun asUnmodifiableMap(): Map<*, *> {
        if (secondary as Map<*, *>? == null) {
            // Copies primary on the first call and caches the copy, so later changes to primary
            // don't show up in the map.
            secondary = Collections.unmodifiableMap(HashMap<Any?, Any?>(primary as HashMap<*, *>))
        }
        return secondary as Map<*, *>
    }

    fun holdPlayer(position: Long, snapshot: StreamSnapshot, options: StreamOptions?, player: ExoPlayer): String {
        // Throws IllegalStateException when called off the main thread.
        check(Looper.myLooper() == Looper.getMainLooper())
        releasePending()
        (player as f2.e_2).pause()
        val token = UUID.randomUUID().toString()
        val pending = PendingPlayer(token, position, snapshot, options, player)
        secondary = pending
        (primary as Handler).postDelayed(v1.d_2(28, this, pending), 8000L)
        return token
    }

    fun deliverResult(result: z.d_2) {
        val handler = secondary as Handler
        val callback = primary as o0.a_2
        val status = result.b
        // Status 0 posts the typeface to the callback; any other status is posted instead.
        if (status == 0) {
            val typeface: Typeface = result.a
            handler.post(z4.b_2(12, callback, typeface))
            return
        }
        handler.post(e4.m_2(callback, status))
    }

    override fun onComplete(task: Task<*>) {
        @Suppress("UNCHECKED_CAST")
        ((secondary as c6.c_2).e as MutableMap<Any?, Any?>).remove(primary as t4.e_2)
    }

    @Synchronized
    fun putRecord(value: JSONObject) {
        // Rewrites the whole object on each call. With 129 records after the put, the first key in
        // iteration order that is neither the new id nor "running" is removed. If every key is
        // exempt the loop breaks and more than 128 remain.
        val records = readRecords()
        val id = value.getString("id")
        records.put(id, value)
        // Keeps at most 128 records, never dropping the new one or a running one.
        while (records.length() > 128) {
            val iterator = records.keys()
            val oldest = iterator.asSequence().firstOrNull { key ->
                !(key == id || records.getJSONObject(key).optString("state") == "running")
            } ?: break
            records.remove(oldest)
        }
        val editor = (primary as SharedPreferences).edit()
        val codec = secondary as StringCodec
        val json = records.toString()
        // commit writes synchronously; a failed write throws IllegalStateException.
        check(editor.putString("records", codec.encode(json)).commit())
    }

    // Hands back the held player only for the same token and request on a live stream.
    fun takePlayer(token: String?, position: Long, snapshot: StreamSnapshot?, options: StreamOptions?): ExoPlayer? {
        check(Looper.myLooper() == Looper.getMainLooper())
        val pending = secondary as PendingPlayer?
        if (pending != null) {
            val player = pending.player
            if (token != null && token == pending.token) {
                // A matching token always clears the held player. If any other field differs, the
                // player is released rather than returned; a wrong token leaves it held.
                secondary = null
                if (pending.position == position && pending.snapshot == snapshot &&
                    pending.options == options && (snapshot!!.source as StreamSource).type == "live"
                ) {
                    return player
                }
                (player as i0_2).p0()
            }
        }
        return null
    }

    fun track(type: Int): z1.e0_2 {
        val types = primary as IntArray
        // The first matching type wins. An unmatched type is logged and gets a new z1.l_2 instead
        // of an exception.
        for (i in types.indices) {
            if (type == types[i]) {
                return (secondary as Array<b1_2>)[i]
            }
        }
        y0.a_2.g("BaseMediaChunkOutput", "Unmatched track of type: $type")
        return z1.l_2()
    }

    @Synchronized
    fun nextUnacknowledged(): JSONObject? {
        // Returns the first record in key order whose "ack" is missing or false.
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

    fun updateFromList(list: ArrayList<*>) {
        // Every entry whose a is 1 overwrites secondary, so the last one wins. A failed parse
        // stores null, and a list with no such entry leaves secondary unchanged.
        for (i in 0 until list.size) {
            if ((list[i] as q_2).a == 1) {
                val entry = list[i] as q_2
                var parsed: r_2? = null
                try {
                    parsed = r_2(entry)
                } catch (ignored: z0.p_2) {
                    // Stored as null when the entry can't be parsed.
                }
                secondary = parsed
            }
        }
    }

    override fun toString(): String {
        when (kind) {
            9 -> {
                // Produces strings such as "Name{a=1, b=2}", with no separator after the last
                // entry.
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

    fun dispatch(value: g1_2) {
        val handler = primary as Handler?
        if (handler != null) {
            handler.post(qb(4, this, value))
        }
    }

    companion object {
        @JvmField
        var instance: ObjectHolder? = null

        @JvmStatic
        fun replaceState(holder: ObjectHolder, state: c1.b_2) {
            // Iterates a copy of the map. A non-null key throws ClassCastException, and any key
            // list on which the new and current states differ throws NullPointerException. Only
            // when every entry passes is secondary replaced.
            for (entry in HashMap<Any?, Any?>(holder.primary as HashMap<*, *>).entries) {
                if (entry.key != null) {
                    throw ClassCastException()
                }
                val value = entry.value as List<*>
                if (filterKeys(state, value) != filterKeys(holder.secondary as c1.b_2, value)) {
                    throw NullPointerException()
                }
            }
            holder.secondary = state
        }

        @JvmStatic
        fun filterKeys(state: c1.b_2, keys: List<*>): c1.b_2 {
            val source = state.a
            val map = HashMap(source)
            val set = HashSet<Any?>(keys)
            for (key in source.keys) {
                if (!set.contains(key)) {
                    map.remove(key)
                }
            }
            return c1.b_2(map)
        }

        @JvmStatic
        fun getAppSetPreferences(context: Context): SharedPreferences {
            // Mode 0 opens the file privately.
            return context.getSharedPreferences("app_set_id_storage", 0)
        }

        @JvmStatic
        @Throws(d_2::class)
        fun storeLastUsedTime(context: Context) {
            val preferences = getAppSetPreferences(context)
            val currentTimeMillis = System.currentTimeMillis()
            // commit writes synchronously; a failed write is logged and rethrown as d_2.
            if (!preferences.edit().putLong("app_set_id_last_used_time", currentTimeMillis).commit()) {
                Log.e("AppSet", "Failed to store app set ID last used time for App ${context.packageName}")
                throw d_2("Failed to store the app set ID last used time.")
            }
        }
    }
}
