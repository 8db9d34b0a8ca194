/*
 * Checks for a direct app update, downloads it and installs it once the APK passes verification.
 * startCheck runs DirectUpdateDownloader.prepare on the IO dispatcher while holding updateLock.
 * When prepare returns an offer and file, it stores them in updateInfo and apkFile and shows the
 * install button. installUpdate first makes sure the app may install packages, sending the user to
 * the system setting when it may not. permissionLauncher returns to onPermissionResult, which
 * calls installUpdate again. verifyApk must pass before DirectUpdateDownloader.install gets the
 * file.
 */
package dev.valvitix.prototype

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import com.valvitix.direct.R
import app.ui.DialogViews
import app.ui.DirectUpdateAction
import app.ui.DirectUpdateOffer
import app.ui.LoadingSpinnerView
import app.ui.NavTarget
import app.ui.StyleBackgroundDrawable
import app.ui.ThemedBaseActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale
import java.util.concurrent.CancellationException

class DirectUpdateActivity : ThemedBaseActivity() {
    companion object {
        @JvmField
        val updateLock = Mutex()
        @JvmStatic
        fun onPermissionResult(act: DirectUpdateActivity, result: ActivityResult) {
            // The result code is ignored; the decision rests on whether the permission is granted
            // now, checked again after the settings screen returns.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !act.packageManager.canRequestPackageInstalls()) {
                act.status.setText(R.string.direct_update_permission)
            } else act.installUpdate()
        }
        // Accepts the downloaded APK only if size, SHA-256, package, version and signers match.
        @JvmStatic
        @Suppress("DEPRECATION")
        @Throws(PackageManager.NameNotFoundException::class, IOException::class, NoSuchAlgorithmException::class)
        fun verifyApk(act: DirectUpdateActivity, file: File, expectedUpdate: DirectUpdateOffer) {
            // The size is compared first because it is cheap, so a truncated or oversized file
            // fails before hashing.
            if (file.length() != expectedUpdate.size) error("Check failed.")
            val digest = MessageDigest.getInstance("SHA-256")
            // Reads the file in 64 KiB chunks into the digest, so the whole APK never sits in
            // memory.
            file.inputStream().use { input ->
                val buffer = ByteArray(65536)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
            // Makes a lowercase hex string with two digits per byte, for comparison with the
            // offer's sha256. For example, byte -1 masked with 255 is 255 and becomes "ff".
            val checksum = digest.digest().joinToString(separator = "") {
                "%02x".format(Locale.ROOT, it.toInt() and 255)
            }
            if (checksum != expectedUpdate.sha256) error("Check failed.")
            val packageInfo = act.packageManager.getPackageArchiveInfo(
                file.absolutePath, PackageManager.GET_SIGNATURES
            ) ?: error("Invalid APK")
            val installed = act.packageManager.getPackageInfo(act.packageName, PackageManager.GET_SIGNATURES)
            // Rejects the file if its package name differs from this app, its versionCode differs
            // from the offer, the offer code is 141 or less, or it is marked debuggable.
            if (packageInfo.packageName != act.packageName || packageInfo.versionCode != expectedUpdate.code ||
                expectedUpdate.code <= 141 || (packageInfo.applicationInfo?.flags ?: 0) and
                ApplicationInfo.FLAG_DEBUGGABLE != 0) error("Check failed.")
            // The signer sets must be equal and the installed set must not be empty; otherwise two
            // empty sets would count as a match.
            val installedSigner = installed.signatures?.map(Signature::toCharsString)?.toSet().orEmpty()
            val downloadedSigner = packageInfo.signatures?.map(Signature::toCharsString)?.toSet().orEmpty()
            // Each error() throws IllegalStateException, which installUpdate catches as a general
            // Exception.
            if (installedSigner.isEmpty() || installedSigner != downloadedSigner) error("Check failed.")
        }
    }
    
