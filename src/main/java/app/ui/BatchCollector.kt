/*
 * Collects channels into a shared buffer one at a time and passes the whole buffer, with the
 * captured import state, to PlaylistImporter.flushBatch once it holds at least the limit. The
 * buffer and Ref holders are shared with the caller, so any change flushBatch makes through them
 * is visible there too.
 */
package app.ui

import app.backup.SavedImportTarget
import app.home.SourceChannel
import app.home.SourceConfig
import kotlin.jvm.internal.Ref

class BatchCollector(
    private val `$buffer`: ArrayList<SourceChannel>,
    private val `$limit`: Int,
    private val `$scope`: kotlin.coroutines.CoroutineContext,
    private val `$import`: LibraryViewModel,
    private val `$parsed`: Ref.ObjectRef<String>,
    private val `$platformId`: Ref.ObjectRef<SavedImportTarget?>,
    private val `$count`: Ref.LongRef,
    private val `$config`: SourceConfig,
    private val `$background`: Ref.BooleanRef,
    private val `$mode`: SavedImportTarget,
    private val `$scanned`: Ref.LongRef,
    private val `$seenSequence`: Any,
) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        `$buffer`.add(value as SourceChannel)
        // With a limit of 50, the 50th channel added starts a flush. Emptying the buffer is left
        // to flushBatch, so a limit of zero or less flushes on every value.
        if (`$buffer`.size >= `$limit`) {
            PlaylistImporter.flushBatch(
                `$buffer`,
                `$scope`,
                `$import`,
                `$parsed`,
                `$platformId`,
                `$count`,
                `$config`,
                `$background`,
                `$mode`,
                `$scanned`,
                `$seenSequence`,
            )
        }
    }
}
