package dev.valvitix.prototype

import android.app.Application

import androidx.media3.common.util.Log

import ads.AdsPrivacyStore

import app.background.ParentalLock
import app.background.PrefStore
import app.background.SoftwareKeyFile

import app.background.BackgroundTaskCoroutine
import app.config.RemoteConfigFetcher
import app.config.UpdateResult

import app.backup.AppContainer

import app.guide.GuideDatabase
import app.guide.GuideSync

import app.importstate.ImportStateHolder

import app.license.LicenseRepository
import app.license.MediaRepository

import app.listpin.PinStore

import app.playback.ExoPlayerForwarder

import app.player.LiveChannelMemory

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

import app.storage.PrefixedContext

import app.ui.ActivityCountCallbacks
import app.ui.AppViewModel
import app.ui.AppServiceFactory
import app.ui.ArtworkCache
import app.ui.CloudSyncManager
import app.ui.SessionHolder
import app.ui.VpnManager

import app.util2.ObjectHolder

import java.io.File

class GrnApplication : Application() {

    // Whether the demonstration library and backends are active. Only setDemonstrationMode and
    // onCreate change it.
    var demonstrationMode: Boolean = false
        private set

    val updater: RemoteConfigFetcher by lazy { RemoteConfigFetcher(this) }
    // The signed license; its entitlement is read by dataStore on every decision.
    val licenseRepository: LicenseRepository by lazy { LicenseRepository(this) }
    val dataStore: MediaRepository by lazy {
        MediaRepository({ updater.policyHolder.value.policy }, { licenseRepository.getEntitlement() })
    }
    // Demonstration storage: prefixed databases, preferences and folders.
    val client: PrefixedContext by lazy { PrefixedContext(this) }
    /**
     * Both containers are lazy, so the demonstration objects are built only if demonstration mode
     * is used.
     */
    val primaryRepository: AppContainer by lazy { AppContainer(this) }
    val demoRepository: AppContainer by lazy { AppContainer(client) }
    private val liveBackend: ArtworkCache by lazy { ArtworkCache(this) }
    private val demoBackend: ArtworkCache by lazy { ArtworkCache(client) }
    @get:JvmName("getStateHolder")
    internal val stateHolder: CloudSyncManager by lazy { CloudSyncManager(this) }
    // The import runner of each profile; the demonstration one keeps its own import state.
    val settings: AppViewModel by lazy { AppViewModel(this, primaryRepository) }
    private val demoSettings: AppViewModel by lazy {
        AppViewModel(this, demoRepository, ImportStateHolder(client))
    }
    val sessionCache: GuideDatabase by lazy { GuideDatabase(this) }
    val auxProvider: GuideDatabase by lazy { GuideDatabase(client) }
    private val liveGuideSync: GuideSync by lazy { GuideSync(primaryRepository, sessionCache) }
    private val demoGuideSync: GuideSync by lazy { GuideSync(demoRepository, auxProvider) }
    val adsPrivacyStore: AdsPrivacyStore by lazy { AdsPrivacyStore(this) }
    // The last live channels, for the player's previous-channel key.
    val lastLive = LiveChannelMemory()
    // A live player parked by PlayerActivity or the preview until the next screen takes it
    // (holdPlayer/takePlayer); kind 20 releases it on the main thread when nobody does.
    val liveHandoff: ObjectHolder by lazy { ObjectHolder(20) }
    // The sleep timer (variant 13): the deadline, the callbacks run when it passes and its check.
    val sleepSession: ExoPlayerForwarder by lazy { ExoPlayerForwarder(13) }
    // The saved lists' PIN records, which cloud sync reads.
    val pinStore: PinStore by lazy { PinStore(PrefStore(this, 0)) }
    // Sends the management heartbeat when cloud sync may run (AppServiceFactory kinds 7 to 9).
    val syncScheduler: SessionHolder by lazy {
        SessionHolder(AppServiceFactory(this, 8), AppServiceFactory(this, 9))
    }
    // Lets the sleep timer end the catalogue's live preview too (PreviewController reads .value).
    val scheduler = lazy { AlarmRefreshScheduler(this, AlarmManagerScheduler(this)) }
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Cloud management stays off while the remote policy announces management maintenance.
    val cloudDisabled: Boolean
        get() = updater.policyHolder.value.policy.managementMaintenance

