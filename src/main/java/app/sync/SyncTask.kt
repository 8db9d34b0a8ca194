/*
 * Coordinates an import run whose mutable state is shared through Ref holders: startImport stages
 * a new generation and records it, clearImport undoes an unconfirmed stage and resets the loader
 * if its request is still current, and closeResources releases resources while keeping the first
 * failure. The success flag links them: a successful stage sets it, and while it is false the
 * other two discard staged work and send a cancel event.
 */
package app.sync

import app.background.DeviceStore
import app.backup.SavedImportTarget
import app.playback.ExoPlayerForwarder
import app.support.DeviceStoreAction
import app.ui.ContentLoader
import app.ui.ItemMapper
import org.json.JSONObject
import java.util.UUID
import kotlin.jvm.internal.Ref

internal fun clearImport(
    success: Ref.BooleanRef,
    context: ContentLoader,
    operation: Ref.ObjectRef<String>,
    successTarget: Ref.ObjectRef<SavedImportTarget?>,
    request: String,
) {
    if (!success.element) {
        runCatching { context.catalog.discardGeneration(operation.element) }
        successTarget.element?.let { created -> runCatching { context.catalog.discardTarget(created) } }
    }
    synchronized(context.lock) {
        // Only the request that still owns the state resets it, so a newer import started
        // meanwhile is left running.
        if (context.state.value.operation == request) {
            context.pending?.second?.cancel()
            context.pending = null
            context.state.value = context.state.value.copy(running = false, prompt = null)
            context.job = null
        }
    }
}

internal fun startImport(
    success: Ref.BooleanRef,
    context: ContentLoader,
    operation: Ref.ObjectRef<String>,
    successTarget: Ref.ObjectRef<SavedImportTarget?>,
    target: SavedImportTarget,
    revision: String,
) {
    val requestedOperation = UUID.randomUUID().toString()
    val replacedOperation = operation.element
    // A null result means nothing was staged; the refs and the success flag stay unchanged.
    val created = context.catalog.stageGeneration(
        replacedOperation,
        requestedOperation,
        target,
        true,
        true,
        true,
    ) ?: return
    val previousOperation = operation.element
    successTarget.element = created
    operation.element = requestedOperation
    success.element = true
    context.updateState(
        revision,
        ItemMapper(previousOperation, 0),
    )
}

internal fun closeResources(
    success: Ref.BooleanRef,
    primary: Ref.ObjectRef<AutoCloseable?>,
    failure: Ref.ObjectRef<Throwable?>,
    controls: Ref.ObjectRef<Any?>,
    store: DeviceStore,
    forwarder: ExoPlayerForwarder,
) {
    // A close failure is attached to the pending failure, if any; only otherwise is it rethrown.
    var thrown: Throwable? = runCatching { primary.element?.close() }.exceptionOrNull()?.let { cleanup ->
        val base = failure.element
        if (base == null) {
            cleanup
        } else {
            if (base !== cleanup) base.addSuppressed(cleanup)
            null
        }
    }
    fun recordCleanup(cleanup: Throwable) {
        // Later cleanup errors attach to the pending failure or, lacking one, to the close error,
        // so at most one throwable escapes.
        val base = failure.element ?: thrown
        if (base == null) {
            thrown = cleanup
        } else if (base !== cleanup) {
            base.addSuppressed(cleanup)
        }
    }
    if (!success.element) {
        val release = DeviceStoreAction(2, controls, store)
        runCatching { release.invoke() }.onFailure(::recordCleanup)
        runCatching {
            forwarder.helper.sendEvent(
                "cancel",
                forwarder.session,
                JSONObject(),
            )
        }.onFailure(::recordCleanup)
    }
    thrown?.let { throw it }
}
