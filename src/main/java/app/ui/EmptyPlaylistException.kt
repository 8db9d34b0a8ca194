package app.ui

/**
 * An import that ended with no channel at all; nothing is committed, and the import shows
 * empty_playlist.
 */
class EmptyPlaylistException : Exception()
