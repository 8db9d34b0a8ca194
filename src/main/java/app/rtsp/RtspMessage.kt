/*
 * A tagged multipurpose object: sequencesType is fixed by the constructor used and decides what
 * primary, index and secondary hold, and so which methods apply. Type 3 scans transport-stream
 * packets for a seek position using a TimestampAdjuster and a BitReader. Type 5 builds, registers
 * and resends RTSP requests through an RtspSession. Type 7 walks a SparseArray with a moving
 * cursor, and type 10 appends key/value pairs into a flat array for PackedMap. Type 8 splits text
 * with a SplitStrategy. Calling a method meant for another type fails at its cast.
 */
package app.rtsp

import android.net.Uri
import android.util.SparseArray

import app.collect.ArrayOverlays
import app.collect.CompleteReadTask
import app.collect.EntryChecks
import app.collect.IndexedIterator
import app.collect.KeySetView
import app.collect.PackedMap
import app.config.ConfigSource
import app.factory.IndexedFactory
import app.headers.HeadersBuilder
import app.net.HttpVersion
import app.options.BuildOptions
import app.parser.HeaderParseException
import app.parts.FirstPart
import app.parts.SecondPart
import app.playback.PlaybackFailure
import app.serialization.CollectionKind
import app.serialization.ElementDescriptor
import app.split.SeparatorStrategy
import app.stream.BitReader
import app.stream.ExtractorInput
import app.stream.MediaUtil
import app.stream.SeekPointResult
import app.stream.TimestampAdjuster
import app.stream.TimestampSeeker
import app.util.CharIsMatcher
import app.util.CommonUtils
import app.util3.DrawableUtil
import app.util.NoneCharMatcher
import app.util.SplitStrategy
import app.common.SplittingIterator

import io.appmetrica.analytics.impl.hp

import java.util.Arrays
import java.util.Collections

import json.JSONNull

/**
 * Shared holder whose [primary], [index] and [secondary] slots are read differently
 * depending on [sequencesType].
 */
class RtspMessage : TimestampSeeker {
    /**
     * Set once by each constructor; it picks the toString branch and tells which casts in the
     * methods match the slot contents.
     */
    @JvmField val sequencesType: Int
    @JvmField var primary: Any? = null
    /**
     * This field has several roles: a pair count for appendPair, a cursor for valueAtOrBefore, a
     * request counter for createRequest, the last level for toJsonPath, and the status number for
     * the type 4 toString.
     */
    @JvmField var index: Int = 0
    @JvmField var secondary: Any? = null

    constructor(sequencesType: Int, marker: Byte) {
        this.sequencesType = sequencesType
    }

    companion object {
        @JvmStatic
        fun ofChar(separator: Char): RtspMessage {
            val matcher = CharIsMatcher(separator)
            return RtspMessage(HeadersBuilder(matcher))
        }

        @JvmStatic
        fun ofSeparator(separator: String): RtspMessage {
            DrawableUtil.checkRadix("The separator may not be the empty string.", separator.length != 0)
            // A one-character separator goes to ofChar and a CharIsMatcher; longer separators get
            // a SeparatorStrategy.
            if (separator.length == 1) {
                return ofChar(separator[0])
            }
            return RtspMessage(SeparatorStrategy(separator, 2))
        }
    }

