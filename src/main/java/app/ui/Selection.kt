/*
 * Pairs a chosen channel with the source it came from, which may be absent.
 */
package app.ui

import app.home.SourceChannel
import app.home.SourceConfig

data class Selection(
    val source: SourceConfig?,
    val item: SourceChannel
)
