/*
 * Acts as a callback that appends each received SourceChannel to a shared list and hands that
 * list, with the captured refs and series key, to ContentLoader.flushBatch once the list is large
 * enough.
 */
package app.ui

import app.home.SourceChannel

internal class EpisodeBatchCollector(
  private val collected: ArrayList<SourceChannel>,
  private val batchSize: Int,
  private val continuation: kotlin.coroutines.CoroutineContext, private val loader: ContentLoader,
  private val counterRef: kotlin.jvm.internal.Ref.ObjectRef<Any?>, private val focusRef: kotlin.jvm.internal.Ref.ObjectRef<Any?>,
  private val finishedRef: kotlin.jvm.internal.Ref.LongRef, private val pendingRef: kotlin.jvm.internal.Ref.LongRef,
  private val seriesKey: String

) : (SourceChannel) -> Unit {
  override fun invoke(channel: SourceChannel) {
    collected.add(channel)
    // With batchSize 3, the third added channel triggers the flush; a batchSize of zero or less
    // flushes on every call.
    if (collected.size >= batchSize) ContentLoader.flushBatch(
      continuation, collected, loader,
      counterRef, focusRef, finishedRef, pendingRef, seriesKey
    )
  }
}
