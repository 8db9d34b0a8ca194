package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.RestrictedContinuationImpl

/**
 * Continuation that calls [block] with [receiver] on its first resumption
 * and passes the result of the second resumption through.
 */
class InvokeCoroutine(
    val block: Function2<Any?, Any?, Any?>,
    completion: Continuation<Any?>,
    val receiver: Continuation<Any?>
) : RestrictedContinuationImpl(completion) {
    var label = 0

    /**
     * Label 0 runs block. Label 1 returns the resumed result, and any later resumption throws.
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
        // A failed first resumption is rethrown before block runs.
        result.getOrThrow()
        // Passing this as the continuation makes a suspended block resume here with label 1.
        return block.invoke(receiver, this)
    }
}
