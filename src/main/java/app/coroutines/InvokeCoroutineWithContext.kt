package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Continuation bound to [context] that calls [block] with [receiver] on its
 * first resumption and passes the result of the second resumption through.
 */
class InvokeCoroutineWithContext(
    completion: Continuation<Any?>,
    context: CoroutineContext,
    val block: Function2<Any?, Any?, Any?>,
    val receiver: Continuation<Any?>
) : ContinuationImpl(completion, context) {
    var label = 0

    /**
     * Label 0 runs block and label 1 returns the resumed result. A third resumption throws
     * IllegalStateException.
     */
    override fun invokeSuspend(result: Result<Any?>): Any? {
        val label = this.label
        if (label != 0) {
            if (label != 1) {
                throw IllegalStateException("This coroutine had already completed")
            }
            this.label = 2
            return result.getOrThrow()
        }
        this.label = 1
        // A failure passed to the first resumption is rethrown, and block never runs.
        result.getOrThrow()
        // This continuation is handed to block so a suspension resumes into the label 1 branch.
        return block.invoke(receiver, this)
    }
}
