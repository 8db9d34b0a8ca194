/*
 * The parts of TaggedHolder.kt that the app uses: the Xtream request (kind 11) and session (kind
 * 10) holders, the portal session (kind 3), the line reader (kind 6), the hidden-category filter
 * that AppContainer builds, and readJsonMap. R8 merged them with AppCompat TintTypedArray and media3
 * internals (audio processor chain, caption outputs, extractor sniffing, segment templates) that
 * nothing constructs; TaggedHolder.kt stays beside this file as it came, out of the build.
 */
package app.ui.categories

import android.database.DatabaseUtils
import app.config.DispatchFunction
import app.home.JsonStreamReader
import app.iptv.ApiAction
import app.iptv.CatalogBuilder
import app.fileio.FileOperationException
import app.iptv.ParseResult
import app.iptv.NetworkSource
import app.iptv.XtreamFetcher
import app.iptv.XtreamEndpoints
import app.portal.PortalException
import app.streams.CategoriesParser
import java.io.BufferedReader
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.ArrayDeque
import java.util.NoSuchElementException
import java.util.concurrent.CancellationException
import org.json.JSONException
import org.json.JSONObject

// Holds up to three values whose meaning depends on [kind].
class TaggedHolder {

    @JvmField
    val kind: Int

    @JvmField
    var first: Any? = null

    @JvmField
    var second: Any? = null

    @JvmField
    var third: Any? = null

    constructor(
        source: NetworkSource,
        provider: ApiAction,
        cat: String?,
    ) {
        this.kind = 11
        this.first = source
        this.second = provider
        this.third = cat
        source.validate()
        // The source is validated before its kind is checked.
        require(source.kind == "xtream") { "Expected a Xtream source" }
        if (provider.param != null) {
            // The identifier must be one or more ASCII digits over the whole string; an empty
            // string is rejected.
            require(cat != null && cat.matches(Regex("[0-9]+"))) { "Invalid content identifier" }
        } else {
            require(cat == null) { "Unexpected content identifier" }
        }
    }

    @Throws(JSONException::class, IOException::class)
    fun postPortalRequest(op: String, payload: JSONObject): JSONObject {
        // The device comes from first and the session from third, matching the order of the
        // three-string constructor; second is used as the bearer token.
        payload.put("device", this.first as String).put(
            "session",
            this.third as String,
        )
        val httpURLConnection =
            URL("https://portal.example/portal.php?op=".plus(op)).openConnection()
                as HttpURLConnection
        // With redirects off, a 3xx reaches the status check below instead of being followed with
        // the bearer header.
        httpURLConnection.instanceFollowRedirects = false
        httpURLConnection.connectTimeout = 10000
        httpURLConnection.readTimeout = 10000
        httpURLConnection.requestMethod = "POST"
        httpURLConnection.doOutput = true
        httpURLConnection.setRequestProperty(
            "Authorization",
            "Bearer " + (this.second as String),
        )
        httpURLConnection.setRequestProperty("Content-Type", "application/json")
        httpURLConnection.setRequestProperty("Cache-Control", "no-store")
        try {
            val bytes = payload.toString().toByteArray(Charsets.UTF_8)
            // The declared length is the UTF-8 byte count, not the character count, so non-ASCII
            // payloads still match.
            httpURLConnection.setFixedLengthStreamingMode(bytes.size)
            httpURLConnection.outputStream.use { it.write(bytes) }
            val responseCode = httpURLConnection.responseCode
            // Any status outside 200–299 fails, including 3xx, because redirects are not followed.
            if (200 > responseCode || responseCode >= 300) {
                throw PortalException("Portal request failed")
            }
            val response = httpURLConnection.inputStream.bufferedReader(Charsets.UTF_8).use { reader ->
                val buffer = StringBuilder()
                val chars = CharArray(4096)
                while (true) {
                    val read = reader.read(chars)
                    if (read < 0) {
                        break
                    }
                    // Checked before appending, so the body is capped at 65536 characters; exactly
                    // 65536 is accepted.
                    if (buffer.length + read > 65536) {
                        throw IOException("Portal response too large")
                    }
                    buffer.appendRange(chars, 0, read)
                }
                JSONObject(buffer.toString())
            }
            // The connection is disconnected on success and on every failure path below.
            httpURLConnection.disconnect()
            return response
        } catch (th: Throwable) {
            httpURLConnection.disconnect()
            throw th
        }
    }

