package app.backup.snapshot

import app.manifest.ExpectedCounts

/**
 * Where a backup's records are staged while it is read: records are written, the stage is opened
 * against the declared counts and verified, and released when the restore ends.
 */
interface SnapshotStore {
    fun writeRecord(record: StoredRecord)

    fun markOpened(counts: ExpectedCounts)

    fun verifyDatabase(expected: ExpectedCounts)

    fun releaseStage()
}
