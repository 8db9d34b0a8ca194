/*
 * Collects each channel passed to it into a shared list and hands the list to
 * PlaylistImporter.flushBatch once it holds 100 items. All the other constructor values are passed
 * through unchanged. The Ref holders give flushBatch mutable shared state across calls.
 */
package app.ui

import app.backup.SavedImportTarget
import app.home.SourceChannel
import app.home.SourceConfig
import java.util.ArrayList
import kotlin.jvm.internal.Ref

class BatchFlushCollector(
    val playlistId: ArrayList<SourceChannel>,
    val playlistLookup: kotlin.coroutines.CoroutineContext,
    val previewLimit: LibraryViewModel,
    val movie: Ref.ObjectRef<String>,
    val series: Ref.ObjectRef<SavedImportTarget?>,
    val live: Ref.LongRef,
    val liveChannel: SourceConfig,
    val existing: Ref.BooleanRef,
    val target: SavedImportTarget,
    val failed: Ref.LongRef,
    val token: Any
) : (SourceChannel) -> Unit {
    override fun invoke(channel: SourceChannel) {
        playlistId.add(channel)
        // Flush once a full batch of 100 has been collected
        if (playlistId.size == 100) {
            // This fires only on the call that brings the size to exactly 100. Any smaller
            // remainder stays in the list and is not flushed by this collector.
            PlaylistImporter.flushBatch(playlistId, playlistLookup, previewLimit, movie, series, live, liveChannel, existing, target, failed, token)
        }
    }
}
