/*
 * Shares its progress with callers through Ref holders, so writes to doneFlag are seen by whoever
 * built the call.
 */
package app.ui

import app.backup.SavedImportTarget
import app.home.ContentLoadRequest
import app.iptv.CatalogBuilder
import kotlin.jvm.internal.Ref

/**
 * Applies the replace or append import to the catalog, marks [doneFlag], releases [oldCacheKey]
 * from the cache and then calls [load] for [identity].
 */
private suspend fun ContentLoader.runImportJob(
    replaceMode: Ref.BooleanRef,
    existingTarget: Ref.ObjectRef<SavedImportTarget?>,
    generation: Ref.ObjectRef<String>,
    importTarget: SavedImportTarget,
    doneFlag: Ref.BooleanRef,
    oldCacheKey: String?,
    identity: String,
    request: ContentLoadRequest,
    replaceFlag: Ref.BooleanRef,
) {
    if (replaceMode.element) {
        val id = generation.element
        // In replace mode a missing existing target throws IllegalStateException before the
        // catalog is touched, so doneFlag stays false.
        val target = existingTarget.element ?: throw IllegalStateException("Required value was null.")
        catalog.D(id, target)
    } else {
        val id = generation.element
        catalog.E(id, importTarget, true)
    }
    // Set before the cache release, so it is true even if releasing the old key fails.
    doneFlag.element = true

    val oldKey = oldCacheKey
    if (oldKey != null) {
        // Any failure while releasing the old key is swallowed, so load still runs.
        try {
            cache.k(oldKey)
        } catch (_: Throwable) {
        }
    }

    // The builder gets the same Ref holders, so it sees the current replace mode, target and
    // generation.
    load(identity, CatalogBuilder(request, replaceMode, existingTarget, generation, replaceFlag, 17))
}
