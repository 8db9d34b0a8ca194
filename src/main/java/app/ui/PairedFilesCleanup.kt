/*
 * Loads data for the library view model, with the branch fixed by kind at construction. Most kinds
 * return one contentStore call. Kind 2 gathers the current load, summary and pending import, then
 * deletes unreferenced files from the paired-lists directory. It finally returns everything as a
 * RestoreState together with any pending restore.
 */
package app.ui

import android.app.Application
import app.background.KeyStoreCipher
import app.backup.BackupOperationStore
import java.io.File
import java.io.IOException

// Background loads of the library view model; kind 2 also removes stale files from "paired-lists".
class PairedFilesCleanup(
    private val kind: Int,
    private val outer: LibraryViewModel,
) {
    /**
     * Branches return different types, so callers must cast the result according to the kind they
     * built.
     */
    suspend operator fun invoke(): Any? = when (kind) {
        0 -> outer.contentStore.activeSource(true)
        1 -> outer.contentStore.sourceList()
        2 -> {
            outer.contentStore.prepare()
            val load = outer.contentStore.currentLoad()
            val summary = outer.contentStore.summarize()
            var handoff = outer.catalogRepository.pendingImport(null)
            // The pending import only counts when it belongs to the loaded source, or nothing is loaded.
            if (handoff == null || handoff.source != load.data && (load.data != null || load.error != null)) {
                handoff = null
            }
            val source = outer.contentStore.activeSource(true)
            val appContext = outer.getApplication<Application>().applicationContext
            val application = appContext.applicationContext
            val directory = File(appContext.applicationContext.filesDir, "paired-lists")
            // The IOException propagates out of invoke.
            if (!directory.isDirectory && !directory.mkdirs()) throw IOException("Private storage unavailable")
            KeyStoreCipher()
            // Only "local" sources count, keyed by address; the set merges the two when they are
            // the same.
            val activeLocal = listOfNotNull(load.data, source).filter { s -> s.kind == "local" }
                .mapTo(mutableSetOf()) { s -> s.address }
            // Owned backup entries count only when their third value is true, and their second
            // value is taken as the file name.
            val activeBackupFiles = BackupOperationStore(application).owned()
                .filter { it.third }
                .mapTo(mutableSetOf()) { it.second }
            val live = activeLocal + activeBackupFiles
            // Only names of lowercase-hex groups 8-4-4-4-12 plus ".grn", optionally with ".part",
            // can ever be deleted.
            val unsealedIds = "[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}\\.grn"
                .toRegex()
            // Six hours, 21_600_000 ms.
            val grace = 6 * 60 * 60 * 1000L
            val now = System.currentTimeMillis()
            // Deletes list files and partial downloads that nothing refers to and that are older than the grace period.
            directory.listFiles()?.forEach { file ->
                val name = file.name
                // Example: a file modified seven hours ago is expired, while one modified five
                // hours ago is kept.
                val expired = now - file.lastModified() > grace
                when {
                    // A partial file is judged by its name without ".part", so the partial
                    // download of a live list survives.
                    name.endsWith(".part") && name.removeSuffix(".part")
                        .matches(unsealedIds) && name.removeSuffix(".part") !in live &&
                        expired && !outer.contentStore.isLocalFileReferenced(
                        name.removeSuffix(".part"),
                    ) -> file.delete()
                    name.matches(unsealedIds) && name !in live &&
                        expired && !outer.contentStore.isLocalFileReferenced(name) -> file.delete()
                }
            }
            val sessions = outer.sessionManager
            val pendingRestore = { outer.pendingRestoreSource() }
            // A restore is only picked up while no session is active.
            val restore = synchronized(sessions.lock) {
                if (sessions.hasActive()) null else pendingRestore()
            }
            RestoreState(load, summary, handoff, restore)
        }
        3 -> outer.contentStore.currentLoad()
        4 -> outer.contentStore.currentLoad()
        5 -> outer.contentStore.currentLoad()
        6 -> outer.contentStore.currentLoad()
        7 -> outer.contentStore.summarize()
        else -> outer.contentStore.currentLoad()
    }
}
