package app.listpin

import app.background.PrefStore
import app.compat.toHex
import codec.RecordCodec
import java.util.concurrent.locks.ReentrantReadWriteLock

/** PIN records and their revisions, list by list, kept in [PrefStore]. */
class PinStore(val storage: PrefStore) {

    /** Wall clock of this store. */
    val clock: () -> Long = CurrentTimeMillisFunction

    companion object {
        /** Guards reads and writes of the stored PIN records. */
        val syncLock = Any()

        /** Fixes the lock order: write lock, only then sync lock. */
        fun <T> runLocked(block: () -> T): T {
            // Always take the write lock before syncLock; taking them in the other order elsewhere
            // could deadlock against this.
            val lock = PinStore.rwLock.writeLock()
            lock.lock()
            try {
                return synchronized(PinStore.syncLock) { block.invoke() }
            } finally {
                lock.unlock()
            }
        }

        val rwLock = ReentrantReadWriteLock()

        @JvmStatic
        fun pinKey(list: String): String = "pin:$list"
    }

    fun hasPin(listId: String): Boolean = synchronized(syncLock) {
        storage.getValue(pinKey(listId)) != null
    }

    /** Whether [listId] has a PIN; with [locked], also whether its record requires it. */
    fun isPinRequired(listId: String, locked: Boolean): Boolean = synchronized(syncLock) {
        val raw = storage.getValue(PinStore.pinKey(listId))
        when {
            raw == null -> false
            !locked -> true
            // fail closed against a corrupted stored record
            else -> (RecordCodec.decode(raw)?.pinRequired ?: true)
        }
    }

    /** Hex salt and hash of the stored PIN record, `"unreadable"` if it cannot be decoded. */
    fun describePin(listId: String): String? = synchronized(syncLock) {
        val raw = storage.getValue(pinKey(listId)) ?: return null
        val record = RecordCodec.decode(raw)
        // A stored but undecodable record reads as "unreadable", not null. Null means no record.
        if (record == null) "unreadable" else "${record.salt.toHex()}:${record.hash.toHex()}"
    }

    /** The stored revision of a list: 0 when none is stored, null when the stored value is malformed. */
    fun readRevision(list: String): Long? {
        // A list with no stored revision starts at 0.
        val raw = storage.getValue("pinrev:$list") ?: return 0L
        // Up to 16 digits only, so the value can be parsed without overflowing a Long.
        if (raw.isEmpty() || raw.length > 16 || !raw.all { it.isDigit() }) return null
        val rev = raw.toLongOrNull()
        // The cap is 2^53 - 1 = 9007199254740991.
        return if (rev == null || rev > (1L shl 53) - 1) null else rev
    }

    /** Whether the list has a PIN record that requires the PIN; an undecodable record counts as requiring it. */
    fun isPinEnabled(list: String): Boolean = synchronized(syncLock) {
        // Gives the same answer as isAllowed with locked set.
        storage.getValue(pinKey(list))?.let { RecordCodec.decode(it)?.pinRequired ?: true } ?: false
    }

    fun bumpRevision(list: String): Boolean {
        // A malformed stored revision is never bumped.
        val current = readRevision(list) ?: return false
        // Refusing at the cap keeps a stored revision within what readRevision accepts.
        if (current >= (1L shl 53) - 1) return false
        val newRevision = java.lang.Long.toString(current + 1)
        return storage.putValue("pinrev:$list", newRevision)
    }
}
