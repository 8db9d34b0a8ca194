package app.ui

/** Identifies a channel's programme by its start and end. */
data class ProgrammeKey(val channel: String, val start: Long, val end: Long)
