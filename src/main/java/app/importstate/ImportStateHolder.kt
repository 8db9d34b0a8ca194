package app.importstate

import android.content.Context
import android.content.ContextWrapper
import app.backup.AppContainer
import app.backup.SavedImportTarget
import app.backup.SourceDatabase
import app.storage.PrefixedContext
import dev.valvitix.prototype.GrnApplication

/**
 * The import a profile's catalogue still holds as pending. SourceDatabase.beginImport stores its
 * target, encrypted, under the metadata key "pending_source_target", and finishImport or
 * AppContainer.clearChannels removes it, so a target that is still there after a restart belongs
 * to an import the process did not live to finish.
 *
 * The context picks the profile the way AppContainer(context) does: a PrefixedContext reads the
 * demonstration catalogue, any other context the primary one.
 */
class ImportStateHolder(context: Context) {
    private val storage: Context = context.applicationContext

    // The application's own catalogue, so reads share its connection instead of opening catalog.db
    // a second time. Without a GrnApplication behind the context, the holder opens its own.
    private val catalog: AppContainer by lazy {
        val app = generateSequence(storage) { (it as? ContextWrapper)?.baseContext }
            .filterIsInstance<GrnApplication>().firstOrNull()
        when {
            app == null -> AppContainer(storage)
            storage is PrefixedContext -> app.demoRepository
            else -> app.primaryRepository
        }
    }

    /**
     * The target of the import left unfinished, or null. Decrypting it throws when the key that
     * sealed it is gone; AppViewModel counts that as no target.
     */
    fun lastTarget(): SavedImportTarget? = pendingImport(null)

    /**
     * A null operation takes the pending import whatever it is; an operation id takes it only
     * while that import is still the pending one (SourceDatabase.beginImport gives each import its
     * own operation id).
     */
    fun pendingImport(operation: String?): SavedImportTarget? =
        SourceDatabase(catalog.readableDatabase, catalog.cipher, 1).getPendingTarget()
            ?.takeIf { operation == null || it.operation == operation }

    // SessionSyncCoroutine's name for the same read.
    fun loadEntry(operation: String?): SavedImportTarget? = pendingImport(operation)
}
