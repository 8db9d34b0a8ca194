/*
 * Runs one of three actions for a home list card, chosen by kind. Kind 0 shows a PIN prompt whose
 * follow-up is a new lambda of kind 2. Kind 1 starts editing the list, and any other kind opens
 * it. The open path checks that nothing else is opening, then records the request and marks the
 * screen busy before it launches the open coroutine.
 */
package app.ui

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import app.util.CommonUtils
import dev.valvitix.prototype.GrnApplication
import dev.valvitix.prototype.HomeActivity
import kotlinx.coroutines.launch

class HomeActionLambda(
    private val `$activity`: HomeActivity,
    private val `$card`: OtherListCard,
    private val `$kind`: Int,
) : () -> Unit {
    override fun invoke() {
        when (`$kind`) {
            0 -> CommonUtils.showPinPrompt(
                `$activity`,
                `$card`.id,
                true,
                HomeActionLambda(`$activity`, `$card`, 2),
            )

            1 -> `$activity`.startEditList(`$card`.id)
            else -> {
                val listId = `$card`.id
                val activity = `$activity`
                val app = activity.application as GrnApplication
                // Opens only when nothing else is opening and the screen is resumed.
                if (!app.stateHolder.isApplying() && !activity.isOpeningList && activity.isActive) {
                    if (!app.settings.isBusy() &&
                        activity.lifecycle.currentState >= Lifecycle.State.RESUMED
                    ) {
                        // The activity stops listening to the state holder before the open starts.
                        app.stateHolder.removeListener(activity)
                        // A previous open job is cancelled before the new one is stored.
                        activity.openJob?.cancel()
                        // Each open takes the next sequence number, for example 4 after 3. That
                        // same value is passed to openSelectedList.
                        val sequence = ++activity.requestSeq
                        val request = ListFocus(listId, ListAccessMode.OPEN)
                        activity.pendingFocus = PendingListFocus(request, activity.interactionCount)
                        activity.isOpeningList = true
                        activity.openingListId = listId
                        // Cleared as in openSavedList, so later taps cannot start a second
                        // open until something sets it back.
                        activity.isActive = false
                        activity.updateButtonStates()
                        activity.openJob = activity.lifecycleScope.launch {
                            ActivityCoroutine.openSelectedList(activity, listId, sequence)
                        }
                    }
                }
            }
        }
    }
}
