/*
 * Pairs a cte string with its list of string arguments.
 */
package app.backup

data class Relation(
    val cte: String,
    val args: List<String>
)
