package app.home

import android.util.JsonReader
import android.util.JsonToken
import app.iptv.JsonTokenKind

/**
 * The reader the Xtream parsers get: the object steps and peek go through here, everything else
 * straight to [jsonReader]. peek answers in the app's own token kinds.
 */
class JsonStreamReader(val jsonReader: JsonReader) {

    fun beginObject() = jsonReader.beginObject()

    fun endObject() = jsonReader.endObject()

    fun skipValue() = jsonReader.skipValue()

    fun peek(): JsonTokenKind = when (jsonReader.peek()) {
        JsonToken.BEGIN_ARRAY -> JsonTokenKind.ARRAY
        JsonToken.END_ARRAY -> JsonTokenKind.END_ARRAY
        JsonToken.BEGIN_OBJECT -> JsonTokenKind.OBJECT
        JsonToken.END_OBJECT -> JsonTokenKind.END_OBJECT
        JsonToken.NAME -> JsonTokenKind.NAME
        JsonToken.STRING -> JsonTokenKind.STRING
        JsonToken.NUMBER -> JsonTokenKind.NUMBER
        JsonToken.BOOLEAN -> JsonTokenKind.BOOLEAN
        JsonToken.NULL -> JsonTokenKind.NULL
        else -> JsonTokenKind.END_DOCUMENT
    }
}
