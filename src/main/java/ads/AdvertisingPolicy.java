/*
 * Holds fixed banner and interstitial ad unit ids and reports a fixed policy: ads off, both
 * formats on, a 600-second interval, a session limit of 3 and not live. Apart from the ids, these
 * values exist only in toString and hashCode, not as fields.
 */
package ads;

import androidx.recyclerview.widget.k_2;

public final class AdvertisingPolicy {
    public final String bannerUnitId = "R-M-00000000-1";
    public final String interstitialUnitId = "R-M-00000000-2";

    public AdvertisingPolicy() {
        // Each id is checked against the pattern string, and a false result throws
        // IllegalArgumentException, so construction fails at once if either id does not match.
        if (!k_2.z("R-M-[0-9]{1,20}-[0-9]{1,10}", "compile(...)", "R-M-00000000-1")) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (!k_2.z("R-M-[0-9]{1,20}-[0-9]{1,10}", "compile(...)", "R-M-00000000-2")) {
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
            // Equality rests on the two ids alone, since every other reported value is the same
            // constant for all instances.
            if (bannerUnitId.equals(other.bannerUnitId) && interstitialUnitId.equals(other.interstitialUnitId)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // The hash folds the constant flags, both ids, 600 and 3 with multiplier 31, so equal ids
        // give equal hashes, consistent with equals.
        int result = k_2.a(3, k_2.a(600, v0.a_2.b(v0.a_2.b(k_2.d(k_2.d(Boolean.hashCode(false) * 31, 31, true), 31, true), 31, bannerUnitId), 31, interstitialUnitId), 31), 31);
        return Boolean.hashCode(false) + result;
    }

    @Override
    public final String toString() {
        return k_2.l("AdvertisingPolicy(enabled=false, bannerEnabled=true, interstitialEnabled=true, bannerUnitId=", bannerUnitId, ", interstitialUnitId=", interstitialUnitId, ", intervalSeconds=600, sessionLimit=3, live=false)");
    }
}
