/*
 * Downloads the offer's update package into the app cache and returns it as a verified file. It
 * first reuses an existing update.apk if verifyApk accepts it. Otherwise it streams the HTTPS body
 * into update.part, shows whole-percent progress on the main thread, checks the size, verifies the
 * file and renames it into place. A failed check throws, and the part file is removed.
 */
package app.ui

import dev.valvitix.prototype.DirectUpdateActivity
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class UpdateDownloader(
    private val activity: DirectUpdateActivity,
    private val offer: DirectUpdateOffer,
) {
    private val file = File(activity.cacheDir, "updates/update.apk")
    private val partial = File(activity.cacheDir, "updates/update.part")

    suspend fun run(): File {
        // DirectUpdateActivity holds its updateLock for the whole run (a Mutex is not
        // reentrant), so two downloads never share update.part or update.apk.
        run {
            // The updates directory must exist or be creatable, otherwise the check throws.
            file.parentFile?.also { check(it.isDirectory || it.mkdirs()) }
            // Reuse an already downloaded package if it still verifies.
            if (file.exists() && runCatching {
                    DirectUpdateActivity.verifyApk(activity, file, offer)
                }.isSuccess) {
                return file
            }
            file.delete()

            val connection = URL(offer.url).openConnection() as HttpsURLConnection
            var downloaded = 0L
            var reportedPercent = -1
            // Redirects are not followed, so a 3xx reply fails the 200 check below.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 10_000
            connection.readTimeout = 15_000
            connection.useCaches = false
            try {
                check(connection.responseCode == HttpURLConnection.HTTP_OK)
                connection.inputStream.use { input ->
                    partial.outputStream().use { output ->
                        val buffer = ByteArray(64 shl 10)
                        while (true) {
                            // Cancellation is checked once per 64 KiB chunk, so a cancelled
                            // coroutine stops reading between chunks.
                            currentCoroutineContext().ensureActive()
                            val bytes = input.read(buffer)
                            if (bytes < 0) break
                            downloaded += bytes
                            // A body longer than offer.size is rejected before the extra bytes are
                            // written.
                            check(downloaded <= offer.size)
                            output.write(buffer, 0, bytes)
                            // Integer percent: with size 2_000_000 and 1_000_000 downloaded,
                            // 100_000_000 / 2_000_000 gives 50.
                            val percent = (downloaded * 100 / offer.size).toInt()
                            // Progress is posted only when the whole percent changes, so the main
                            // thread gets at most about a hundred updates.
                            if (percent != reportedPercent) {
                                reportedPercent = percent
                                withContext(Dispatchers.Main) {
                                    activity.showDownloadProgress(offer, percent)
                                }
                            }
                        }
                    }
                }
                // A body that ends early fails here, before verification.
                check(downloaded == offer.size)
                DirectUpdateActivity.verifyApk(activity, partial, offer)
                // update.apk is written only by this rename, after size and verification pass.
                check(partial.renameTo(file))
                return file
            } finally {
                connection.disconnect()
                // After a successful rename this finds nothing to delete; on failure it removes
                // the partial data.
                partial.delete()
            }
        }
    }
}
