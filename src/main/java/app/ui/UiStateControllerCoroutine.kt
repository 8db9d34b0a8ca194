package app.ui

import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import dev.valvitix.prototype.ChannelOrderActivity
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref

/**
 * The channel order screen's drawing job, launched in its lifecycle scope: ChannelOrderCollector
 * collects the view model's state while the screen is started. The adapter and the position to
 * restore live here, so they outlast each restart of the collection.
 */
internal class UiStateControllerCoroutine(
    val activity: ChannelOrderActivity,
    val spinner: LoadingSpinnerView,
    private val list: ListView,
    private val previous: Button,
    private val next: Button,
    private val title: TextView,
    private val placeholder: TextView,
    private val emptyHelp: TextView,
) : suspend (CoroutineScope) -> Unit {
    private val adapter = Ref.ObjectRef<Any?>()
    private val pendingPosition = Ref.ObjectRef<Any?>()

    override suspend fun invoke(scope: CoroutineScope) {
        ChannelOrderCollector(activity, this, list, adapter, pendingPosition, previous, next, title, placeholder, emptyHelp).start()
    }
}
