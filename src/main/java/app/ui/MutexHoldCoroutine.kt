/*
 * Runs reconnect while holding the controller's mutex, so runs through it take turns.
 */
package app.ui

import kotlinx.coroutines.sync.withLock

class MutexHoldCoroutine(private val stagedImport: ReconnectController, private val timeoutMillis: Long) {

    suspend fun run() {
        stagedImport.mutex.withLock {
            stagedImport.reconnect(timeoutMillis)
        }
    }
}
