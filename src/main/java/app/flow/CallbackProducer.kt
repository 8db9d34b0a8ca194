package app.flow

import kotlin.coroutines.CoroutineContext
import r7.a_2
import r7.q_2
import r7.r_2
import app.flow.d_2
import yads.rr2

class CallbackProducer<T>(
    block: rr2,
    context: CoroutineContext,
    capacity: Int,
    onBufferOverflow: a_2,
) : d_2<T>(block, context, capacity, onBufferOverflow) {
    /**
     * The block runs to completion through super first. The check after it then throws
     * IllegalStateException with the awaitClose hint when it fails.
     */
    override suspend fun c(scope: r_2<T>) {
        super.c(scope)
        // The block has to close the channel before it returns.
        val channel = (scope as q_2<*>).f
        check(channel.s()) {
            "'awaitClose { yourCallbackOrListener.cancel() }' should be used in the end of callbackFlow block.\n" +
                "Otherwise, a callback/listener may leak in case of external cancellation.\n" +
                "See callbackFlow API documentation for the details."
        }
    }
}