    // The licence as cloud management reads it, decided again on every read.
    fun managementEntitlement() = app.license.ManagementEntitlement { licenseRepository.getEntitlement() }

    // The device's access to remote management (KeyVerifyCoroutine kind 1); with [force] the data
    // store's decision is refreshed first.
    fun checkAccess(force: Boolean): app.license.ManagementEntitlement {
        if (force) dataStore.refresh()
        return managementEntitlement()
    }

    /**
     * These getters read demonstrationMode on every access; a caller that keeps the returned
     * object keeps the previous mode's instance after a switch.
     */
    val settingsHolder: AppViewModel
        get() = if (demonstrationMode) demoSettings else settings

    val repository: AppContainer
        get() = if (demonstrationMode) demoRepository else primaryRepository

    val backend: ArtworkCache
        get() = if (demonstrationMode) demoBackend else liveBackend

    val guideSync: GuideSync
        get() = if (demonstrationMode) demoGuideSync else liveGuideSync

    /**
     * Fetches the remote config and refreshes the data store when it changed.
     */
    fun checkForUpdates(force: Boolean): UpdateResult {
        val result = updater.fetch(force)
        // The data store refreshes only on UPDATED; other results leave the decision as it is.
        if (result == UpdateResult.UPDATED) dataStore.refresh()
        return result
    }

    /**
     * Locks parental controls again, so protected content needs the PIN. Used by "Lock now", when
     * the app leaves the foreground and when the mode switches.
     */
    fun lockSession() {
        applicationContext.getSharedPreferences("parental", MODE_PRIVATE)
        synchronized(ParentalLock.LOCK) { ParentalLock.unlocked = false }
    }

    /**
     * Switches demonstration mode; returns false when the choice could not be saved.
     */
    fun setDemonstrationMode(enabled: Boolean): Boolean {
        // commit() writes synchronously and reports failure, so the in-memory mode changes only
        // after the stored choice has been saved.
        val committed = getSharedPreferences("runtime_profile", MODE_PRIVATE)
            .edit().putBoolean("demonstration", enabled).commit()
        if (!committed) return false
        // Switching modes relocks the parental lock, so an unlock does not carry over between the
        // two profiles.
        lockSession()
        demonstrationMode = enabled
        // Sync is enabled only when leaving demonstration mode and the startsWith check returns false.
        stateHolder.syncEnabled =
            !enabled && !"com.valvitix.direct".startsWith("dev.valvitix.prototype.qa")
        return true
    }

    override fun onCreate() {
        super.onCreate()
        // No-backup storage keeps the key file out of backups.
        SoftwareKeyFile.current = SoftwareKeyFile(
            File(noBackupFilesDir, "grn-sw-key.bin")
        )

        VpnManager.resumeIfNeeded(applicationContext)
        // This reads the same key that setDemonstrationMode writes, so the last saved choice
        // applies from startup.
        demonstrationMode = getSharedPreferences("runtime_profile", MODE_PRIVATE)
            .getBoolean("demonstration", false)
        // Demonstration mode never syncs to the cloud.
        if (demonstrationMode) stateHolder.syncEnabled = false
        // Player logging is off.
        Log.setLogLevel(Log.LOG_LEVEL_OFF)

        registerActivityLifecycleCallbacks(
            ActivityCountCallbacks(Ref.IntRef(), this)
        )
        // The start-up tasks and the one-minute refresh loop (remote service policy); nothing waits
        // for them to be ready.
        BackgroundTaskCoroutine().launchStartup(appScope, this) {}

    }

    companion object {
        // No flags; the service factory passes it where a flags value is expected.
        const val NO_FLAGS = 0
    }

}
