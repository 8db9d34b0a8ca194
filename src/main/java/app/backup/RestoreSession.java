/*
 * Handle on one staged restore database that pages through its sources and later tears the staging
 * down. Both methods take BackupManager.LOCK first and then the session's own monitor, in the same
 * order, so they never interleave with each other or with other code holding the global lock. Four
 * flags record which teardown steps have already run, and readPage refuses to read once any flag
 * is set.
 */
package app.backup;

import kotlin.jvm.functions.Function0;

public final class RestoreSession implements AutoCloseable {
    public final BackupManager manager;
    public final RestoreDatabase database;
    public final LibraryProfile releaser;
    public boolean inUse;
    public boolean detached;
    public boolean deleted;
    public boolean closed;

    public RestoreSession(BackupManager backupManager, RestoreDatabase restoreDatabase, LibraryProfile releaser) {
        this.manager = backupManager;
        this.database = restoreDatabase;
        this.releaser = releaser;
    }

    public final RestoreSourcePage readPage(long offset, Function0 callback) {
        RestoreSourcePage restoreSourcePageSnapshot;
        synchronized (BackupManager.LOCK) {
            synchronized (this) {
                if (this.inUse || this.detached || this.deleted || this.closed) {
                    throw new IllegalStateException("Check failed.");
                }
                restoreSourcePageSnapshot = this.database.listSources(offset, callback);
            }
        }
        return restoreSourcePageSnapshot;
    }

    @Override
    public void close() {
        synchronized (BackupManager.LOCK) {
            synchronized (this) {
                // Each step has its own flag, so a second close does nothing and a close that
                // threw partway resumes at the first step not yet done.
                if (!this.closed) {
                    if (!this.detached) {
                        this.manager.purgeLocalSources(this.database);
                        this.detached = true;
                    }
                    String databaseName = this.database.getDatabaseName();
                    // Checked before anything is deleted, so a missing name throws while closed
                    // stays false.
                    if (databaseName == null) {
                        throw new IllegalStateException("Required value was null.");
                    }
                    if (!this.deleted) {
                        this.database.deleteStage();
                        this.deleted = true;
                        BackupManager.restoredNames.remove(databaseName);
                    }
                    this.manager.registry.discardStaged(databaseName);
                    this.closed = true;
                }
            }
        }
    }

    @Override
    public String toString() {
        return "PreparedRestore([redacted])";
    }
}
