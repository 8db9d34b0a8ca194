/*
 * Stand-in for the ad SDK's consent entry point; the SDK itself is not part of this build.
 * The app stores the user's consent itself (ads/AdsPrivacyStore.java) and then hands it to the
 * SDK. With no SDK present there is nobody to hand it to and no ad is shown, so this does nothing.
 */
package com.yandex.mobile.ads.common;

public final class YandexAds {
    private YandexAds() {
    }

    public static void setUserConsent(boolean consent) {
    }
}
