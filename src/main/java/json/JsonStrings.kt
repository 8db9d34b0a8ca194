/*
 * Writes a string as a quoted JSON literal: characters listed in the escape table are replaced by
 * their escape text and runs of other characters are copied in slices.
 */
package json

object JsonStrings {
    /**
     * An empty value gives "\"\""; for a\"b the result is "a", then \", then b, wrapped in quotes.
     */
    fun appendEscaped(builder: StringBuilder, value: String) {
        builder.append('"')
        var start = 0
        var index = 0
        while (index < value.length) {
            val char = value[index]
            // Characters at or above 0x5d lie outside the table and are copied unchanged.
            if (char.code < escapes.size && escapes[char.code] != null) {
                builder.append(value, start, index)
                builder.append(escapes[char.code])
                start = index + 1
            }
            index++
        }
        // start stays 0 only when nothing was escaped, so the whole value is appended in one call.
        if (start == 0) builder.append(value) else builder.append(value, start, value.length)
        builder.append('"')
    }

    val escapes = arrayOfNulls<String>(0x5d).also { table ->
        for (index in 0 until 0x20) {
            table[index] = "\\u" + hexDigit(index shr 12) + hexDigit(index shr 8) + hexDigit(index shr 4) + hexDigit(index)
        }
        table['"'.code] = "\\\""
        table['\\'.code] = "\\\\"
        table['\t'.code] = "\\t"
        table['\b'.code] = "\\b"
        table['\n'.code] = "\\n"
        table['\r'.code] = "\\r"
        table[0x0c] = "\\f"
    }

    // Letter written after the backslash for each escaped character; 1 marks a \u escape.
    val escapeKinds = ByteArray(0x5d).also { table ->
        for (index in 0 until 0x20) {
            table[index] = 1
        }
        table['"'.code] = '"'.code.toByte()
        table['\\'.code] = '\\'.code.toByte()
        table['\t'.code] = 't'.code.toByte()
        table['\b'.code] = 'b'.code.toByte()
        table['\n'.code] = 'n'.code.toByte()
        table['\r'.code] = 'r'.code.toByte()
        table[0x0c] = 'f'.code.toByte()
    }

    fun hexDigit(value: Int): Char {
        val digit = value and 0x0f
        // Digits above 9 are shifted up to the letters, so 15 gives 'f'.
        return ('0'.code + digit + if (digit > '9'.code - '0'.code) 'a'.code - '9'.code - 1 else 0).toChar()
    }
}
