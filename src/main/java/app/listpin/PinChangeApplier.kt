/*
 * Applies a SET, REMOVE or OPTION command to a list's stored PIN record, using the list's revision
 * to order commands. A lower revision is rejected as stale. An equal revision counts as applied
 * only when it repeats the stored state. A higher revision writes the record first and then the
 * new revision. Each outcome is returned as a short code string.
 */
package app.listpin

import app.compat.toHex
import codec.RecordCodec

/**
 * Applies [change] to the stored PIN record and revision of its list and
 * returns the outcome code.
 */
internal fun PinStore.applyPinChange(known: Boolean, change: ListPinCommand): String {
    if (!known) return "unknown_list"
    val listId = change.name
    val hash = change.pinHash
    val salt = change.salt
    val kind = change.kind
    val revision = change.revision
    val pinRequired = change.enabled
    // A malformed stored revision yields null here, which is reported as "storage".
    val current = readRevision(listId) ?: return "storage"
    val stored = storage.getValue(PinStore.pinKey(listId))
    val record = if (stored != null) RecordCodec.decode(stored) else null
    // For example, with a stored revision of 3, revision 2 gives "stale", 3 is checked as a
    // repeat, and 4 is written and then stored as the new revision.
    if (revision < current) return "stale"
    if (revision == current) {
        // Same revision: only a repeat of the already stored state counts as applied.
        when (kind) {
            // A SET command must carry a salt and a hash, or `!!` throws. Salt and hash are
            // compared through their digests.
            CommandKind.SET -> if (record != null && record.pinRequired == pinRequired &&
                PinGuard.digestHex(record.salt, record.hash) == PinGuard.digestHex(salt!!, hash!!)
            ) {
                return "applied"
            }
            CommandKind.REMOVE -> if (stored == null) return "applied"
            CommandKind.OPTION -> if (record != null && record.pinRequired == pinRequired) return "applied"
        }
        // The revision is the same but the state differs, so the command is not applied.
        return "conflict"
    }
    val written = when (kind) {
        CommandKind.SET -> {
            val newSalt = salt!!
            val newHash = hash!!
            val required = pinRequired!!
            // The same PIN keeps its attempt count and lockout.
            val updated = if (record != null && record.salt.contentEquals(newSalt) &&
                record.hash.contentEquals(newHash)
            ) {
                PinRecord(record.salt, record.hash, record.attempts, record.lockedUntil, required)
            } else {
                // A different PIN starts with no failed attempts and no lockout.
                PinRecord(newSalt, newHash, 0, 0L, required)
            }
            // The stored text is version "1", hex salt, hex hash, attempts, lock time and a 1/0
            // flag, joined by colons; `putValue`'s result becomes `written`.
            storage.putValue(
                PinStore.pinKey(listId),
                listOf(
                    "1", updated.salt.toHex(), updated.hash.toHex(), updated.attempts.toString(),
                    updated.lockedUntil.toString(), if (updated.pinRequired) "1" else "0",
                ).joinToString(":"),
            )
        }
        // When there is no record, there is nothing to remove, so the step counts as written;
        // otherwise the result of `commit` decides.
        CommandKind.REMOVE -> stored == null ||
            storage.prefs.edit().remove(PinStore.pinKey(listId)).commit()
        CommandKind.OPTION -> {
            // OPTION only changes the flag of an existing PIN and returns before the revision is
            // touched.
            if (record == null) return "no_pin"
            val key = PinStore.pinKey(listId)
            val updated = PinRecord(record.salt, record.hash, record.attempts, record.lockedUntil, pinRequired!!)
            storage.putValue(
                key,
                listOf(
                    "1", updated.salt.toHex(), updated.hash.toHex(), updated.attempts.toString(),
                    updated.lockedUntil.toString(), if (updated.pinRequired) "1" else "0",
                ).joinToString(":"),
            )
        }
    }
    // The revision is saved only after the record write succeeds. If that save fails, the changed
    // record stays, and "storage" is returned.
    if (written && storage.putValue("pinrev:$listId", revision.toString())) return "applied"
    return "storage"
}
