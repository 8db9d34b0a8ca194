package app.status

/**
 * Follows whether its lifecycle owner is started; LifecycleObserverAdapter kind 1 keeps
 * [isStarted] true between ON_START and ON_STOP.
 */
interface StatusListener {
    var isStarted: Boolean
}
