/*
 * Streams an XMLTV document with a pull parser, handing each channel display-name and each
 * complete programme to the supplied collectors as soon as it is read. It returns how many
 * programmes were accepted. Element state lives in local variables that start tags set and end
 * tags clear, with nesting told apart by depth. A doctype other than plain xmltv.dtd aborts the
 * parse with an IOException.
 */
package app.guide

import android.util.Xml
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import java.io.FilterInputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.regex.Pattern

object XmltvParser {
    /**
     * Group 1 takes 12 or 14 digits, and group 2 takes an optional offset such as +01:00, UTC or
     * GMT. matchEntire allows nothing else in the string.
     */
    val datePattern = Regex("([0-9]{12}(?:[0-9]{2})?)(?:\\s*([+-][0-9]{2}:?[0-9]{2}|UTC|GMT))?")

    fun parseXmltvDate(dateString: String?, dateFormat: SimpleDateFormat): Long? {
        if (dateString == null) return null

        val cleanDate = dateString.trim()
        val matchResult = datePattern.matchEntire(cleanDate) ?: return null

        // The colon is dropped, so +01:00 becomes +0100, while UTC, GMT or no zone give +0000.
        val tz = matchResult.groupValues[2]
            .replace(":", "")
            .takeIf { it.startsWith('+') || it.startsWith('-') }
            ?: "+0000"

        // XMLTV allows dates without seconds; pad them to the full format
        val datePart = matchResult.groupValues[1].padEnd(14, '0')
        // Strict parsing rejects impossible fields such as month 13, and runCatching turns that
        // error into null.
        return runCatching { dateFormat.parse("$datePart $tz")?.time }.getOrNull()
    }

    @Throws(IOException::class, XmlPullParserException::class)
    fun parse(stream: FilterInputStream, updateGroupId: () -> Unit, pendingChannels: ChannelCollector, pendingProgrammes: GuideLambda): Long {
        var progCount = 0L

        val parser: XmlPullParser = Xml.newPullParser().apply {
            // Together with nextToken below, which unlike next also reports DOCDECL, this makes
            // the doctype arrive as a token for the check instead of being processed.
            setFeature("http://xmlpull.org/v1/doc/features.html#process-docdecl", false)
            setInput(stream, null)
        }

        var currentChannel = ""
        var currentXmltvId = ""
        var startMs: Long? = null
        var endMs: Long? = null
        var title = ""
        var desc = ""

        // Each call gets its own formatter, since SimpleDateFormat holds mutable state. Its
        // pattern reads the 14 digits and numeric offset built by parseXmltvDate.
        val sortFormat = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.ROOT).apply {
            isLenient = false
            timeZone = TimeZone.getTimeZone("UTC")
        }
        val doctypePattern = Pattern.compile("\\s*tv\\s+SYSTEM\\s+(?:\"xmltv\\.dtd\"|'xmltv\\.dtd')\\s*")

        var eventType = parser.eventType
        while (eventType != XmlPullParser.END_DOCUMENT) {
            updateGroupId()

            // Only the standard XMLTV doctype is accepted
            if (eventType == XmlPullParser.DOCDECL && !doctypePattern.matcher(parser.text.orEmpty()).matches()) {
                throw IOException("DTD not accepted")
            }

            if (eventType == XmlPullParser.START_TAG) {
                when (parser.name) {
                    "programme" -> {
                        currentChannel = parser.getAttributeValue(null, "channel").orEmpty().trim()
                        startMs = parseXmltvDate(parser.getAttributeValue(null, "start"), sortFormat)
                        endMs = parseXmltvDate(parser.getAttributeValue(null, "stop"), sortFormat)
                        title = ""
                        desc = ""
                    }
                    "desc" -> {
                        // desc and title are read only inside a programme that has a channel.
                        // nextText leaves the parser on their end tag, which the checks below
                        // ignore.
                        if (!currentChannel.isBlank()) {
                            desc = parser.nextText()
                        }
                    }
                    "title" -> {
                        if (!currentChannel.isBlank()) {
                            title = parser.nextText()
                        }
                    }
                    "channel" -> {
                        // Depth 2 is a channel directly under the root. Its display-names count
                        // only at depth 3 and are sent at once.
                        if (parser.depth == 2) {
                            currentXmltvId = parser.getAttributeValue(null, "id").orEmpty().trim()
                        }
                    }
                    "display-name" -> {
                        if (parser.depth == 3 && currentXmltvId.isNotEmpty()) {
                            val alias = parser.nextText().trim()
                            if (alias.isNotEmpty()) {
                                pendingChannels(currentXmltvId, alias)
                            }
                        }
                    }
                }
            }

            // End tags report their start tag's depth, so only a top-level channel close clears
            // the id.
            if (eventType == XmlPullParser.END_TAG && parser.name == "channel" && parser.depth == 2) {
                currentXmltvId = ""
            }
            if (eventType == XmlPullParser.END_TAG && parser.name == "programme") {
                val validStart = startMs
                val validEnd = endMs
                // A programme needs a channel, both times, an end strictly after its start and a
                // non-blank title. Equal start and stop drop it, but an empty description does
                // not.
                if (!currentChannel.isBlank() && validStart != null && validEnd != null && validEnd > validStart && !title.isBlank()) {
                    pendingProgrammes(
                        Programme(
                            channel = currentChannel,
                            start = validStart,
                            end = validEnd,
                            title = title,
                            description = desc
                        )
                    )
                    progCount += 1
                }
                // Cleared so that stray title or desc tags outside a programme are skipped.
                currentChannel = ""
            }

            eventType = parser.nextToken()
        }

        return progCount
    }
}
