package dev.valvitix.prototype

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.valvitix.direct.R

/**
 * The edition screen's web pages. The licence is managed on the device's management page; this
 * build names no checkout page for either plan, so the paid plans stay hidden and openCheckout does
 * nothing.
 */
object DirectEditionLinks {
    private const val MANAGE_URL = "https://media.example/manage.html"
    private val checkout: Map<BillingState, String> = emptyMap()

    val hasCheckout: Boolean
        get() = checkout.isNotEmpty()

    fun openManage(activity: Activity) = open(activity, MANAGE_URL)

    fun openCheckout(activity: Activity, plan: BillingState) {
        checkout[plan]?.let { open(activity, it) }
    }

    private fun open(activity: Activity, url: String) {
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(activity, R.string.notices_browser_unavailable, Toast.LENGTH_LONG).show()
        }
    }
}