    /**
     * Reads one window from the current position and walks it in 188-byte packets. It returns -1
     * with the timestamp when the first timestamp found is already past the target. It returns 0
     * with a byte position when the target is bracketed or close. It returns -2 with the last
     * timestamp when every timestamp was earlier, and UNSET when the window has none.
     */
    override fun seekPosition(extractorInput: ExtractorInput, targetTimeUs: Long): SeekPointResult {
        val peekLoc = extractorInput.getPosition()
        // 112800 bytes is 600 packets of 188; near the end of the input only the bytes left are
        // read.
        val tsPacketSize = kotlin.math.min(112800L, extractorInput.getLength() - peekLoc).toInt()
        val rstPts = secondary as BitReader
        rstPts.reset(tsPacketSize)
        extractorInput.readFully(rstPts.data, 0, tsPacketSize)
        val limit = rstPts.limit
        var currLoc = -1L
        var rst = -1L
        // -9223372036854775807 means no timestamp seen yet, the same value readPcrTimestamp
        // returns for a packet without one.
        var lastPts = -9223372036854775807L
        while (rstPts.bytesLeft() >= 188) {
            val bArr = rstPts.data
            var pos = rstPts.position
            // Look for the transport stream sync byte.
            while (pos < limit && bArr[pos].toInt() != 71) {
                pos++
            }
            val endOfPacket = pos + 188
            // A sync byte without a full packet after it ends the scan.
            if (endOfPacket > limit) {
                break
            }
            // index is passed through unchanged, as given to the (index, TimestampAdjuster)
            // constructor.
            val pcrValue = CommonUtils.readPcrTimestamp(rstPts, pos, index)
            if (pcrValue != -9223372036854775807L) {
                val pcrTimeUs = (primary as TimestampAdjuster).adjust(pcrValue)
                if (pcrTimeUs > targetTimeUs) {
                    // When no earlier timestamp exists, the caller gets this timestamp and no
                    // position; otherwise rst, the previous timestamped packet, is the answer.
                    if (lastPts == -9223372036854775807L) {
                        return SeekPointResult(-1, pcrTimeUs, peekLoc)
                    }
                    return SeekPointResult(0, -9223372036854775807L, peekLoc + rst)
                }
                // Example: target 5000000, timestamps 4800000 then 4950000. The first fails both
                // tests (4900000 is not past the target) and is remembered. The second gives
                // 5050000 > 5000000, so its packet start is returned.
                if (100000L + pcrTimeUs > targetTimeUs) {
                    return SeekPointResult(0, -9223372036854775807L, peekLoc + pos)
                }
                lastPts = pcrTimeUs
                rst = pos.toLong()
            }
            rstPts.skip(endOfPacket)
            // currLoc is the end of the last whole packet, used as the position of the -2 result.
            currLoc = endOfPacket.toLong()
        }
        if (lastPts != -9223372036854775807L) {
            return SeekPointResult(-2, lastPts, peekLoc + currLoc)
        }
        return SeekPointResult.UNSET
    }

    override fun resetBuffer() {
        val rstPts = secondary as BitReader
        val empty = MediaUtil.EMPTY_BYTE_ARRAY
        // Replaces the window with the shared empty array of length 0.
        rstPts.reset(empty.size, empty)
    }

    /**
     * When the flag is set, a CompleteReadTask held in secondary is thrown as its exception
     * instead of returning the map. It is checked both before and after create, which receives
     * this object.
     */
    fun buildChecked(throwImmediateException: Boolean): PackedMap {
        if (throwImmediateException) {
            val tempCompleteReadTask = secondary as CompleteReadTask?
            if (tempCompleteReadTask != null) {
                throw tempCompleteReadTask.exception()
            }
        }
        val ret = PackedMap.create(index, primary as Array<Any?>, this)
        if (throwImmediateException) {
            val tempCompleteReadTask = secondary as CompleteReadTask?
            if (tempCompleteReadTask != null) {
                throw tempCompleteReadTask.exception()
            }
        }
        return ret
    }

    /**
     * Moves the cursor from its last spot instead of searching from the start, so calls with
     * nearby keys take few steps. Example: keys 0, 1000 and 5000 with the cursor at 0. Key 3000
     * steps forward to 1000 and stops before 5000; then key 500 steps back to 0. A key below the
     * first key still returns the first value.
     */
    fun valueAtOrBefore(key: Int): Any? {
        val startTimes = primary as SparseArray<*>
        // -1 is the initial cursor from the callback constructor.
        if (index == -1) {
            index = 0
        }
        while (index > 0 && key < startTimes.keyAt(index)) {
            index--
        }
        while (index < startTimes.size() - 1 && key >= startTimes.keyAt(index + 1)) {
            index++
        }
        return startTimes.valueAt(index)
    }

