/*
 * Holds an immutable snapshot of library status: connection, applying and checking flags, a
 * message number, a completed count, code and detail text, live-ready identifiers and management
 * flags.
 */
package app.ui

data class LibraryState(
    val connected: Boolean,
    val applying: Boolean,
    val message: Int,
    val completed: Long,
    val lastCode: String,
    val detail: String,
    val checking: Boolean,
    val liveReadySourceId: String?,
    val liveReadyGeneration: String?,
    val managementBlocked: Boolean,
    val canReactivate: Boolean
) {
    /**
     * Prints the label State rather than the class name and lists all eleven fields in declaration
     * order.
     */
    override fun toString(): String =
        "State(connected=$connected, applying=$applying, message=$message, completed=$completed, " +
            "lastCode=$lastCode, detail=$detail, checking=$checking, liveReadySourceId=$liveReadySourceId, " +
            "liveReadyGeneration=$liveReadyGeneration, managementBlocked=$managementBlocked, " +
            "canReactivate=$canReactivate)"
}
