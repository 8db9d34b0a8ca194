/*
 * Runs the producer body through the superclass method and then, unless a check on the scope's
 * channel passes, fails with the message below, which asks for awaitClose at the end of the
 * callbackFlow block.
 */
package app.flow

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.channels.BufferOverflow
import r7.q_2
import kotlinx.coroutines.channels.ProducerScope
import app.flow.d_2
import yads.rr2

class CallbackProducer<T>(
    block: rr2,
    context: CoroutineContext,
    capacity: Int,
    onBufferOverflow: BufferOverflow,
) : d_2<T>(block, context, capacity, onBufferOverflow) {
    override suspend fun c(scope: ProducerScope<T>) {
        super.c(scope)
        // The block has to close the channel before it returns.
        val channel = (scope as q_2<*>).f
        // check throws IllegalStateException with this text when the condition is false, so a
        // producer block that returns without satisfying it ends the collection with an error.
        check(channel.s()) {
            "'awaitClose { yourCallbackOrListener.cancel() }' should be used in the end of callbackFlow block.\n" +
                "Otherwise, a callback/listener may leak in case of external cancellation.\n" +
                "See callbackFlow API documentation for the details."
        }
    }
}
