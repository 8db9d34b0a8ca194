package app.importstate

import app.home.SourceConfig

/**
 * A check that came back READY together with the source it tried: DiagnosticActivity asks before
 * it hands [source] on.
 */
data class ImportOutcome(
    val result: CheckResult,
    val source: SourceConfig,
)