    @Throws(IOException::class)
    fun nextLine(): String {
        if (!this.hasNextLine()) {
            throw NoSuchElementException()
        }
        val d = this.third as String
        this.third = null
        return d
    }

    @Throws(FileOperationException::class)
    fun loadStreams(client: () -> Unit, catalog: (Any?) -> Any?): ParseResult {
        val source = this.first as NetworkSource
        source.validate()
        client()
        // Authentication runs first, and a false result stops loading before any catalog request.
        val authenticated = runWithSession(ApiAction.AUTHENTICATE, client, DispatchFunction(this)) as Boolean
        if (!authenticated) {
            throw FileOperationException("Source authentication rejected")
        }
        val categories: Map<*, *> = try {
            runWithSession(ApiAction.LIVE_CATEGORIES, client, CategoriesParser(client, this, 1)) as Map<*, *>
        } catch (throwable: Exception) {
            // CancellationException is a subclass of IllegalStateException, so it is tested first
            // to keep cancellation from being read as an empty category list.
            if (throwable is CancellationException || (throwable !is IOException && throwable !is IllegalStateException)) {
                throw throwable
            }
            // Category failures from I/O or bad state do not stop loading; streams are then built
            // with no categories.
            emptyMap<Any?, Any?>()
        }
        // Position of each category in the received order.
        val categoryIndex = categories.keys.withIndex().associate { (it.value as String) to it.index }
        return runWithSession(
            ApiAction.LIVE_STREAMS,
            client,
            CatalogBuilder(client, this, catalog, categories, categoryIndex, 0),
        ) as ParseResult
    }

    fun runWithSession(
        action: ApiAction,
        client: () -> Unit,
        parser: Function1<*, *>,
    ): Any? = XtreamFetcher.execute(
        this.second as XtreamEndpoints,
        TaggedHolder(this.first as NetworkSource, action, null),
        client,
        parser,
    )

    @Throws(IOException::class)
    fun hasNextLine(): Boolean {
        val pending = this.second as ArrayDeque<*>
        // A buffered line in third is kept until nextLine takes it, so repeated calls do not
        // consume input.
        if ((this.third as String?) == null) {
            if (!pending.isEmpty()) {
                // Queued lines are served before the reader and are returned as stored, without
                // trimming or skipping blanks.
                this.third = pending.poll() as String
                return true
            }
            var line: String
            // Lines from the reader are trimmed, and blank ones are skipped; at end of stream
            // third is left null.
            do {
                val read = (this.first as BufferedReader).readLine()
                this.third = read
                if (read == null) {
                    return false
                }
                line = read.trim()
                this.third = line
            } while (line.isEmpty())
        }
        return true
    }

