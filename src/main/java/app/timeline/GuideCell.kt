package app.timeline

import app.guide.Programme

/**
 * One child of GuideTimelineView: the programme shown from start to end, or null for a gap.
 */
data class GuideCell(val programme: Programme?, val start: Long, val end: Long)
