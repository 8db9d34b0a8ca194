package app.ui

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * The guide's and the background refresh's cancellation check: like JobInvoker, every kind makes
 * the same call, which throws CancellationException once the context's job is no longer active.
 */
class ContextCallback(private val kind: Int, private val context: CoroutineContext) : () -> Unit {
    override fun invoke() {
        context.ensureActive()
    }
}
