/*
 * Runs one PIN change for a key as a suspendable task and returns whether it took effect. Kind 0
 * deletes the stored PIN entry. Other kinds rewrite the stored record with its enabled flag
 * flipped. Both paths hold the store's shared locks across the whole check-then-write, so no other
 * holder of those locks can act between them. A key without a PIN, or a record that does not
 * decode, yields false and nothing is written.
 */
package app.background

import app.compat.toHex
import app.listpin.PinStore
import codec.RecordCodec
import kotlin.concurrent.withLock
import kotlinx.coroutines.CoroutineScope

/** Kind 0 removes the stored PIN of [key]; any other kind inverts the PIN record's flag. */
class PinCheckTask(
    private val store: PinStore,
    private val key: String,
    private val kind: Int,
) : suspend (CoroutineScope) -> Boolean {

    override suspend fun invoke(scope: CoroutineScope): Boolean {
        return when (kind) {
            0 -> {
                val m = store
                val t = key
                // The write lock is taken before syncLock; the branch returns commit()'s Boolean
                // for the removal.
                PinStore.rwLock.writeLock().withLock {
                    synchronized(PinStore.syncLock) {
                        if (m.hasPin(t)) {
                            val prefs = m.storage
                            val prefKey = PinStore.pinKey(t)
                            prefs.prefs.edit().remove(prefKey).commit()
                        } else {
                            false
                        }
                    }
                }
            }
            else -> {
                val m = store
                val t = key
                // Under both locks (PinStore.runLocked's order) the current state is read and the
                // stored flag is set to its inverse.
                PinStore.runLocked {
                    // Read before the rewrite, so the written flag is the opposite: enabled true
                    // writes "0".
                    val locked = m.isPinEnabled(t)
                    val value = m.storage.getValue(PinStore.pinKey(t))
                    val record = if (value != null) RecordCodec.decode(value) else null
                    if (record != null && m.hasPin(t)) {
                        val prefs = m.storage
                        val prefKey = PinStore.pinKey(t)
                        val salt = record.salt
                        val hash = record.hash
                        val attempts = record.attempts
                        val timestamp = record.lockedUntil
                        // A record outside these bounds throws IllegalArgumentException instead of
                        // being rewritten, for example 5 attempts or a 20-byte salt.
                        require(salt.size == 16 && hash.size == 32)
                        require(attempts in 0 until 5 && timestamp >= 0L)
                        // Colon-joined fields are: "1", hex salt, hex hash, attempts, lockedUntil,
                        // then the flag. putValue's result becomes the task's result.
                        prefs.putValue(
                            prefKey,
                            listOf(
                                "1", salt.toHex(), hash.toHex(),
                                attempts.toString(), timestamp.toString(), if (!locked) "1" else "0"
                            ).joinToString(":")
                        )
                    } else {
                        false
                    }
                }
            }
        }
    }
}
