package app.backup.snapshot

/**
 * What decrypting a backup file tells once its last frame is authenticated: the file format's
 * version and the length of the archive inside.
 */
class RestoreSourceInfo(val version: Int, val length: Long)
