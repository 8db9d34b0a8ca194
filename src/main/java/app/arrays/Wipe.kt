package app.arrays

/**
 * Overwrites the array with zeros, so secrets do not linger in memory after use.
 */
fun ByteArray.wipe() = fill(0)
