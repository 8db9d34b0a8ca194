package app.importstate

import java.io.BufferedReader

/**
 * An opened list: its text, and the address it finally came from (null for files), against which
 * the parser resolves relative entries.
 */
class PlaylistStream(val reader: BufferedReader, val url: String?)