    fun buildWhereClause(tableName: String): String {
        val seriesIds = this.third as Set<String>
        val movieIds = this.second as Set<String>
        val liveIds = this.first as Set<String>
        // The table name is spliced into SQL, so only identifier characters are allowed.
        require(tableName.matches(Regex("[a-zA-Z_][a-zA-Z0-9_]*")))
        val conditions = buildList<String> {
            if (!liveIds.isEmpty()) {
                val joinSet = joinSet(liveIds)
                val stringBuilder = StringBuilder()
                stringBuilder.append("NOT (")
                stringBuilder.append(tableName)
                stringBuilder.append(".kind='live' AND ")
                stringBuilder.append(tableName)
                stringBuilder.append(".category IN (")
                stringBuilder.append(joinSet)
                stringBuilder.append("))")
                add(stringBuilder.toString())
            }
            if (!movieIds.isEmpty()) {
                val joinSet = joinSet(movieIds)
                val stringBuilder = StringBuilder()
                stringBuilder.append("NOT (")
                stringBuilder.append(tableName)
                stringBuilder.append(".kind='movie' AND ")
                stringBuilder.append(tableName)
                stringBuilder.append(".category IN (")
                stringBuilder.append(joinSet)
                stringBuilder.append("))")
                add(stringBuilder.toString())
            }
            if (!seriesIds.isEmpty()) {
                val joinSet = joinSet(seriesIds)
                val stringBuilder = StringBuilder()
                stringBuilder.append("NOT (")
                stringBuilder.append(tableName)
                // Both series rows and their episode rows carry the category that is hidden here.
                stringBuilder.append(".kind IN ('series','episode') AND ")
                stringBuilder.append(tableName)
                stringBuilder.append(".category IN (")
                stringBuilder.append(joinSet)
                stringBuilder.append("))")
                add(stringBuilder.toString())
                // Also hide episodes whose parent series lies in a hidden category.
                val stringBuilder2 = StringBuilder()
                stringBuilder2.append("(")
                stringBuilder2.append(tableName)
                stringBuilder2.append(".kind<>'episode' OR NOT EXISTS (SELECT 1 FROM channels cv_parent WHERE cv_parent.generation=")
                stringBuilder2.append(tableName)
                stringBuilder2.append(".generation AND cv_parent.kind='series' AND cv_parent.scope=")
                stringBuilder2.append(tableName)
                // A series without a parent is matched by its own identity, so episodes point at
                // the parent value or the identity.
                stringBuilder2.append(".scope AND (CASE WHEN cv_parent.parent='' THEN cv_parent.identity ELSE cv_parent.parent END)=")
                stringBuilder2.append(tableName)
                stringBuilder2.append(".parent AND cv_parent.category IN (")
                stringBuilder2.append(joinSet)
                stringBuilder2.append(")))")
                add(stringBuilder2.toString())
            }
        }
        val where = conditions.joinToString(" AND ")
        // With nothing hidden, the clause is the constant 1, which matches every row.
        return where.ifEmpty { "1" }
    }

    override fun toString(): String =
        if (kind == 11) {
            "XtreamRequest(" + (this.second as ApiAction) + ", [redacted])"
        } else {
            super.toString()
        }

    companion object {
        /**
         * Sorting makes the same set always produce the same clause text.
         */
        @JvmStatic
        fun joinSet(set: Set<String>): String = set.sorted().joinToString(",", transform = DatabaseUtils::sqlEscapeString)

        @Throws(IOException::class)
        @JvmStatic
        fun readJsonMap(reader: JsonStreamReader): LinkedHashMap<String, String> {
            val jsonReader = reader.jsonReader
            val map = LinkedHashMap<String, String>()
            reader.beginObject()
            while (jsonReader.hasNext()) {
                val key = jsonReader.nextName()
                // Token kinds with ordinal 0 or 1 are read as strings, ordinal 2 as a boolean
                // rendered as text, and all others are skipped.
                when (reader.peek().ordinal) {
                    // A repeated key keeps its first position in the map but takes the later
                    // value.
                    0, 1 -> map[key] = jsonReader.nextString()
                    2 -> map[key] = jsonReader.nextBoolean().toString()
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
            return map
        }
    }

    constructor(device: String, owner: String, session: String) {
        this.kind = 3
        this.first = device
        this.second = owner
        this.third = session
    }

    constructor(source: NetworkSource, endpoints: XtreamEndpoints) {
        this.kind = 10
        this.first = source
        this.second = endpoints
        this.third = XtreamEndpoints(source.address, source.username, source.password, 0)
    }

    constructor(deque: ArrayDeque<*>, reader: BufferedReader) {
        this.kind = 6
        this.second = deque
        this.first = reader
    }

    constructor(kind: Int) {
        this.kind = kind
    }

    constructor(first: Any?, second: Any?, third: Any?, kind: Int) {
        this.kind = kind
        this.first = first
        this.second = second
        this.third = third
    }
}
