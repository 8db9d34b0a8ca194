/*
 * Holds one immutable snapshot of import progress. The defaults describe an idle import with no
 * source, zero counts and the ready message.
 */
package app.ui

import app.importstate.SourceRequest
import com.valvitix.direct.R

data class ImportState(
    val operation: String? = null,
    val sourceId: String? = null,
    val running: Boolean = false,
    val imported: Long = 0L,
    val invalid: Long = 0L,
    val message: Int = R.string.ready,
    val prompt: SourceRequest? = null,
    val publishedGeneration: String? = null,
    val legacyBusy: Boolean = false,
    val baseGeneration: String? = null
) {
    /**
     * Prints the class as State, and prints message as its numeric resource id rather than its
     * text.
     */
    override fun toString(): String =
        "State(operation=$operation, sourceId=$sourceId, running=$running, imported=$imported, invalid=$invalid, " +
            "message=$message, prompt=$prompt, publishedGeneration=$publishedGeneration, legacyBusy=$legacyBusy, " +
            "baseGeneration=$baseGeneration)"
}
