package core

import kotlin.jvm.internal.Ref

/**
 * Lets go of one hold on [lock], once: [held] is cleared on the first call, so a second call (a
 * dismiss after a failed show, say) releases nothing. The kind is the call shape's only.
 */
class HoldRelease(
    @Suppress("unused") private val kind: Int,
    private val held: Ref.BooleanRef,
    private val lock: ControllerTimeoutHold
) : () -> Unit {
    override fun invoke() {
        if (!held.element) return
        held.element = false
        lock.release()
    }
}
