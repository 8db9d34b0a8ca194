package dev.valvitix.prototype

/**
 * Which actions the edition screen offers for a state.
 */
object EditionActionState {
    /** Retry is offered only after a licence check has failed. */
    fun showRetry(checkError: LicenseCheckError?): Boolean = checkError != null
}
