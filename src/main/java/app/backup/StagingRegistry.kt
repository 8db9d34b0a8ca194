package app.backup

import android.content.Context

/**
 * The names a backup or restore has staged, kept in preferences so that cleanupStaleBackups can
 * remove what a process did not live to remove itself: pending staged files (with whether each is
 * a local list file of the catalogue, or a backup staging file) and claimed restore databases.
 * Every write is committed before it returns.
 */
class StagingRegistry(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences("backup_staging", Context.MODE_PRIVATE)

    /** Records a staged file before it exists; [local] marks a local list file of the catalogue. */
    @Synchronized
    fun reserve(name: String, local: Boolean) {
        check(preferences.edit().putBoolean(PENDING + name, local).commit())
    }

    /** Drops a staged file's entry once the file is gone or kept. */
    @Synchronized
    fun forget(name: String) {
        check(preferences.edit().remove(PENDING + name).commit())
    }

    /** Every staged file still recorded, with its local flag. */
    @Synchronized
    fun pendingNames(): List<Pair<String, Boolean>> = preferences.all.entries
        .filter { it.key.startsWith(PENDING) }
        .map { it.key.removePrefix(PENDING) to (it.value as Boolean) }
        .sortedBy { it.first }

    /** Records a restore database name before the database is made. */
    @Synchronized
    fun claim(name: String) {
        check(preferences.edit().putBoolean(CLAIMED + name, true).commit())
    }

    /** Drops a restore database name once its database is deleted. */
    @Synchronized
    fun release(name: String) {
        check(preferences.edit().remove(CLAIMED + name).commit())
    }

    /** RestoreSession's name for [release]. */
    fun discardStaged(name: String) = release(name)

    /** Every claimed restore database name. */
    @Synchronized
    fun allNames(): List<String> = preferences.all.keys
        .filter { it.startsWith(CLAIMED) }
        .map { it.removePrefix(CLAIMED) }
        .sorted()

    companion object {
        private const val PENDING = "pending:"
        private const val CLAIMED = "claimed:"
    }
}
