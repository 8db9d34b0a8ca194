/*
 * A value pair of scope and parent, compared on both fields.
 */
package app.backup

data class EpisodeGroup(val scope: String, val parent: String)
