/*
 * Reacts to an owner's lifecycle events in one of two ways chosen by the action code. Code 0 sets
 * a shared AtomicBoolean token to false on ON_STOP or ON_DESTROY. Code 1 mirrors the started state
 * into a StatusListener. Any other code is accepted at construction but throws on the first event
 * delivered.
 */
package app.background

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import app.status.StatusListener
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

class LifecycleObserverAdapter(
    private val action: Int,
    private val adapter: Any
) : LifecycleEventObserver {

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {

        when (action) {

            0 -> {
                val ref = adapter as Ref.ObjectRef<*>
                if (event == Lifecycle.Event.ON_STOP || event == Lifecycle.Event.ON_DESTROY) {
                    (ref.element as AtomicBoolean?)?.set(false)
                }
            }

            1 -> {
                val statusListener = adapter as StatusListener
                if (event == Lifecycle.Event.ON_START) {
                    statusListener.isStarted = true
                } else if (event == Lifecycle.Event.ON_STOP) {
                    statusListener.isStarted = false
                }
            }
            else -> throw IllegalStateException("unknown kind")
        }

    }
}
