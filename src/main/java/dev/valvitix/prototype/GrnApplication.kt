package dev.valvitix.prototype

import android.app.Application

import ads.AdsPrivacyStore

import app.background.ParentalLock
import app.background.SoftwareKeyFile

import app.ui.categories.TaggedHolder

import app.config.RemoteConfigFetcher
import app.config.UpdateResult

import app.backup.AppContainer

import app.guide.GuideSync

import kotlin.jvm.internal.t_2

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

import app.license.MediaRepository

import listener.Listener

import m7.w_2

import p7.w1_2

import state.Counter

import app.storage.PrefixedContext

import app.ui.ActivityCountCallbacks
import app.ui.ArtworkCache
import app.ui.CloudSyncManager
import app.ui.ContentLoader
import app.ui.VpnManager

import app.util2.ObjectHolder

import java.io.File

class GrnApplication : Application() {

    // Whether the demonstration library and backends are active.
    private var demonstrationMode: Boolean = false

    val updater: RemoteConfigFetcher by lazy { RemoteConfigFetcher(this) }
    val preferencesStore by lazy { PreferencesStore(this) }
    val dataStore: MediaRepository by lazy { MediaRepository(this) }
    val client: PrefixedContext by lazy { PrefixedContext(this) }
    /**
     * Both containers are lazy, so the demonstration objects are built only if demonstration mode
     * is used.
     */
    val primaryRepository: AppContainer by lazy {
        AppContainer(ImageLruCache(), dataStore, PlaybackClient(client))
    }
    private val demoRepository: AppContainer by lazy {
        AppContainer(ImageLruCache(), DemonstrationLibrary(), DemonstrationBackend())
    }
    private val liveBackend: ArtworkCache by lazy { ConfigHealthBackend(this) }
    private val demoBackend: ArtworkCache by lazy { StandardConfigBackend(this, DemonstrationLibrary()) }
    val stateHolder: CloudSyncManager by lazy { CloudSyncManager(this) }
    val scheduler by lazy { AlarmRefreshScheduler(this, AlarmManagerScheduler(this)) }
    val settings: ContentLoader by lazy { Settings(client) }
    private val demoSettings: ContentLoader by lazy { DemonstrationSettings() }
    val sessionCache by lazy { SubscriptionHolder(this) }
    val auxProvider by lazy { HybridBackendFactory(this) }
    private val liveFeatureFlags: GuideSync by lazy { ProductionGuideClient() }
    private val demoFeatureFlags: GuideSync by lazy { LocalGuideServer() }
    val counter = Counter(20)
    val objectHolder = ObjectHolder(9)
    val taggedHolder = TaggedHolder(13)
    val licenseManager: AdsPrivacyStore by lazy { AdsPrivacyStore(this) }
    val listener = Listener(3)
    val appScope = CoroutineScope(w1_2() + Dispatchers.IO)

    /**
     * These getters read demonstrationMode on every access; a caller that keeps the returned
     * object keeps the previous mode's instance after a switch.
     */
    val settingsHolder: ContentLoader
        get() = if (demonstrationMode) demoSettings else settings

    val repository: AppContainer
        get() = if (demonstrationMode) demoRepository else primaryRepository

    val backend: ArtworkCache
        get() = if (demonstrationMode) demoBackend else liveBackend

    val featureFlags: GuideSync
        get() = if (demonstrationMode) demoFeatureFlags else liveFeatureFlags

    /**
     * Fetches the remote config and reloads the data store when it changed.
     */
    fun checkForUpdates(force: Boolean): UpdateResult {
        val result = updater.fetch(force)
        // The data store reloads only on UPDATED; other results leave the loaded data as it is.
        if (result == UpdateResult.UPDATED) dataStore.reload()
        return result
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
        // Switching modes resets the counter and relocks the parental lock, so neither carries
        // over between the two profiles.
        counter.reset()
        applicationContext.getSharedPreferences("parental", MODE_PRIVATE)
        synchronized(ParentalLock.LOCK) { ParentalLock.unlocked = false }
        demonstrationMode = enabled
        // Sync is enabled only when leaving demonstration mode and the w_2.T0 check returns false.
        stateHolder.syncEnabled =
            !enabled && !w_2.T0("com.valvitix.direct", "dev.valvitix.prototype.qa", false)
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
        synchronized(y0.a_2.b) { y0.a_2.c = Int.MAX_VALUE }

        registerActivityLifecycleCallbacks(
            ActivityCountCallbacks(t_2(), this)
        )

    }

}
