/*
 * Immutable value that pairs a ContinueRow with its parent and child SourceChannel.
 */
package app.ui

import app.backup.ContinueRow
import app.home.SourceChannel

data class ResumeSelection(
    val row: ContinueRow,
    val parent: SourceChannel,
    val child: SourceChannel,
)
