package ads

import com.yandex.mobile.ads.common.YandexAds
import dev.valvitix.prototype.GrnApplication
import kotlinx.coroutines.CoroutineScope

/**
 * One of the start-up tasks that BackgroundTaskCoroutine.launchStartup runs side by side; [kind]
 * picks it. Kind 0 hands the consent the user stored (AdvertisingPrivacyActivity) to the ad SDK.
 * Kinds 1 to 3 start the ad SDK, its interstitial and the analytics SDK, which this build does not
 * hold (no ad is fetched; see the README), so they have nothing to do. Each task calls [onReady]
 * when it is done.
 */
class StartupTask(
    private val app: GrnApplication,
    private val onReady: () -> Unit,
    private val kind: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (kind == 0) {
            // Undecided consent (null) is not handed on.
            val accepted = AdsPrivacyStore(app).accepted.value as Boolean?
            if (accepted != null) YandexAds.setUserConsent(accepted)
        }
        onReady()
    }
}
