package app.guide

/**
 * Thrown by GuideSync and its checks (GuideTask 0/1, DeferredAction 0) when the selected list no
 * longer matches the one a guide read or write started with.
 */
class SelectionChangedException : IllegalStateException()
