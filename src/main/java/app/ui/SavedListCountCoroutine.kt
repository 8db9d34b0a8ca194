/*
 * Runs application-level suspend tasks chosen by caseIndex: naming the next saved list, checking
 * for updates, testing whether a repository holds lists or a selection, and a rate-limited remote
 * config fetch. The return value differs by case: a String, a Boolean, Unit or the update check's
 * own result.
 */
package app.ui

import android.os.SystemClock
import app.config.RemoteConfigFetcher
import app.config.UpdateResult
import com.valvitix.direct.R
import dev.valvitix.prototype.GrnApplication

internal class SavedListCountCoroutine(
    private val application: GrnApplication,
    private val caseIndex: Int
) {
    suspend fun run(): Any? {
        when (this.caseIndex) {
            0 -> {
                // The number is the current count plus one, so with two saved lists the new name
                // uses 3.
                return application.getString(
                    R.string.home_saved_list_number,
                    application.repository.getItems().size + 1,
                )
            }
            1 -> {
                application.checkForUpdates(false)
                return Unit
            }
            2 -> {
                // True when the primary repository has any items or a selected entry.
                return application.primaryRepository.getItems().isNotEmpty() || application.primaryRepository.getSelected(true) != null
            }
            3 -> {
                return application.repository.getSelected(true) != null
            }
            4 -> {
                return application.checkForUpdates(true)
            }
            else -> {
                val updater: RemoteConfigFetcher = application.updater
                // Locking the updater keeps the time check and timestamp write together, so
                // concurrent callers within the same minute get SKIPPED.
                val result = synchronized(updater) {
                    val elapsedRealtime = SystemClock.elapsedRealtime()
                    val lastFetchAt = updater.lastAttemptTime
                    // Skip when the last fetch was less than a minute ago
                    if (lastFetchAt >= 0L && elapsedRealtime - lastFetchAt < 60000L) {
                        UpdateResult.SKIPPED
                    } else {
                        // The timestamp is set before the fetch, so a failed fetch still starts
                        // the one-minute wait.
                        updater.lastAttemptTime = elapsedRealtime
                        updater.fetch(true)
                    }
                }
                // Only an UPDATED result refreshes the data store.
                if (result == UpdateResult.UPDATED) {
                    application.dataStore.refresh()
                }
                return Unit
            }
        }
    }
}