    /**
     * Builds a path from level 0 through level index; for example a SET-kind descriptor with
     * position 2 followed by the token id gives $[2]['id'].
     */
    fun toJsonPath(): String {
        val result = StringBuilder("$")
        val depth = index + 1
        for (i in 0 until depth) {
            val pathToken = (primary as Array<Any?>)[i]
            if (pathToken is ElementDescriptor) {
                // SET-kind levels write their position in brackets unless it is -1; other
                // descriptors write .name, but only for a non-negative element index.
                if (pathToken.getKind() == CollectionKind.SET) {
                    if ((secondary as IntArray)[i] != -1) {
                        result.append("[")
                        result.append((secondary as IntArray)[i])
                        result.append("]")
                    }
                } else {
                    val elementIndex = (secondary as IntArray)[i]
                    if (elementIndex >= 0) {
                        result.append(".")
                        result.append(pathToken.getElementName(elementIndex))
                    }
                }
            } else if (pathToken !== JSONNull.INSTANCE) {
                result.append("['")
                result.append(pathToken)
                result.append("']")
            }
        }
        return result.toString()
    }

    /**
     * The session supplies the user agent, and the counter supplies each request's sequence value.
     * Authorization comes from authInfo when present, then the caller's headers are added and the
     * body is empty.
     */
    fun createRequest(method: Int, sessionId: String?, headers: Map<String, String?>, uri: Uri): RtspRequest {
        val rtspSession = secondary as RtspSession
        // Post-increment, so consecutive requests get consecutive counter values.
        val rtspRequest = HeadersBuilder(rtspSession.userAgent, sessionId, index++)
        if (rtspSession.authInfo != null) {
            val userInfo = rtspSession.userInfo!!
            try {
                rtspRequest.add("Authorization", rtspSession.authInfo!!.headerValue(userInfo, uri, method))
            } catch (e: HeaderParseException) {
                // A header that cannot be produced is reported to the session as a
                // PlaybackFailure, and the request is still built without Authorization.
                RtspSession.dispatchError(rtspSession, PlaybackFailure(e))
            }
        }
        for ((key, value) in headers) {
            rtspRequest.add(key, value)
        }
        return RtspRequest(uri, method, RtspHeaders(rtspRequest), "")
    }

    /**
     * Pairs sit side by side: with index 3, the key goes to slot 6 and the value to slot 7, so 8
     * slots are needed, after which index becomes 4.
     */
    fun appendPair(firstElement: Any?, secondElement: Any?) {
        val newSize = (index + 1) * 2
        val oldArray = primary as Array<Any?>
        if (newSize > oldArray.size) {
            // The array is replaced only when the needed slots exceed its size.
            primary = Arrays.copyOf(oldArray, ArrayOverlays.shareOrEmpty(oldArray.size, newSize))
        }
        EntryChecks.checkStoreType(firstElement, secondElement)
        val updatedArray = primary as Array<Any?>
        val oldSize = index
        val baseIndex = oldSize * 2
        updatedArray[baseIndex] = firstElement
        updatedArray[baseIndex + 1] = secondElement
        index = oldSize + 1
    }

    /**
     * Grows the array once for all entries before the loop, so each appendPair finds room.
     */
    fun appendAll(entries: Set<Map.Entry<Any?, Any?>>?) {
        if (entries != null) {
            val oldSize = index
            val requiredSize = (entries.size + oldSize) * 2
            val oldArray = primary as Array<Any?>
            if (requiredSize > oldArray.size) {
                primary = Arrays.copyOf(oldArray, ArrayOverlays.shareOrEmpty(oldArray.size, requiredSize))
            }
        }
        for (entry in entries!!) {
            appendPair(entry.key, entry.value)
        }
    }

    /**
     * Resends the last request with the same method and uri and the session's current session id.
     * CSeq, User-Agent, Session and Authorization are dropped because createRequest builds them
     * again.
     */
    fun sendWithHeaders() {
        val currentHeaders = (primary as RtspRequest).headers.multimap
        val headersMap = HashMap<String, String?>()
        val it = (currentHeaders.map.keys as KeySetView).unmodifiableIterator() as IndexedIterator
        while (it.hasNext()) {
            val key = it.next() as String
            if (key != "CSeq" && key != "User-Agent" && key != "Session" && key != "Authorization") {
                // Only the last value of a repeated header is kept.
                headersMap[key] = EntryChecks.lastOf(currentHeaders.get(key)) as String?
            }
        }
        val lastRequest = primary as RtspRequest
        handleResponse(createRequest(lastRequest.method, (secondary as RtspSession).sessionId, headersMap, lastRequest.uri))
    }

