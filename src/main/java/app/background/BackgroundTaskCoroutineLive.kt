/*
 * The parts of BackgroundTaskCoroutine.kt that the app uses: the list-PIN and parental-PIN checks,
 * the two catalogue look-ups MainActivity makes and the start-up tasks that GrnApplication launches.
 * R8 merged them with other jobs that no project code reaches and that do not compile against this app version; BackgroundTaskCoroutine.kt stays beside
 * this file as it came, out of the build.
 */
package app.background

import ads.StartupTask
import android.util.Base64
import app.ui.ScreenCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import codec.RecordCodec
import app.listpin.AcceptedOutcome
import app.listpin.ContentFilters
import app.listpin.ErrorOutcome
import app.listpin.TimedCommand
import app.listpin.PendingOutcome
import app.listpin.UnpinCommand
import app.listpin.IndexedCommand
import app.listpin.PinStore
import app.listpin.PinVerifier
import app.listpin.RejectedOutcome
import app.ui.CatalogUiState
import dev.valvitix.prototype.GrnApplication
import dev.valvitix.prototype.MainActivity
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean

class BackgroundTaskCoroutine {

    /**
     * Everything runs under `PinStore.syncLock`, so a read and its rewrite are never interleaved with
     * another check. No stored record accepts any PIN, and an undecodable record is an error.
     */
    fun checkListPin(store: PinStore, listId: String, pin: String): Any {
        synchronized(PinStore.syncLock) {
            val stored = store.storage.getValue(PinStore.pinKey(listId)) ?: return AcceptedOutcome.instance
            val record = RecordCodec.decode(stored) ?: return RejectedOutcome.instance
            return when (val check = PinVerifier.checkAttempt(record, pin, store.clock())) {
                is UnpinCommand ->
                    // A clean record needs no rewrite.
                    if (record.attempts == 0 && record.lockedUntil == 0L ||
                        store.storage.putValue(PinStore.pinKey(listId), RecordCodec.encode(check.payload))
                    ) AcceptedOutcome.instance else RejectedOutcome.instance
                is IndexedCommand ->
                    if (store.storage.putValue(PinStore.pinKey(listId), RecordCodec.encode(check.payload))) {
                        ErrorOutcome(check.index)
                    } else RejectedOutcome.instance
                is TimedCommand -> {
                    val updated = check.payload
                    // A null record means the lockout has nothing new to persist.
                    if (updated == null ||
                        store.storage.putValue(PinStore.pinKey(listId), RecordCodec.encode(updated))
                    ) PendingOutcome() else RejectedOutcome.instance
                }
                else -> throw NoWhenBranchMatchedException()
            }
        }
    }

    fun checkParentalPin(lock: ParentalLock, pin: String, attempts: AtomicBoolean): Boolean {
        return synchronized(lock) {
            val stateLock = ParentalLock.LOCK
            // The salt and hash are read under the state lock, but the slow hash runs outside it,
            // so other callers are not held up while it runs. The `return false` here leaves the
            // whole function.
            val (salt, hash) = synchronized(stateLock) {
                if (!lock.hasPin || System.currentTimeMillis() < lock.prefs.getLong("blocked", 0L)) {
                    return false
                }
                lock.prefs.getString("salt", "") to lock.prefs.getString("hash", "")
            }
            val saltBytes = Base64.decode(salt, Base64.NO_WRAP)
            val hashBytes = Base64.decode(hash, Base64.NO_WRAP)
            val matches = MessageDigest.isEqual(hashBytes, ParentalLock.deriveKey(pin, saltBytes))
            // Any change to the block time, salt or hash during hashing, or a cleared `attempts`
            // flag, means this result is dropped and no attempt is counted.
            synchronized(stateLock) {
                // The stored PIN state may have changed while hashing; only record the attempt if it did not.
                val unchanged = attempts.get() && lock.hasPin &&
                    System.currentTimeMillis() >= lock.prefs.getLong("blocked", 0L) &&
                    lock.prefs.getString("salt", "") == salt &&
                    lock.prefs.getString("hash", "") == hash
                if (!unchanged) return false
                if (!matches) {
                    // The fifth consecutive miss blocks for 60000 ms. For example, a stored count
                    // of 4 becomes 5, so `blocked` is set to now + 60000. Below five, `blocked` is
                    // reset to 0.
                    val failed = lock.prefs.getInt("attempts", 0) + 1
                    lock.prefs.edit().putInt("attempts", failed)
                        .putLong("blocked", if (failed >= 5) System.currentTimeMillis() + 60000 else 0L)
                        .commit()
                    return false
                }
                // Unlocking happens only after the reset counters are committed. A failed commit
                // reports a wrong PIN.
                if (!lock.prefs.edit().putInt("attempts", 0).putLong("blocked", 0L).commit()) return false
                ParentalLock.unlocked = true
                true
            }
        }
    }

    fun isAdultCategory(activity: MainActivity, state: CatalogUiState, category: String): Boolean {
        val db = (activity.application as GrnApplication).repository
        val generation = state.generation
        val kind = state.kind
        if (ContentFilters.adultPattern.containsMatchIn(category)) return true
        // The category name alone can mark it adult. Otherwise a channel flagged adult must exist
        // in the current generation of the selected source. When `adultAccessFlag` is not 1, that
        // source must also be the free source.
        return db.getReadableDatabase().rawQuery(
            "SELECT 1 FROM channels WHERE generation=? AND kind=? AND category=? AND adult=1 AND generation IN (SELECT current_generation FROM saved_sources WHERE id=(SELECT value FROM metadata WHERE key='selected_source') AND (CAST(? AS INTEGER)=1 OR id=(SELECT value FROM metadata WHERE key='free_source'))) LIMIT 1",
            arrayOf(generation ?: "", kind, category, db.adultAccessFlag()),
        ).use { it.moveToFirst() }
    }

    fun findListPosition(activity: MainActivity, listId: String): Pair<String?, Int?>? = runCatching {
        val db = (activity.application as GrnApplication).repository
        val index = db.savedLists().indexOfFirst { it.first == listId }
        // Positions are 1-based; lists that are not saved have none.
        val position = index.takeIf { it >= 0 }?.plus(1)
        db.listTitle(listId) to position
    }.getOrNull()

    fun launchStartup(scope: CoroutineScope, app: GrnApplication, onReady: () -> Unit) {
        // The five tasks are launched concurrently, with no order among them.
        scope.launch { StartupTask(app, onReady, 0).invoke(this) }
        scope.launch { StartupTask(app, onReady, 1).invoke(this) }
        scope.launch { StartupTask(app, onReady, 2).invoke(this) }
        scope.launch { StartupTask(app, onReady, 3).invoke(this) }
        scope.launch { ScreenCoroutine(app, 9).invoke(this) }
    }
}
