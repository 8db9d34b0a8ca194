/*
 * Collects RemoteConfigurationState values from a flow and, on each emission, rewrites a
 * service-information screen from the state's policy. This includes maintenance visibility and
 * text, the last-checked time, the announcement, the recommended-version text and the support
 * button. Views are written in place, so the most recent emission determines what is shown.
 */
package app.ui

import android.view.View
import android.widget.Button
import android.widget.TextView
import app.config.RemoteConfigurationState
import app.util3.DrawableUtil
import com.valvitix.direct.R
import dev.valvitix.prototype.ServiceInformationActivity
import java.net.URI
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.flow.FlowCollector

class ServiceInfoUpdater(
    val maintenanceView: TextView,
    val lastCheckedView: TextView,
    val activity: ServiceInformationActivity,
    val announcementsView: TextView,
    val recommendationView: TextView,
    val supportButton: Button
) : FlowCollector<RemoteConfigurationState> {
    override suspend fun emit(value: RemoteConfigurationState) {
        val policy = value.policy
        val checkedAt = value.checkedAt
        // Any revision of zero or more shows the maintenance view; a negative revision hides it.
        maintenanceView.visibility = if (value.revision >= 0) View.VISIBLE else View.GONE
        lastCheckedView.text =
            if (checkedAt > 0) {
                activity.getString(
                    R.string.service_last_checked,
                    DateFormat.getDateTimeInstance().format(Date(checkedAt))
                )
            } else {
                activity.getString(R.string.service_unverified)
            }
        val hasMaintenance = policy.managementMaintenance
        val supportUrl = policy.supportUrl
        val recommendedVersion = policy.recommendedVersion
        maintenanceView.text =
            if (hasMaintenance) {
                activity.getString(R.string.service_maintenance, policy.maintenanceMessage)
            } else {
                activity.getString(R.string.service_no_maintenance)
            }
        // A blank announcement, including one of only whitespace, falls back to the
        // no-announcements text.
        announcementsView.text = policy.announcement.ifBlank { activity.getString(R.string.service_no_announcements) }
        recommendationView.text =
            if (recommendedVersion.isBlank()) {
                activity.getString(R.string.service_no_recommendation)
            } else {
                // The current version is a fixed literal, so newer only changes when the
                // recommended version or parseVersion's ordering changes.
                val current = DrawableUtil.parseVersion("1.2.0-web")
                // null when either version cannot be parsed
                val newer = current?.let { DrawableUtil.parseVersion(recommendedVersion)?.compareTo(it)?.let { comparison -> comparison > 0 } }
                // The result is two lines: the recommended version, then a status picked from
                // newer, where true means the recommended version compares above the current one.
                activity.getString(R.string.service_recommended_version, recommendedVersion) + "\n" + activity.getString(
                    when (newer) {
                        true -> R.string.service_newer_version
                        false -> R.string.service_version_current
                        null -> R.string.service_version_unknown
                    }
                )
            }
        supportButton.visibility = if (supportUrl.isNotEmpty()) View.VISIBLE else View.GONE
        // URI throws URISyntaxException on a malformed supportUrl, which escapes emit; the
        // description is only set when a URL is present.
        if (supportUrl.isNotEmpty()) supportButton.contentDescription = activity.getString(R.string.service_support_accessibility, URI(supportUrl).host)
    }
}
