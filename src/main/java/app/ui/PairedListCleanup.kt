package app.ui

import app.storage.PairedListStore
import java.io.File
import java.io.IOException

/**
 * Mode 1, via the four-argument constructor, finishes a load. Mode 0, via the three-argument one,
 * removes a source with no token.
 */
class PairedListCleanup private constructor(
    val owner: LibraryViewModel,
    val token: Any?,
    val sourceId: String?,
    val listKey: String?,
    private val mode: Int,
) {
    constructor(owner: LibraryViewModel, token: Any?, sourceId: String?, listKey: String?) :
        this(owner, token, sourceId, listKey, 1)

    constructor(owner: LibraryViewModel, sourceId: String?, listKey: String?) :
        this(owner, null, sourceId, listKey, 0)

    /**
     * Mode 0 removes the source from the catalog, deletes its private list file when it was a
     * local list no longer in use, and returns the catalog's result. Otherwise it finishes a load
     * started with [token] and requests the first page again.
     */
    fun run(): Any? {
        if (mode == 0) {
            val catalog = owner.catalogRepository
            val source = catalog.removeSource(sourceId, listKey)
            // Wrapped so a failed session clear never stops the file cleanup or the flush below.
            runCatching { owner.sessionManager.clear(null) }
            if (source != null && source.kind == "local") {
                val fileName = source.fileName
                // Any failure here is swallowed, so the list file may stay on disk but flush
                // always runs.
                runCatching {
                    if (!catalog.isListInUse(fileName)) {
                        val applicationContext = owner.appContext().applicationContext
                        val dir = File(applicationContext.applicationContext.filesDir, "paired-lists")
                        if (!dir.isDirectory && !dir.mkdirs()) {
                            throw IOException("Private storage unavailable")
                        }
                        PairedListStore()
                        // If this check on fileName fails, require throws inside runCatching and
                        // the file is not deleted.
                        require(o8.l_2.B0(fileName))
                        File(dir, fileName).delete()
                    }
                }
            }
            return catalog.flush()
        }
        val store = owner.contentStore
        // Identity check: a newer load's token is left in place.
        if (owner.loadToken === token) owner.loadToken = null
        // A null sourceId clears heavy caches for listKey before busy is read.
        if (sourceId == null) store.clearHeavyCaches(listKey)
        owner.uiStateFlow.value = owner.uiStateFlow.value.copy(mediaBusy = store.isBusy())
        owner.loadPage(0L)
        return Unit
    }
}
