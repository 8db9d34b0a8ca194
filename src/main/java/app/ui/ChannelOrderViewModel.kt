/*
 * Holds the channel-order screen state in one flow: selectGroup and applyOrder mark it busy and
 * launch work that later replaces it with a page or an error message. While busy is set, further
 * load and order calls return at once, so a second request is dropped until the state is replaced.
 */
package app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.backup.LiveOrderPage
import com.valvitix.direct.R
import dev.valvitix.prototype.GrnApplication
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ChannelOrderViewModel(application: Application) : AndroidViewModel(application) {
    val state = MutableStateFlow(PageState())

    fun selectGroup(position: Long, source: String?) {
        val current = state.value
        if (current.busy) return
        state.value = current.copy(busy = true, message = 0)
        viewModelScope.launch { ActivityCoroutine.loadOrderList(this@ChannelOrderViewModel, position, source) }
    }
    fun applyOrder(expected: LiveOrderPage, focusId: Long?, action: String) {
        val current = state.value
        if (current.busy) return
        state.value = current.copy(busy = true, message = 0, focusId = focusId)
        viewModelScope.launch { moveChannel(expected, focusId, action) }
    }
    fun moveSelection(delta: Int) {
        val source = state.value.page ?: return
        // Steps 100 per delta from the current offset and never goes below 0: offset 200 with
        // delta -3 gives -100, which is raised to 0.
        selectGroup((source.page.offset + delta * 100L).coerceAtLeast(0L), source.category)
    }

    /**
     * Applies one order action ("up", "down", "first", "last" or "reset") to [expected] and shows
     * the page the repository answers, keeping [focusId] selected; any failure shows order_failed.
     */
    private suspend fun moveChannel(expected: LiveOrderPage, focusId: Long?, action: String) {
        try {
            val order = withContext(Dispatchers.IO) {
                getApplication<GrnApplication>().repository.moveChannel(expected, focusId, action)
            }
            state.value = PageState(page = order, focusId = focusId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Keeps the shown page and focus and only clears busy, so the user can try again.
            state.value = state.value.copy(busy = false, message = R.string.order_failed)
        }
    }
}
