package app.backup

/**
 * The outcome of committing a restore: SuccessOutcome, or CommittedPendingGuide when the restore
 * is committed but its guide still has to be confirmed.
 */
abstract class PendingGuide
