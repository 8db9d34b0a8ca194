package app.ui

/**
 * The wait between two passes of AppHelpers' polling loops, given the milliseconds to wait
 * (waitMillis in DelayCoroutine.kt is the one used).
 */
typealias SilenceTask = suspend (Long) -> Unit
