package app.importstate

/**
 * A question a running import puts to the user, shown while it waits for the answer. The nonce
 * ties the answer to this request: LibraryViewModel.respondToPrompt ignores any other nonce.
 * allowSkip offers the choice to go on without what was asked for.
 */
data class SourceRequest(
    val nonce: String,
    val title: String,
    val message: String,
    val allowSkip: Boolean,
)
