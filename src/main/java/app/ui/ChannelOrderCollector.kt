/*
 * Connects the channel-order screen to its view model. start() collects activity.viewModel.state
 * into an OrderListBinder, which receives the list, buttons and texts it updates.
 * repeatOnLifecycle collects only while the activity is at least STARTED, cancels collection below
 * that state and starts it again on return.
 */
package app.ui

import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import dev.valvitix.prototype.ChannelOrderActivity

internal class ChannelOrderCollector(
    private val activity: ChannelOrderActivity,
    private val controller: UiStateControllerCoroutine,
    private val list: ListView,
    private val adapter: kotlin.jvm.internal.Ref.ObjectRef<Any?>,
    private val pendingPosition: kotlin.jvm.internal.Ref.ObjectRef<Any?>,
    private val save: Button,
    private val cancel: Button,
    private val title: TextView,
    private val placeholder: TextView,
    private val emptyHelp: TextView
) {
    /**
     * Suspends until the activity's lifecycle is destroyed, so it must be called from a coroutine
     * that can wait that long.
     */
    suspend fun start() {
        activity.repeatOnLifecycle(Lifecycle.State.STARTED) {
            collectState()
        }
    }

    private suspend fun collectState() {
        activity.viewModel.state.collect(
            OrderListBinder(
                controller, list, adapter, pendingPosition, save, cancel,
                title, placeholder, activity, emptyHelp
            )
        )
    }
}
