/*
 * Orders map entries by the display name of each key's country in the given locale, then applies
 * the supplied base comparator to those names. Keys with no country name sort under the shared
 * "other" label.
 */
package app.ui

import com.valvitix.direct.R
import dev.valvitix.prototype.HomeActivity
import java.util.Comparator
import java.util.Locale

class LocaleNameComparator(
    private val `$base`: Comparator<String>,
    private val `$locale`: Locale?,
    private val `$host`: HomeActivity,
) : Comparator<Map.Entry<String, *>> {
    override fun compare(first: Map.Entry<String, *>, second: Map.Entry<String, *>): Int {
        val code = first.key
        // A null locale throws NullPointerException on the first comparison.
        val locale = `$locale`!!
        val name = VpnManager.countryName(code, locale)
            .ifEmpty { `$host`.getString(R.string.vpn_trial_other) }
        val otherCode = second.key
        val otherName = VpnManager.countryName(otherCode, locale)
            .ifEmpty { `$host`.getString(R.string.vpn_trial_other) }
        return `$base`.compare(name, otherName)
    }
}
