package app.compat

/** Lowercase hex, two characters per byte, as stored PIN records hold salt and hash. */
fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
