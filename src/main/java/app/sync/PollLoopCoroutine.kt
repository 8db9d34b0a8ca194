/*
 * Handles one received chunk in order. It first confirms on the IO dispatcher that the chunk is
 * still pending on the server, then passes resultRef's value to block and sets completedFlag.
 * Last, it acknowledges the chunk, and failed acknowledgements are not reported to the caller.
 */
package app.sync

import app.playback.ExoPlayerForwarder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref

class PollLoopCoroutine(
    val context: CoroutineContext,
    val block: suspend (Any?) -> Unit,
    val resultRef: Ref.ObjectRef<Any?>,
    val completedFlag: Ref.BooleanRef,
    val session: ExoPlayerForwarder,
    val startIndex: Long
) {
    suspend fun run(): Any? {
        withContext(Dispatchers.IO) {
            ChunkAckCoroutine(session, startIndex, 0).run()
        }
        // Throws CancellationException if the context was cancelled during the check, before block
        // runs.
        context.ensureActive()
        block(resultRef.element)
        // This is set before the ack loop, so completion is recorded even if every acknowledgement
        // fails.
        completedFlag.element = true
        // Acknowledge the chunk, up to three attempts with a short pause between them.
        repeat(3) { attempt ->
            val acked = withContext(Dispatchers.IO) {
                ChunkAckCoroutine(session, startIndex, 1).run()
            } as Boolean
            if (acked) return resultRef.element
            // The 500 ms pause follows only the first two failures, so three failures wait 1000 ms
            // in total.
            if (attempt < 2) delay(500)
        }
        return resultRef.element
    }
}
