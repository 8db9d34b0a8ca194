/*
 * Value holder for a typed namespace, key and secret; hashCode mixes all four fields, matching the
 * generated equals.
 */
package app.backup

data class HistoricalEntry(val type: Int, val namespace: String,
  val key: String, val secret: String) {
  override fun hashCode(): Int =
    ((namespace.hashCode() * 31 + key.hashCode()) * 31 + type) * 31 + secret.hashCode()

  override fun toString() = "Historical(namespace=$namespace, key=$key, type=$type, secret=$secret)"
}
