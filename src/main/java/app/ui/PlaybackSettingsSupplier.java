/*
 * Reads one playback setting as a string, chosen by branch: the audio language, the subtitle mode,
 * the subtitle size, or subtitle contrast as "high" or "normal". Stored mode and size values are
 * checked against the allowed lists in PlaybackPreferences.Companion, so an unknown stored value
 * falls back to its default.
 */
package app.ui;

import android.content.SharedPreferences;

import dev.valvitix.prototype.PlaybackSettingsActivity;

public final class PlaybackSettingsSupplier implements kotlin.jvm.functions.Function0 {
    public final int branch;
    public final PlaybackPreferences source;

    public PlaybackSettingsSupplier(PlaybackPreferences playbackPreferences, int i) {
        this.branch = i;
        this.source = playbackPreferences;
    }

    @Override
    public final Object invoke() {
        String validated = null;
        String stored = "";
        switch (this.branch) {
            case 0: {
                return this.source.getAudioLanguage();
            }
            case 1: {
                SharedPreferences prefs = this.source.prefs;
                String fallback = "auto";
                String string = prefs.getString("subtitle_mode", "auto");
                if (string != null) {
                    stored = string;
                }
                // A stored mode outside the list is dropped, so "xx", if it is not listed, returns
                // "auto".
                if (PlaybackPreferences.Companion.getSubtitleLanguages().contains(stored)) {
                    validated = stored;
                }
                return validated != null ? validated : fallback;
            }
            case 2: {
                SharedPreferences prefs = this.source.prefs;
                String fallback = "system";
                String string = prefs.getString("subtitle_size", "system");
                if (string != null) {
                    stored = string;
                }
                // The size check works like the mode check; an unlisted size returns "system".
                if (PlaybackPreferences.Companion.getTextSizes().contains(stored)) {
                    validated = stored;
                }
                return validated != null ? validated : fallback;
            }
            default: {
                // Contrast is stored as a boolean and mapped to a word; a missing key reads as
                // false and gives "normal".
                return this.source.prefs.getBoolean("subtitle_contrast", false) ? "high" : "normal";
            }
        }
    }
}
