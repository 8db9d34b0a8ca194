/*
 * Stand-in for the ad SDK's consent entry point; the SDK itself is not part of this build.
 * The app stores the user's consent itself (ads/AdsPrivacyStore.java) and then hands it to the
 * SDK. With no SDK present no ad is shown; the stand-in only keeps the last consent handed to it,
 * as the SDK would, for whoever looks.
 */
package com.yandex.mobile.ads.common;

public final class YandexAds {
    /** The last consent handed over; null until the app hands one. */
    public static volatile Boolean userConsent;

    private YandexAds() {
    }

    public static void setUserConsent(boolean consent) {
        userConsent = consent;
    }
}
