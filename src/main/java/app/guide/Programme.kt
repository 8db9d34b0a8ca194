/*
 * One guide entry, whose start and end the parser sets in epoch milliseconds.
 */
package app.guide

data class Programme(val channel: String, val start: Long, val end: Long, val title: String, val description: String)
