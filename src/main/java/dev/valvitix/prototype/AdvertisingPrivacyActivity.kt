/*
 * Shows the advertising privacy screen, with a status line derived from the app's adsPrivacyStore.
 * The decline and accept buttons share AdsPrivacyAction, told apart by the codes 0 and 1, and both
 * receive the status view. A further button hands the status view to EmailSupportListener, and the
 * last one closes the screen.
 */
package dev.valvitix.prototype

import android.os.Bundle
import android.widget.ScrollView
import app.listeners.EmailSupportListener
import app.ui.AdsPrivacyAction
import app.ui.DialogViews
import app.ui.NavTarget
import app.ui.StyleBackgroundDrawable
import app.ui.ThemedBaseActivity
import com.valvitix.direct.R

class AdvertisingPrivacyActivity : ThemedBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val store = (application as GrnApplication).adsPrivacyStore
        val content = DialogViews.createRootLayout(this)
        DialogViews.addBottomSpaced(content,DialogViews.createBodyText(this, getString(R.string.ads_privacy_title),26f).also(DialogViews::makeHeading))
        DialogViews.addBottomSpaced(content,DialogViews.createBodyText(this, getString(R.string.ads_privacy_body),16f))
        val status=DialogViews.createTextView(this,"",14f,DialogViews.hintColor)
        DialogViews.addBottomSpaced(content,status)
        // Both values are nullable Booleans, so null means no decision has been stored.
        val consent=store.accepted
        val adultAudience=store.adultsOnly
        // The branches are checked in order, so a rejection wins. Example: accepted=false with
        // adultsOnly=true shows rejected; accepted=true with adultsOnly=null shows unknown.
        // "Allowed" needs both acceptedState and adultsOnlyState to be true.
        status.setText(when {
            consent.value==false -> R.string.ads_privacy_rejected
            adultAudience.value==false -> R.string.ads_audience_no_ads
            adultAudience.value==null -> R.string.ads_audience_unknown
            store.acceptedState.value==true&&store.adultsOnlyState.value==true -> R.string.ads_privacy_allowed
            else -> R.string.ads_privacy_undecided
        })
        DialogViews.addBottomSpaced(content,DialogViews.createBodyText(this, getString(R.string.ads_notice_audience),16f))
        // Kept in a variable so it can take the initial focus.
        val decline=DialogViews.createButton(this,R.string.ads_privacy_decline, AdsPrivacyAction(store,this,status,0)).also { DialogViews.addBottomSpaced(content,it) }
        DialogViews.addBottomSpaced(content,DialogViews.createButton(this,R.string.ads_notice_accept, AdsPrivacyAction(store,this,status,1)))
        DialogViews.addBottomSpaced(content,DialogViews.createButton(this,R.string.ads_privacy_vendor, EmailSupportListener(23,this,status)).also { DialogViews.styleButton(it,true) })
        DialogViews.addBottomSpaced(content,DialogViews.createButton(this,R.string.cloud_back,{finish()}).also { DialogViews.styleButton(it,true) })
        setContentView(ScrollView(this).apply {
            isFocusable=false
            isFillViewport=true
            background=StyleBackgroundDrawable(this@AdvertisingPrivacyActivity,NavTarget.SECTIONS)
            addView(content)
        })
        // Decline gets the initial focus.
        decline.requestFocus()
    }

    companion object {
        /** Read by AdsPrivacyAction; unused otherwise. */
        const val DEFAULT_VALUE = 0
    }
}
