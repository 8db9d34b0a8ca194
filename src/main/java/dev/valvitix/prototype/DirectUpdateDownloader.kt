package dev.valvitix.prototype

import android.content.Intent
import androidx.core.content.FileProvider
import com.valvitix.direct.R
import app.ui.AppHelpers
import app.ui.DirectUpdateOffer
import app.ui.UpdateDownloader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * The two steps of DirectUpdateActivity that leave the screen: prepare fetches the manifest from
 * updates.example and downloads the offered package, and install hands a verified package to the
 * system installer.
 */
object DirectUpdateDownloader {
    /**
     * Runs while the activity holds DirectUpdateActivity.updateLock. Returns the offer and its
     * downloaded package, or null when there is nothing to install; the status line says which.
     */
    suspend fun prepare(activity: DirectUpdateActivity): Pair<DirectUpdateOffer, File>? {
        return try {
            val offer = AppHelpers.fetchUpdateManifest(activity.packageName)
            // Only a versionCode above this build's 141 counts as an update.
            if (offer.code > 141) {
                val file = UpdateDownloader(activity, offer).run()
                withContext(Dispatchers.Main) { activity.status.setText(R.string.direct_update_ready) }
                Pair(offer, file)
            } else {
                withContext(Dispatchers.Main) { activity.status.setText(R.string.direct_update_current) }
                null
            }
        } catch (e: CancellationException) {
            // Rethrown so a cancelled check is not reported as a failed one.
            throw e
        } catch (e: IOException) {
            withContext(Dispatchers.Main) { activity.status.setText(R.string.direct_update_connection_failed) }
            null
        } catch (e: Exception) {
            // A manifest that fails any of its checks, or a package that fails verifyApk, ends here.
            withContext(Dispatchers.Main) { activity.status.setText(R.string.direct_update_failed) }
            null
        }
    }

    /** Called only after verifyApk has accepted [file]. */
    fun install(activity: DirectUpdateActivity, file: File) {
        // The authority must match the FileProvider declared as packageName plus ".updates", or
        // getUriForFile throws.
        val uri = FileProvider.getUriForFile(activity, activity.packageName + ".updates", file)
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        activity.startActivity(intent)
        activity.status.setText(R.string.direct_update_ready)
    }
}
