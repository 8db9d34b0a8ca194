package app.timeline

/**
 * A stretch of GuideTimelineView's window won by one programme, by its index in the list given to
 * setWindow, or a gap when programmeIndex is null.
 */
data class GuideSegment(val programmeIndex: Int?, val start: Long, val end: Long)
