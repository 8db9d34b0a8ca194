/*
 * Packs many unrelated helpers into one class with three untyped slots. Each constructor fills the
 * slots and fixes kind, and each method casts the slots back to the types that constructor stored.
 * The helpers cover an audio processor chain, caption track setup, Xtream source requests and live
 * catalog loading, a portal JSON client, extractor selection by sniffing, a line reader with a
 * pushback deque, styled-attribute lookups, an SQL filter built from hidden category sets, string
 * template formatting and a keyed value tracker. A method only works on a holder built by the
 * matching constructor; on any other kind it fails on a cast or reads unrelated data. Several
 * methods write back into the slots, so the lookahead line, chosen extractor, current Track,
 * cached TypedValue and tracked values persist between calls on one instance.
 */
package app.ui.categories

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.TypedArray
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.k_2
import app.audio.AudioFormat
import app.audio.AudioProcessor
import app.audio.SpeedProcessor
import app.audio.effects.SilenceSkippingProcessor
import app.auth.AuthResponseParser
import app.base.DataReader
import app.base.FontCallback
import app.callbacks.QueueConsumer
import app.captions.MessageQueue
import app.collect.CollectionChecks
import app.collect.FrozenList
import app.collect.ListBuilder
import app.font.Fonts
import app.home.CatalogSink
import app.home.JsonStreamReader
import app.iptv.ApiAction
import app.iptv.CatalogBuilder
import app.fileio.FileOperationException
import app.iptv.LiveCatalog
import app.iptv.NetworkSource
import app.iptv.SourceCredentials
import app.iptv.XtreamEndpoints
import app.media.Format
import app.media.FormatBuilder
import app.media.MimeTypes
import app.playback.Connection
import app.playback.Extractor
import app.playback.ExtractorsFactory
import app.playback.Track
import app.playback.TrackOutput
import app.portal.PortalException
import app.source.ExtractorOutput
import app.source.UnrecognizedFormatException
import app.streams.CategoriesParser
import app.sync.ApiEndpoint
import app.text.ValueTransform
import app.ts.TrackIdGenerator
import app.util3.DrawableUtil
import io.appmetrica.analytics.impl.hp
import java.io.BufferedReader
import java.io.EOFException
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.ArrayDeque
import java.util.Locale
import java.util.NoSuchElementException
import java.util.concurrent.CancellationException
import org.json.JSONException
import org.json.JSONObject

// Holds up to three values whose meaning depends on [kind].
class TaggedHolder {

    /**
     * Set once by the constructor and never changed; only toString reads it, to pick the kind-11
     * text.
     */
    @JvmField
    val kind: Int

    /**
     * Slots are reassigned by extract, nextLine, hasNextLine, getFont and update, so their
     * contents can change after construction.
     */
    @JvmField
    var first: Any? = null

    @JvmField
    var second: Any? = null

    @JvmField
    var third: Any? = null

    /**
     * Caption setup: second is an array of outputs with one entry per caption format, all null
     * until configureCaptions fills each index.
     */
    constructor(captions: List<*>) {
        this.kind = 5
        this.first = captions
        this.second = arrayOfNulls<TrackOutput>(captions.size)
        this.third = MessageQueue(QueueConsumer(12, this))
    }

