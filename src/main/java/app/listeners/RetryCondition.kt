package app.listeners

/**
 * Asked after each pass of AppHelpers.retryWithBackoff: true runs the task again after the
 * interval.
 */
typealias RetryCondition = () -> Boolean
