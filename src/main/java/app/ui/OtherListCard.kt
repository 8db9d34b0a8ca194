/*
 * Plain value holder for a list card: identifier, name, source format and style.
 */
package app.ui

import app.backup.SourceType

data class OtherListCard(
    val id: String, val name: String, val format: SourceType, val style: String,
)
