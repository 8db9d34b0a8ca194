/*
 * Runs one of two suspend tasks chosen by caseIndex, casting its two untyped arguments to the
 * types that task needs. Case 0 opens a playlist source as a buffered UTF-8 reader; any other
 * index runs a cloud sync on the IO dispatcher. Arguments of the wrong type fail with a
 * ClassCastException only when run is called.
 */
package app.ui

import android.app.Application
import android.net.Uri
import app.background.DeviceStore
import app.coroutine.ManagementClient
import app.home.SourceConfig
import app.importstate.PlaylistInput
import app.net.PlaylistDownloader
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FetchPlaylistCoroutine(private val caseIndex: Int, private val firstArg: Any, private val secondArg: Any) {

    suspend fun run(): Any? {
        return when (caseIndex) {
            0 -> loadPlaylist(firstArg as SourceConfig, secondArg as AppServices)
            else -> syncCloud(firstArg as CloudSyncManager, secondArg as ManagementClient)
        }
    }

    /**
     * The source kind picks the reader: "file" treats the address as a content URI, "local" as a
     * protected file in DeviceStore, and any other kind as a network address opened by
     * PlaylistDownloader with redirects checked through confirmRedirect.
     */
    private suspend fun loadPlaylist(source: SourceConfig, services: AppServices): PlaylistInput {
        val kind = source.kind
        val address = source.address
        if (kind == "file") {
            // A null stream from the content resolver becomes an IOException with no message.
            val openInputStream = services.getApplication<Application>().contentResolver.openInputStream(Uri.parse(address)) ?: throw IOException()
            return PlaylistInput(BufferedReader(InputStreamReader(openInputStream, Charsets.UTF_8), 8192), null)
        }
        if (kind == "local") {
            return PlaylistInput(BufferedReader(InputStreamReader(DeviceStore(services.getApplication<Application>(), 1).openProtectedFile(address), Charsets.UTF_8), 8192), null)
        }
        return PlaylistDownloader(false).open(address, services::confirmRedirect) as PlaylistInput
    }

    private suspend fun syncCloud(manager: CloudSyncManager, client: ManagementClient): Any? {
        // Moves the sync onto Dispatchers.IO so the caller's dispatcher is not held while it runs.
        return withContext(Dispatchers.IO) {
            CloudSyncTask(manager, client, 1).run()
        }
    }
}
