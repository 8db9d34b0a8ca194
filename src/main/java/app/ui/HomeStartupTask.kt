/*
 * Runs one long-lived collection of application state for HomeActivity, picked by the variant
 * given at construction. run suspends inside collect, so it returns only when the flow completes
 * or the caller's coroutine is cancelled. Variants 0 and 1 pass their flow through MappedFlow and
 * then distinctUntilChanged. Variant 3 collects directly, and every other value, including 2,
 * takes the else branch.
 */
package app.ui

import app.flow.StateCollector
import dev.valvitix.prototype.GrnApplication
import dev.valvitix.prototype.HomeActivity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Collectors started by [HomeActivity]; [_variant] picks the application state that is collected.
 */
class HomeStartupTask(
    private val _variant: Int,
    private val activity: HomeActivity) {
    suspend fun run() {
        when (_variant) {
            0 -> runUpdate()
            3 -> runInner()
            1 -> {
                val app = activity.application as GrnApplication
                // Starts out holding null and is handed to the collector as its target.
                val prev = Ref.ObjectRef<Any?>()
                val flow = app.dataStore.changes
                MappedFlow(flow, 2).distinctUntilChanged()
                    .collect(StateCollector(context = activity, target = prev, state = 5))
            }
            else -> {
                val app = activity.application as GrnApplication
                val configState = app.stateHolder.stateStore
                configState.collect(HomeStateCollector(activity, 1))
            }
        }
    }

    private suspend fun runUpdate() {
        val app = activity.application as GrnApplication
        val flow = app.updater.policyHolder
        MappedFlow(flow, 1).distinctUntilChanged().collect(HomeStateCollector(activity, 0))
    }

    private suspend fun runInner() {
        val app = activity.application as GrnApplication
        val flow = app.settings.importStateFlow
        // No distinctUntilChanged here, so every import state emission reaches the collector, even
        // when it repeats.
        flow.collect(HomeStateCollector(activity, 2))
    }
}
