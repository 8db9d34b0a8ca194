/*
 * Keeps the user's ad consent and adults-only confirmation in private shared preferences and
 * exposes both as read-only state flows, where null means no stored answer. saveConsent writes to
 * disk first, and only after a successful commit updates the flows and tells the ads SDK.
 */
package ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.yandex.mobile.ads.common.YandexAds;

import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

public final class AdsPrivacyStore {
    public final SharedPreferences preferences;
    public final MutableStateFlow acceptedState;
    public final StateFlow accepted;
    public final MutableStateFlow adultsOnlyState;
    public final StateFlow adultsOnly;

    public AdsPrivacyStore(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("advertising_privacy", 0);
        this.preferences = preferences;
        // Null unless a decision was saved under notice version 1, so a stored accepted=true with
        // noticeVersion 0 or missing reads as undecided.
        MutableStateFlow acceptedState = StateFlowKt.MutableStateFlow(preferences.getInt("noticeVersion", 0) == 1 && preferences.contains("accepted") ? Boolean.valueOf(preferences.getBoolean("accepted", false)) : null);
        this.acceptedState = acceptedState;
        this.accepted = FlowKt.asStateFlow(acceptedState);
        MutableStateFlow adultsOnlyState = StateFlowKt.MutableStateFlow(preferences.contains("adultsOnly") ? Boolean.valueOf(preferences.getBoolean("adultsOnly", false)) : null);
        this.adultsOnlyState = adultsOnlyState;
        this.adultsOnly = FlowKt.asStateFlow(adultsOnlyState);
    }

    /** Stores the consent decision; accepting is only saved together with the adults-only confirmation. */
    public final boolean saveConsent(boolean value, boolean adultsOnly) {
        // Accepting without the adults-only confirmation returns false and writes nothing, while
        // declining is stored and leaves any saved adultsOnly value untouched.
        if (!value || adultsOnly) {
            SharedPreferences.Editor editor = preferences.edit().putBoolean("accepted", value).putInt("noticeVersion", 1).putLong("changedAt", System.currentTimeMillis());
            if (value) {
                editor.putBoolean("adultsOnly", true);
            }
            // commit is synchronous, and on failure neither flow changes and the SDK is not told,
            // so in-memory state never runs ahead of disk.
            if (!editor.commit()) {
                return false;
            }
            if (value) {
                adultsOnlyState.setValue(Boolean.TRUE);
            }
            acceptedState.setValue(value);
            // An SDK failure is only logged, and the method still returns true because the
            // decision is already saved.
            try {
                YandexAds.setUserConsent(value);
            } catch (Throwable th) {
                Log.w("AdsPrivacyStore", "Failed to pass user consent to the ads SDK", th);
            }
            return true;
        } else {
            return false;
        }
    }
}
