/*
 * Runs one suspend load chosen by caseIndex. 0 gives the selected list metadata, 1 gives
 * programmes with their entries, and any other value fetches the update manifest.
 */
package app.ui

import dev.valvitix.prototype.GrnApplication
import dev.valvitix.prototype.HomeActivity

class HomeDataLoader(private val caseIndex: Int, private val activity: HomeActivity) {
    suspend fun load(): Any? {
        return when (caseIndex) {
            0 -> (activity.application as GrnApplication).repository.selectedListMetadata()
            1 -> {
                val repository = (activity.application as GrnApplication).repository
                val (programmes, metadata) = repository.let { it.programmeList() to it.selectedListMetadata() }
                // Entries are loaded one programme at a time, keyed by programme.first. If keys
                // repeat, associate keeps the last programme's entries.
                Triple(metadata, programmes, programmes.associate { programme -> programme.first to repository.loadEntries(programme.first) })
            }
            else -> AppHelpers.fetchUpdateManifest(activity.packageName)
        }
    }
}
