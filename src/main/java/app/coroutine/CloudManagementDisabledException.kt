package app.coroutine

/**
 * Thrown by AppUtils.runWhenEnabled when cloud management is blocked or turned off.
 */
class CloudManagementDisabledException(message: String) : Exception(message)