    lateinit var status: TextView
    lateinit var retry: Button
    lateinit var install: Button
    /**
     * apkFile and updateInfo are set together when prepare succeeds; installUpdate does nothing
     * while either is null.
     */
    var apkFile: File? = null
    var updateInfo: DirectUpdateOffer? = null
    lateinit var logo: LoadingSpinnerView
    /**
     * Registered in a field initializer because activity-result launchers must be registered
     * before the activity reaches STARTED.
     */
    val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        onPermissionResult(this@DirectUpdateActivity, result)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = DialogViews.createRootLayout(this)
        val title = DialogViews.createBodyText(
            this, getString(R.string.direct_update_title), 26f
        )
        DialogViews.makeHeading(title)
        DialogViews.addBottomSpaced(root, title)
        DialogViews.addBottomSpaced(root, DialogViews.createTextView(
            this, getString(R.string.direct_update_channel), 14f, DialogViews.hintColor
        ))
        DialogViews.addBottomSpaced(root, DialogViews.createBodyText(
            this, getString(R.string.service_installed_version, "1.2.0-web"), 16f
        ))
        logo = LoadingSpinnerView(this, 72, false)
        DialogViews.addBottomSpaced(root, logo)
        status = DialogViews.createBodyText(this, "", 16f)
        status.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        DialogViews.addBottomSpaced(root, status)
        install = DialogViews.createButton(this, R.string.direct_update_install,
            DirectUpdateAction(this, 0))
        // The install button stays hidden until a check returns a prepared update.
        install.visibility = View.GONE
        DialogViews.addBottomSpaced(root, install)
        retry = DialogViews.createButton(this, R.string.direct_update_retry,
            DirectUpdateAction(this, 1))
        DialogViews.addBottomSpaced(root, retry)
        root.addView(
            DialogViews.createButton(
                this, R.string.display_settings_back,
                DirectUpdateAction(this, 2)
            ), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        )
        setContentView(ScrollView(this).apply {
            isFocusable = false
            background = StyleBackgroundDrawable(this@DirectUpdateActivity, NavTarget.SECTIONS)
            addView(root)
        })
        // Called last because startCheck reads retry, which must already exist. The first check
        // runs only if the new retry button starts enabled.
        startCheck()
    }
    // Called by UpdateDownloader on the main thread whenever the whole percentage changes.
    fun showDownloadProgress(offer: DirectUpdateOffer, percent: Int) {
        // Locale.ROOT keeps ASCII digits; for example, percent 42 appends "42%" to the offer
        // message.
        status.text = getString(R.string.direct_update_available_message, offer.name) + " " +
            String.format(Locale.ROOT, "%d%%", percent)
    }
    fun startCheck() {
        // Disabling retry doubles as a guard, so taps during a running check start nothing new.
        if (retry.isEnabled) {
            retry.isEnabled = false
            install.visibility = View.GONE
            logo.visibility = View.VISIBLE
            // Clearing the file hides any earlier download, so a stale APK cannot be installed
            // while the new check runs.
            apkFile = null
            status.setText(R.string.direct_update_checking)
            lifecycleScope.launch {
                val prepared = updateLock.withLock {
                    withContext(Dispatchers.IO) { DirectUpdateDownloader.prepare(this@DirectUpdateActivity) }
                }
                // The spinner and retry are restored whatever the outcome; a null result just
                // leaves install hidden.
                logo.visibility = View.GONE
                retry.isEnabled = true
                if (prepared != null) {
                    updateInfo = prepared.first
                    apkFile = prepared.second
                    install.visibility = View.VISIBLE
                }
            }
        }
    }
    fun installUpdate() {
        val file = apkFile ?: return
        val update = updateInfo ?: return
        // On Android 8 and later, installing needs the per-app install-unknown-apps permission, so
        // without it the user is sent to that setting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packageManager.canRequestPackageInstalls()) {
            status.setText(R.string.direct_update_permission)
            try {
                permissionLauncher.launch(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:$packageName")))
            } catch (_: ActivityNotFoundException) {
                status.setText(R.string.direct_update_permission)
            } catch (_: SecurityException) {
                status.setText(R.string.direct_update_permission)
            }
        } else {
            // Disabled during verification and install so a second tap cannot start a parallel
            // attempt.
            install.isEnabled = false
            lifecycleScope.launch {
                try {
                    withContext(Dispatchers.IO) { verifyApk(this@DirectUpdateActivity, file, update) }
                    DirectUpdateDownloader.install(this@DirectUpdateActivity, file)
                } catch (e: CancellationException) {
                    // Rethrown so that cancelling the scope ends the coroutine rather than showing
                    // the failure message.
                    throw e
                } catch (e: Exception) {
                    // A package that fails verifyApk, or an installer that cannot be reached, is
                    // not installed; the screen says so instead of the app stopping.
                    status.setText(R.string.direct_update_failed)
                } finally {
                    // Re-enabled in every outcome, including cancellation, so the user can try
                    // again.
                    install.isEnabled = true
                }
            }
        }
    }
}
