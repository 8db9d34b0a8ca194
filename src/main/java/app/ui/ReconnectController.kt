/*
 * Runs a reconnect loop for a VPN session. Each pass stops the VPN, polls until a non-VPN network
 * appears, starts the VPN again, and then waits on the channel for recovery events addressed to
 * that attempt. Two ids reject stale work. The generation identifies one run, and the tokenCounter
 * value taken per attempt identifies one start. stop bumps both, so old callbacks and events fall
 * through the checks. Failures retry with delays from BACKOFF_MILLIS, and a reason seen twice ends
 * the run.
 */
package app.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlin.random.Random

internal class ReconnectController(private val scope: CoroutineScope, private val notifier: VpnController) {
    private val delayFn: suspend (Long) -> Unit = { delay(it) }
    private val invokeFn: (Long) -> Long = { it }
    private val clockFn: () -> Long = { Random.nextLong(0L, 1000L) }
    /**
     * Unbounded capacity means trySend from the synchronized onControlMessage never suspends and
     * never fails for lack of room.
     */
    internal val channel = Channel<OperationEvent>(Int.MAX_VALUE)
    private val mutex = Mutex()
    var activeJob: Job? = null
    val tokenCounter = AtomicLong()

    @Volatile
    var generation = 0L

    @Volatile
    var active = false

    @Volatile
    internal var waitToken = 0L

    /**
     * The check holds only while no newer attempt or stop has advanced the counter since the token
     * was taken.
     */
    fun isTokenCurrent(token: Long) = active && tokenCounter.get() == token

    @Synchronized
    fun stop(reason: String) {
        active = false
        // Bumping the generation ends runLoop at its next check. Bumping the counter invalidates
        // the attempt id of any VPN start that is still pending.
        generation++
        tokenCounter.incrementAndGet()
        activeJob?.cancel()
        VpnController.publishStatus(reason, false, false)
    }

    @Synchronized
    fun stopIfCurrent(token: Long, reason: String) {
        if (isTokenCurrent(token)) stop(reason)
    }

    @Synchronized
    private fun deactivate(token: Long, reason: String) {
        // Compares against the run's generation rather than an attempt id, so a late call from an
        // old run cannot clear a newer one.
        if (generation != token) return
        active = false
        VpnController.publishStatus(reason, false, false)
    }

    @Synchronized
    private fun notifyIfCurrent(vibrate: Boolean, readNow: Boolean, token: Long) {
        if (generation == token && active) {
            VpnController.publishStatus(null, vibrate, readNow)
        }
    }

    @Synchronized
    fun onControlMessage(token: Long, event: VpnRecoveryHint) {
        if (!isTokenCurrent(token)) return
        when (event.action) {
            "stop" -> stop(event.reason.ifEmpty { "access_stopped" })
            "wait" -> waitToken = token
            "reconnect" -> {
                waitToken = 0L
                channel.trySend(OperationEvent(token, event, null))
            }
        }
    }

    // Runs the block only while the controller is not active
    suspend fun runLocked(block: suspend () -> Any): Boolean = mutex.withLock {
        // Returns false without running the block while active. The block's result is cast, so the
        // block must return a Boolean.
        if (active) false else block() as Boolean
    }

