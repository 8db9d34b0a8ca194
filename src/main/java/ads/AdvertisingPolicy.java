/*
 * Holds two fixed ad unit ids and checks at construction that each matches the R-M-digits-digits
 * form, throwing IllegalArgumentException otherwise. Its equals, hashCode and toString describe
 * the two ids along with a set of constant policy settings.
 */
package ads;

import java.util.regex.Pattern;

public final class AdvertisingPolicy {
    public final String bannerUnitId = "R-M-00000000-1";
    public final String interstitialUnitId = "R-M-00000000-2";

    public AdvertisingPolicy() {
        if (!Pattern.compile("R-M-[0-9]{1,20}-[0-9]{1,10}").matcher("R-M-00000000-1").matches()) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (!Pattern.compile("R-M-[0-9]{1,20}-[0-9]{1,10}").matcher("R-M-00000000-2").matches()) {
            throw new IllegalArgumentException("Failed requirement.");
        }
    }

    @Override
    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object instanceof AdvertisingPolicy) {
            AdvertisingPolicy other = (AdvertisingPolicy) object;
            // Only the unit ids are compared, because every other setting shown in toString is a
            // constant.
            if (bannerUnitId.equals(other.bannerUnitId) && interstitialUnitId.equals(other.interstitialUnitId)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Mixes in constants matching the toString fields (enabled false, banner and interstitial
        // true, interval 600, session limit 3, live false), so only the two ids make hashes
        // differ, consistent with equals.
        int result = ((((((Boolean.hashCode(false) * 31 + Boolean.hashCode(true)) * 31 + Boolean.hashCode(true)) * 31 + bannerUnitId.hashCode()) * 31 + interstitialUnitId.hashCode()) * 31 + 600) * 31 + 3) * 31;
        return Boolean.hashCode(false) + result;
    }

    @Override
    public final String toString() {
        return "AdvertisingPolicy(enabled=false, bannerEnabled=true, interstitialEnabled=true, bannerUnitId=" + bannerUnitId + ", interstitialUnitId=" + interstitialUnitId + ", intervalSeconds=600, sessionLimit=3, live=false)";
    }
}
