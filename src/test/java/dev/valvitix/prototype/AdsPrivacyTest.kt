package dev.valvitix.prototype

import ads.AdsPrivacyStore
import com.valvitix.direct.R
import com.yandex.mobile.ads.common.YandexAds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import start.StartProgram

/** The advertising privacy screen (AD1), from Settings: the choice is stored and handed to the ad SDK. */
@RunWith(RobolectricTestRunner::class)
class AdsPrivacyTest {
    @Test
    fun acceptAndDeclineAreStoredAndHandedOn() {
        val home = StartProgram.launch()
        ShadowDialog.getLatestDialog()?.dismiss()
        StartProgram.settle()
        val settings = StartProgram.open(home, home.getString(R.string.home_settings))
        val accept = StartProgram.open(settings, settings.getString(R.string.ads_privacy_title))
        StartProgram.button(accept.window.decorView, accept.getString(R.string.ads_notice_accept)).performClick()
        assertTrue(accept.isFinishing)
        assertEquals(true, AdsPrivacyStore(home).accepted.value)
        assertEquals(true, AdsPrivacyStore(home).adultsOnly.value)
        assertEquals(true, YandexAds.userConsent)
        val decline = StartProgram.open(settings, settings.getString(R.string.ads_privacy_title))
        StartProgram.button(decline.window.decorView, decline.getString(R.string.ads_privacy_decline)).performClick()
        assertEquals(false, AdsPrivacyStore(home).accepted.value)
        assertEquals(false, YandexAds.userConsent)
    }
}