    /**
     * Builds a processor chain that is the given processors followed by a silence-skipping stage
     * and then a speed stage. For example, with two processors the chain has length 4, and indices
     * 2 and 3 hold the new stages, which are also kept in second and third.
     */
    constructor(processors: Array<AudioProcessor>) {
        this.kind = 1
        val silenceSkipping = SilenceSkippingProcessor()
        val speed = SpeedProcessor()
        // Puts the speed stage into a neutral state: speed and pitch 1.0, every format NOT_SET,
        // empty buffers, and a pending output sample rate of -1.
        speed.speed = 1.0f
        speed.pitch = 1.0f
        val notSet = AudioFormat.NOT_SET
        speed.pendingInputFormat = notSet
        speed.pendingOutputFormat = notSet
        speed.inputFormat = notSet
        speed.outputFormat = notSet
        speed.buffer = AudioProcessor.EMPTY_BUFFER
        speed.outputBuffer = AudioProcessor.EMPTY_BUFFER
        speed.pendingOutputSampleRate = -1
        val chain = arrayOfNulls<AudioProcessor>(processors.size + 2)
        this.first = chain
        // Caller processors are copied first, so the two appended stages always run after them in
        // chain order.
        System.arraycopy(processors, 0, chain, 0, processors.size)
        this.second = silenceSkipping
        this.third = speed
        chain[processors.size] = silenceSkipping
        chain[processors.size + 1] = speed
    }

