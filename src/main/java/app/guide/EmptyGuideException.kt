package app.guide

/**
 * An XMLTV import that held no programme (GuideDatabase.importGuide); nothing is made active, and
 * GuideActivity shows guide_no_programmes.
 */
class EmptyGuideException : Exception()