    /**
     * Registers the request under its CSeq number in the session's pending table, then sends it on
     * the message channel. The request is kept in primary so that sendWithHeaders can resend it.
     */
    fun handleResponse(request: RtspRequest) {
        val cseq = request.headers.get("CSeq")
        // A missing or non-numeric CSeq throws here, before anything is registered or sent.
        val cseqInt = cseq!!.toInt()
        val session = secondary as RtspSession
        val pending = session.pending
        // Each CSeq may be pending only once, so the counter must not repeat.
        DrawableUtil.checkState(pending.get(cseqInt) == null)
        pending.append(cseqInt, request)
        val msg = RtspMessageFactory.create(request)
        session.messageChannel.send(msg)
        primary = request
    }

    fun splitToList(sequence: CharSequence): List<String> {
        // The iterator gets this object as well as the text.
        val iterator = (secondary as SplitStrategy).iterator(this, sequence) as SplittingIterator
        val list = ArrayList<String>()
        while (iterator.hasNext()) {
            list.add(iterator.next() as String)
        }
        // The result cannot be modified by callers.
        return Collections.unmodifiableList(list)
    }

    override fun toString(): String = when (sequencesType) {
        1 -> toJsonPath()

        // Status line: a null or HTTP/1.1 version in primary writes HTTP/1.1, so index 200 and
        // secondary OK give HTTP/1.1 200 OK.
        4 -> {
            val builder = StringBuilder()
            if ((primary as HttpVersion?) === HttpVersion.HTTP_1_0) {
                builder.append("HTTP/1.0")
            } else {
                builder.append("HTTP/1.1")
            }
            builder.append(' ').append(index).append(' ').append(secondary as String?).toString()
        }

        else -> super.toString()
    }

    constructor(primary: Any?, index: Int, secondary: String?, sequencesType: Int) {
        this.sequencesType = sequencesType
        this.primary = primary
        this.index = index
        this.secondary = secondary
    }

    constructor(index: Int, headers: RtspHeaders, secondary: String?) {
        this.sequencesType = 6
        this.index = index
        this.primary = headers
        this.secondary = secondary
    }

    constructor(primary: FirstPart, secondary: SecondPart) {
        this.sequencesType = 11
        this.primary = primary
        this.secondary = secondary
    }

    /**
     * Type 7: empty SparseArray with the cursor at -1 and the hp value in secondary.
     */
    constructor(callback: hp) {
        this.sequencesType = 7
        this.primary = SparseArray<Any>()
        this.secondary = callback
        this.index = -1
    }

    /**
     * Type 3: the BitReader created here is the scan buffer reused by every seekPosition call.
     */
    constructor(index: Int, timestampAdjuster: TimestampAdjuster) {
        this.sequencesType = 3
        this.index = index
        this.primary = timestampAdjuster
        this.secondary = BitReader()
    }

    constructor(config: ConfigSource) {
        this.sequencesType = 2
        val options = BuildOptions()
        options.factory = IndexedFactory(1)
        options.level = 3
        this.secondary = options
        this.primary = config
        this.index = 1
    }

    constructor(strategy: SplitStrategy) {
        this.sequencesType = 8
        this.secondary = strategy
        this.primary = NoneCharMatcher.INSTANCE
        this.index = Int.MAX_VALUE
    }

    constructor(session: RtspSession) {
        this.sequencesType = 5
        this.secondary = session
    }

    /**
     * Type 10: two slots per pair for capacity pairs, with no pairs stored yet.
     */
    constructor(capacity: Int) {
        this.sequencesType = 10
        this.primary = arrayOfNulls<Any>(capacity * 2)
        this.index = 0
    }
}