    suspend fun runLoop(token: Long) {
        val counts = mutableMapOf<String, Int>()
        var attempt = 0
        var retrying = false
        var skipBackoff = false
        try {
            while (true) {
                if (!isGenerationCurrent(this, token)) return
                val attemptId = tokenCounter.incrementAndGet()
                if (!retrying) {
                    notifyIfCurrent(false, false, token)
                } else {
                    // attempt is incremented only after the network check, so polling for a
                    // network does not use up a retry. After five retried failures it equals the
                    // array size, and the run ends.
                    if (attempt == BACKOFF_MILLIS.size) {
                        deactivate(token, "attempts_exhausted")
                        return
                    }
                    notifyIfCurrent(true, false, token)
                    if (!skipBackoff) {
                        delayFn(invokeFn(BACKOFF_MILLIS[attempt]))
                    }
                    // skipBackoff is set when a reconnect event has already paused, so its delay
                    // is not stacked with the backoff.
                    skipBackoff = false
                }
                try {
                    notifier.stopVpn()
                    // Poll once per second until the network is usable again
                    while (isGenerationCurrent(this, token) && !VpnController.hasNonVpnNetwork()) {
                        delayFn(1000L)
                    }
                    if (!isGenerationCurrent(this, token)) return
                    if (retrying) attempt++
                    VpnController.clearSavedSession()
                    if (!isGenerationCurrent(this, token)) return
                    notifier.startVpn(attemptId) {
                        // startVpn receives this check so it can stop once the run or the attempt
                        // is superseded.
                        generation == token && isTokenCurrent(attemptId)
                    }
                    if (!isGenerationCurrent(this, token)) return
                    notifyIfCurrent(false, true, token)
                    // A successful start resets the repeat counts and the backoff index.
                    counts.clear()
                    attempt = 0
                    retrying = false
                    while (isGenerationCurrent(this, token)) {
                        val event = channel.receive()
                        // Events carrying an older attempt id are dropped.
                        if (event.operation != attemptId) continue
                        if (!isGenerationCurrent(this, token)) return
                        if (event.hint.reason == "auth" && recordRepeat(counts, this, token, event.authGeneration.orEmpty())) return
                        notifyIfCurrent(true, true, token)
                        // For example, retrySeconds 5 gives 5000 ms plus 0 to 1000 ms of jitter,
                        // while retrySeconds 0 adds no jitter at all.
                        val delayMs = event.hint.retrySeconds.coerceIn(0, 3600) * 1000L
                        val jitter = if (delayMs > 0L) clockFn().coerceIn(0L, 1000L) else 0L
                        delayFn(delayMs + jitter)
                        // A "wait" command for this attempt keeps the current connection
                        if (waitToken == attemptId) {
                            notifyIfCurrent(false, true, token)
                            continue
                        }
                        // A credential rotation with a server-given delay skips the extra 2000 ms
                        // pause.
                        if (!(event.hint.reason == "credential_rotated" && delayMs != 0L)) {
                            delayFn(invokeFn(BACKOFF_MILLIS[0]))
                        }
                        if (waitToken == attemptId) {
                            notifyIfCurrent(false, true, token)
                            continue
                        }
                        // The break returns to the outer loop with retrying set, which restarts
                        // the VPN without a backoff delay.
                        skipBackoff = true
                        break
                    }
                } catch (e: CancellationException) {
                    // Rethrown so that cancellation from stop ends the loop instead of counting as
                    // a failure.
                    throw e
                } catch (e: Exception) {
                    if (!isGenerationCurrent(this, token)) return
                    if (e is ServerException) {
                        if (recordRepeat(counts, this, token, e.reason.orEmpty())) return
                    } else if (e is QueryException) {
                        // "wait" sleeps between 1 and 3600 seconds. Any other action falls through
                        // to the normal backoff.
                        when (e.error.action) {
                            "stop" -> {
                                deactivate(token, e.error.reason)
                                return
                            }
                            "wait" -> delayFn(e.error.retrySeconds.coerceIn(1, 3600) * 1000L)
                        }
                    }
                }
                retrying = true
            }
        } finally {
            // NonCancellable lets the VPN be stopped even when the job is being cancelled.
            withContext(NonCancellable) { notifier.stopVpn() }
        }
    }

    companion object {
        @JvmField
        val BACKOFF_MILLIS = longArrayOf(2_000L, 5_000L, 15_000L, 30_000L, 60_000L)

        /**
         * Server reasons and auth generations share one map. Returns true and deactivates the run
         * on the second occurrence of a key.
         */
        private fun recordRepeat(counts: MutableMap<String, Int>, reconnectController: ReconnectController, token: Long, reason: String): Boolean {
            val updated = (counts[reason] ?: 0) + 1
            counts[reason] = updated
            if (updated < 2) {
                return false
            }
            reconnectController.deactivate(token, "auth_repeated")
            return true
        }

        private fun isGenerationCurrent(reconnectController: ReconnectController, token: Long) = reconnectController.active && reconnectController.generation == token
    }
}
