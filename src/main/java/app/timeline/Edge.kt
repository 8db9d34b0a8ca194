package app.timeline

/**
 * One end of a programme's span clipped to GuideTimelineView's window: added is true at its start
 * and false at its end. programmeIndex is the programme's position in the list given to setWindow.
 */
data class Edge(val programmeIndex: Int, val added: Boolean)
