/*
 * Pairs local and remote ids with a source kind and label; toString hides every field.
 */
package app.backup

data class RestoreChoice(val localId: Long, val remoteId: Long,
  val kind: SourceType, val label: String) {
  override fun toString() = "RestoreSourceChoice([redacted])"
}