    /**
     * Request descriptor for an Xtream source; every check runs before the holder can be used, and
     * any failure throws IllegalArgumentException.
     */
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
        require(source.kind == "xtream") { "Expected a Xtream source" }
        // An action with an id parameter needs a numeric identifier such as "42". An action
        // without one must get null, so "abc", "" or a stray id are rejected.
        if (provider.idParameter != null) {
            require(cat != null && cat.matches(Regex("[0-9]+"))) { "Invalid content identifier" }
        } else {
            require(cat == null) { "Unexpected content identifier" }
        }
    }

    /**
     * Needs a kind-3 holder: first is sent as the device, third as the session and second as the
     * bearer token. The caller's payload object is modified in place by the two put calls.
     */
    @Throws(JSONException::class, IOException::class)
    fun postPortalRequest(op: String, payload: JSONObject): JSONObject {
        payload.put("device", this.first as String).put(
            "session",
            this.third as String,
        )
        val httpURLConnection =
            URL("https://portal.example/portal.php?op=".plus(op)).openConnection()
                as HttpURLConnection
        // Redirects are not followed, so a 3xx answer falls into the non-2xx check below and
        // throws PortalException.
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
            // The body length is known up front, so the request streams with a fixed
            // Content-Length instead of chunking.
            httpURLConnection.setFixedLengthStreamingMode(bytes.size)
            httpURLConnection.outputStream.use { it.write(bytes) }
            val responseCode = httpURLConnection.responseCode
            // Any status outside 200..299 is rejected before the body is read.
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
                    // The response is capped at 65536 chars, checked before each append. After
                    // sixteen full 4096-char reads the buffer is exactly at the limit, and any
                    // further char throws.
                    if (buffer.length + read > 65536) {
                        throw IOException("Portal response too large")
                    }
                    buffer.appendRange(chars, 0, read)
                }
                JSONObject(buffer.toString())
            }
            // The connection is disconnected on success and on every failure path, including JSON
            // parse errors, before the result is returned or the error is rethrown.
            httpURLConnection.disconnect()
            return response
        } catch (th: Throwable) {
            httpURLConnection.disconnect()
            throw th
        }
    }

    /**
     * Needs a kind-8 holder. It wraps the reader in a Track at the given position, stores it in
     * third on every call and picks an extractor once, caching it in second.
     */
    @Throws(UnrecognizedFormatException::class)
    fun extract(
        reader: DataReader,
        uri: Uri,
        headers: Map<*, *>,
        position: Long,
        length: Long,
        output: ExtractorOutput,
    ) {
        val input = Track(reader, position, length)
        this.third = input
        // Once an extractor is chosen, later calls only replace the Track; init is not called
        // again.
        if (this.second != null) {
            return
        }
        val extractors = (this.first as ExtractorsFactory).createExtractors(uri, headers)
        CollectionChecks.checkNonnegative(extractors.size, "expectedSize")
        val implementations = ListBuilder<Any>(extractors.size)
        // A single candidate is taken without sniffing.
        if (extractors.size == 1) {
            this.second = extractors[0]
        } else {
            // Candidates are tried in factory order, and the first whose sniff returns true wins.
            // Each candidate that returns false adds its underlying implementation to the list
            // reported in the error.
            for (extractor in extractors) {
                try {
                    if (extractor.sniff(input)) {
                        this.second = extractor
                        // Rewinds the peek position so the chosen extractor reads from where
                        // sniffing started.
                        input.peekPosition = 0
                        break
                    }
                    implementations.add(extractor.underlyingImplementation())
                } catch (e: EOFException) {
                    // Running out of data while sniffing means this extractor does not match.
                } catch (e: Throwable) {
                    // Sniffing may only peek; unless an extractor was chosen, the read position
                    // must still equal the start, on the error path as well.
                    DrawableUtil.checkState(this.second != null || input.position == position)
                    input.peekPosition = 0
                    throw e
                }
                DrawableUtil.checkState(this.second != null || input.position == position)
                input.peekPosition = 0
            }
            // Reached only when every candidate declined or hit EOF; the message names all the
            // factory's extractors.
            if (this.second == null) {
                throw UnrecognizedFormatException(
                    "None of the available extractors (" +
                            ApiEndpoint(", ").join(
                                CollectionChecks.transform(FrozenList.copyOf(extractors), hp(19)),
                            ) +
                            ") could read the stream.",
                    implementations.build(),
                )
            }
        }
        (this.second as Extractor).init(output)
    }

    /**
     * Returns the lookahead line filled by hasNextLine and clears it, so the following call reads
     * a fresh line. It throws NoSuchElementException at the end of input.
     */
    @Throws(IOException::class)
    fun nextLine(): String {
        if (!this.hasNextLine()) {
            throw NoSuchElementException()
        }
        val d = this.third as String
        this.third = null
        return d
    }

    /**
     * Needs a kind-10 holder. It calls client first, then authenticates, then fetches categories
     * and finally builds the live catalog. Each step goes through runWithSession.
     */
    @Throws(FileOperationException::class)
    fun loadStreams(client: () -> Unit, catalog: CatalogSink): LiveCatalog {
        val source = this.first as NetworkSource
        source.validate()
        client()
        val authenticated = runWithSession(ApiAction.AUTHENTICATE, client, AuthResponseParser(this)) as Boolean
        // A parsed false means the server refused the credentials, and loading stops before any
        // category or stream request.
        if (!authenticated) {
            throw FileOperationException("Source authentication rejected")
        }
        val categories: Map<*, *> = try {
            runWithSession(ApiAction.LIVE_CATEGORIES, client, CategoriesParser(client, this, 1)) as Map<*, *>
        } catch (throwable: Exception) {
            // Only IOException and IllegalStateException are treated as category failures, which
            // degrade to no categories. Cancellation and every other error still propagate.
            if (throwable is CancellationException || (throwable !is IOException && throwable !is IllegalStateException)) {
                throw throwable
            }
            emptyMap<Any?, Any?>()
        }
        // Position of each category in the received order.
        val categoryIndex = categories.keys.withIndex().associate { (it.value as String) to it.index }
        return runWithSession(
            ApiAction.LIVE_STREAMS,
            client,
            CatalogBuilder(client, this, catalog, categories, categoryIndex, 0),
        ) as LiveCatalog
    }

    /**
     * Builds a fresh kind-11 request for the action with a null content identifier and runs it
     * with this holder's endpoints. The constructor checks therefore apply to every call.
     */
    fun runWithSession(
        action: ApiAction,
        client: () -> Unit,
        parser: Function1<*, *>,
    ): Any? = XtreamEndpoints.execute(
        this.second as XtreamEndpoints,
        TaggedHolder(this.first as NetworkSource, action, null),
        client,
        parser,
    )

    /**
     * Refills the one-line lookahead in third if it is empty. Queued deque entries come first and
     * are returned as they are; reader lines are trimmed, and blank ones are skipped. For example,
     * the lines "  a ", "" and "b" yield "a" and then "b".
     */
    @Throws(IOException::class)
    fun hasNextLine(): Boolean {
        val pending = this.second as ArrayDeque<*>
        if ((this.third as String?) == null) {
            if (!pending.isEmpty()) {
                this.third = pending.poll() as String
                return true
            }
            var line: String
            do {
                val read = (this.first as BufferedReader).readLine()
                this.third = read
                // On end of input third is left null, so repeated calls keep returning false.
                if (read == null) {
                    return false
                }
                line = read.trim()
                this.third = line
            } while (line.isEmpty())
        }
        return true
    }

    /**
     * Needs a kind-7 holder. A referenced resource is resolved through the context first; the
     * typed array's own value is used when there is no resource id or that lookup returns null.
     */
    fun getColorStateList(i: Int): ColorStateList? {
        val typedArray = this.second as TypedArray
        return if (typedArray.hasValue(i)) {
            val resourceId = typedArray.getResourceId(i, 0)
            if (resourceId != 0) {
                DrawableUtil.getColorStateList(this.first as Context, resourceId)
                    ?: typedArray.getColorStateList(i)
            } else {
                typedArray.getColorStateList(i)
            }
        } else {
            typedArray.getColorStateList(i)
        }
    }

    /**
     * As in getColorStateList, but a null from the context lookup is returned without falling back
     * to the typed array.
     */
    fun getDrawable(i: Int): Drawable? {
        val typedArray = this.second as TypedArray
        if (typedArray.hasValue(i)) {
            val resourceId = typedArray.getResourceId(i, 0)
            return if (resourceId != 0) DrawableUtil.getDrawable(this.first as Context, resourceId) else typedArray.getDrawable(i)
        }
        return typedArray.getDrawable(i)
    }

    /**
     * Needs a holder whose first, second and third are the hidden live, movie and series category
     * sets. The result is an SQL condition that excludes rows in those categories.
     */
    fun buildWhereClause(tableName: String): String {
        val seriesIds = this.third as Set<String>
        val movieIds = this.second as Set<String>
        val liveIds = this.first as Set<String>
        // The table name is pasted straight into the SQL, so only identifier-shaped names such as
        // "cv" or "t_1" are accepted; anything else throws.
        require(tableName.matches(Regex("[a-zA-Z_][a-zA-Z0-9_]*")))
        val conditions = buildList<String> {
            if (!liveIds.isEmpty()) {
                // joinSet sorts the ids, so the same set always gives the same clause text.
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
            // Hidden series categories hide both series and episode rows that carry the category
            // directly.
            if (!seriesIds.isEmpty()) {
                val joinSet = joinSet(seriesIds)
                val stringBuilder = StringBuilder()
                stringBuilder.append("NOT (")
                stringBuilder.append(tableName)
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
                stringBuilder2.append(".scope AND (CASE WHEN cv_parent.parent='' THEN cv_parent.identity ELSE cv_parent.parent END)=")
                stringBuilder2.append(tableName)
                stringBuilder2.append(".parent AND cv_parent.category IN (")
                stringBuilder2.append(joinSet)
                stringBuilder2.append(")))")
                add(stringBuilder2.toString())
            }
        }
        val where = conditions.joinToString(" AND ")
        // With all three sets empty there are no conditions, and "1" is returned so the caller
        // still gets a valid always-true condition.
        return where.ifEmpty { "1" }
    }

    /**
     * For kind 11 only the action is printed; the source and identifier are left out of the text.
     */
    override fun toString(): String =
        if (kind == 11) {
            "XtreamRequest(" + (this.second as ApiAction) + ", [redacted])"
        } else {
            super.toString()
        }

    /**
     * Needs a holder whose first holds literal pieces, second the placeholder types and third the
     * format strings. Pieces must number one more than types. For example, pieces ["seg-",
     * ".m4s"], types [2] and formats ["%05d"] with number 42 give "seg-00042.m4s".
     */
    fun formatTemplate(text: String, number: Long, bandwidth: Int, time: Long): String {
        val strings = this.first as ArrayList<*>
        val formats = this.third as ArrayList<*>
        val types = this.second as ArrayList<*>
        val stringBuilder = StringBuilder()
        var i = 0
        while (i < types.size) {
            stringBuilder.append(strings[i] as String)
            // Formats use Locale.US so digits do not depend on the device locale; a type other
            // than 1 to 4 adds nothing between its pieces.
            when (types[i] as Int) {
                1 -> stringBuilder.append(text)
                2 -> stringBuilder.append(String.format(Locale.US, formats[i] as String, number))
                3 -> stringBuilder.append(String.format(Locale.US, formats[i] as String, bandwidth))
                4 -> stringBuilder.append(String.format(Locale.US, formats[i] as String, time))
            }
            i += 1
        }
        return stringBuilder.append(strings[types.size] as String).toString()
    }

    /**
     * Needs a kind-5 holder. It creates one output track per caption format, each with a new track
     * id from the generator, and stores it at the matching index in second.
     */
    fun configureCaptions(output: Connection, idGenerator: TrackIdGenerator) {
        val outputs = this.second as Array<TrackOutput?>
        var index = 0
        while (index < outputs.size) {
            idGenerator.generateNewId()
            idGenerator.ensureInitialized()
            val trackOutput: TrackOutput = output.track(idGenerator.trackId, 3)
            val format = (this.first as List<*>)[index] as Format
            val mimeType = format.sampleMimeType
            // Only CEA-608 and CEA-708 captions are accepted; any other MIME type throws from
            // checkArgument.
            DrawableUtil.checkArgument(
                "application/cea-608" == mimeType || "application/cea-708" == mimeType,
                "Invalid closed caption MIME type provided: %s",
                mimeType,
            )

            var id = format.id
            // Formats without their own id take the generator's current format id.
            if (id == null) {
                idGenerator.ensureInitialized()
                id = idGenerator.formatId
            }

            val builder = FormatBuilder()
            builder.id = id
            // The new format keeps the caption's flags, accessibility channel and initialization
            // data, but its container is set to MPEG-TS.
            builder.containerMimeType = MimeTypes.normalizeMimeType("video/mp2t")
            builder.sampleMimeType = MimeTypes.normalizeMimeType(mimeType)
            builder.roleFlags = format.roleFlags
            builder.selectionFlags = format.selectionFlags
            builder.accessibilityChannel = format.accessibilityChannel
            builder.initializationData = format.initializationData
            k_2.y(builder, trackOutput)

            outputs[index] = trackOutput
            index += 1
        }
    }

    /**
     * Needs a kind-7 holder. It returns null when the attribute has no font resource or the
     * context is restricted; otherwise it loads the font with a TypedValue cached in third and
     * reused across calls.
     */
    fun getFont(i: Int, style: Int, callback: FontCallback?): Typeface? {
        val resourceId = (this.second as TypedArray).getResourceId(i, 0)
        if (resourceId != 0) {
            if ((this.third as TypedValue?) == null) {
                this.third = TypedValue()
            }
            val context = this.first as Context
            val typedValue = this.third as TypedValue
            if (!context.isRestricted) {
                return Fonts.loadFont(context, resourceId, typedValue, style, callback, true)
            }
        }
        return null
    }

    /**
     * Returns the current read position of the Track stored by extract, or -1 before any extract
     * call.
     */
    fun getDuration(): Long {
        val track = this.third as Track?
        return track?.position ?: -1L
    }

    /**
     * Releases the typed array; methods that read second from it must not be called afterwards,
     * since Android forbids use of a recycled TypedArray.
     */
    fun recycle() {
        val typedArray = this.second as TypedArray
        typedArray.recycle()
    }

    /**
     * Needs a kind-0 holder; it sets the view's visibility to 8, which Android defines as GONE, so
     * the view takes no layout space.
     */
    fun hide(error: Throwable) {
        val child = this.first as View
        child.visibility = 8
    }

    /**
     * Tracks the latest positive value for a key in second and the value before it in third. For
     * example, update(5, "a") then update(7, "a") leave 7 and 5; a repeated 7 changes nothing, and
     * a new key drops the previous value.
     */
    @Synchronized
    fun update(value: Long, key: String?) {
        // Zero and negative values are ignored entirely and do not reset the key.
        if (value <= 0) {
            return
        }
        if ((this.first as String?) != key) {
            this.first = key
            this.second = value
            this.third = null
            return
        }
        val previous = this.second as Long?
        if (previous == null || previous != value) {
            this.third = this.second as Long?
            this.second = value
        }
    }

    companion object {
        /**
         * Wraps obtainStyledAttributes with no default style resource. The returned holder owns
         * the TypedArray, and the caller must call recycle when done.
         */
        @JvmStatic
        fun obtainAttributes(context: Context, set: AttributeSet?, iArr: IntArray, idx: Int): TaggedHolder {
            return TaggedHolder(context, context.obtainStyledAttributes(set, iArr, idx, 0))
        }

        /**
         * Sorts before joining, so equal sets always produce identical text.
         */
        @JvmStatic
        fun joinSet(set: Set<String>): String = set.sorted().joinToString(",", transform = ValueTransform(12))

        /**
         * Reads one JSON object into a map, keeping keys in document order. Token ordinals 0 and 1
         * are read as strings, 2 as a boolean turned into "true" or "false", and any other value
         * is skipped. A repeated key overwrites the earlier value but keeps the first key's
         * position.
         */
        @Throws(IOException::class)
        @JvmStatic
        fun readJsonMap(reader: JsonStreamReader): LinkedHashMap<String, String> {
            val jsonReader = reader.jsonReader
            val map = LinkedHashMap<String, String>()
            reader.beginObject()
            while (jsonReader.hasNext()) {
                val key = jsonReader.nextName()
                when (reader.peek().ordinal) {
                    0, 1 -> map[key] = jsonReader.nextString()
                    2 -> map[key] = jsonReader.nextBoolean().toString()
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
            return map
        }
    }

    /**
     * Portal client state for postPortalRequest: device, owner and session, with the owner sent as
     * the bearer token.
     */
    constructor(device: String, owner: String, session: String) {
        this.kind = 3
        this.first = device
        this.second = owner
        this.third = session
    }

    /**
     * Source handler for loadStreams: it keeps the endpoints used by runWithSession and builds
     * credentials from the source's server, username and password.
     */
    constructor(source: NetworkSource, endpoints: XtreamEndpoints) {
        this.kind = 10
        this.first = source
        this.second = endpoints
        this.third = SourceCredentials(source.server, source.username, source.password, 0)
    }

    /**
     * Line reader: the deque supplies pushed-back lines that are returned before any reader line.
     */
    constructor(deque: ArrayDeque<*>, reader: BufferedReader) {
        this.kind = 6
        this.second = deque
        this.first = reader
    }

    constructor(kind: Int) {
        this.kind = kind
    }

    /**
     * Generic holder used by buildWhereClause, formatTemplate and update, where callers choose the
     * slot contents and kind.
     */
    constructor(first: Any?, second: Any?, third: Any?, kind: Int) {
        this.kind = kind
        this.first = first
        this.second = second
        this.third = third
    }

    constructor(factory: ExtractorsFactory) {
        this.kind = 8
        this.first = factory
    }

    constructor(context: Context, typedArray: TypedArray) {
        this.kind = 7
        this.first = context
        this.second = typedArray
    }

    /**
     * View holder: hide reads the view from first.
     */
    constructor(owner: ViewOwner, view: View, parent: ViewGroup) {
        this.kind = 0
        this.third = owner
        this.first = view
        this.second = parent
    }
}
