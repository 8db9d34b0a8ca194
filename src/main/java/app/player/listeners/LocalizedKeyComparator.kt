/*
 * Orders map entries by their string keys. Each key is normalized for the locale, an empty result
 * is replaced by a localized label, and the delegate compares the resulting strings.
 */
package app.player.listeners

import com.valvitix.direct.R
import dev.valvitix.prototype.HomeActivity
import java.util.Comparator
import java.util.Locale

internal class LocalizedKeyComparator(
    private val delegate: Comparator<Any?>,
    private val locale: Locale,
    private val activity: HomeActivity
) : Comparator<Any?> {
    // Compares map entries by their normalized keys; empty keys sort under the localized "other" label.
    override fun compare(a: Any?, b: Any?): Int {
        // Both arguments must be Map.Entry with String keys; anything else makes the cast throw
        // ClassCastException.
        val k1 = TextNormalizer.normalize((a as Map.Entry<String, *>).key, locale).let {
            if (it.isEmpty()) activity.getString(R.string.vpn_trial_other) else it
        }
        val k2 = TextNormalizer.normalize((b as Map.Entry<String, *>).key, locale).let {
            if (it.isEmpty()) activity.getString(R.string.vpn_trial_other) else it
        }
        return delegate.compare(k1, k2)
    }
}
