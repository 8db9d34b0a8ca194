package app.source

import java.io.IOException

/**
 * The list's address answered with a web page instead of a list; [blocked] when that page is a
 * block notice. The import shows source_blocked or source_html for it (CallbackDispatcher 7).
 */
class SourceException(val blocked: Boolean) : IOException()
