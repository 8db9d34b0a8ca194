/*
 * Reads playback settings from the app-private "playback" SharedPreferences file and defines the
 * allowed codes for audio language, subtitle language and text size.
 */
package app.ui

import android.content.Context
import android.content.SharedPreferences

class PlaybackPreferences(context: Context) {
    /**
     * The application context is used, so this object keeps no reference to the Context that was
     * passed in.
     */
    @JvmField val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("playback", Context.MODE_PRIVATE)

    /**
     * A missing key yields AUDIO_AUTO. A stored code outside audioLanguages, such as "ja", also
     * falls back to AUDIO_AUTO, so callers only ever see a listed code.
     */
    val audioLanguage: String
        get() = prefs.getString(KEY_AUDIO, AUDIO_AUTO)
            .orEmpty()
            .takeIf { it in audioLanguages }
            ?: AUDIO_AUTO

    companion object {
        const val AUDIO_AUTO = "auto"
        const val SUBTITLE_AUTO = "auto"
        const val SUBTITLE_OFF = "off"
        const val TEXT_SIZE_SYSTEM = "system"
        const val TEXT_SIZE_LARGE = "large"
        const val TEXT_SIZE_LARGER = "larger"

        private const val KEY_AUDIO = "audio_language"

        val audioLanguages = listOf(AUDIO_AUTO, "es", "en", "fr", "de", "it", "pt")
        /**
         * Only subtitles add SUBTITLE_OFF. Both language lists otherwise share the same codes,
         * with the auto entry first.
         */
        val subtitleLanguages = listOf(SUBTITLE_AUTO, SUBTITLE_OFF, "es", "en", "fr", "de", "it", "pt")
        val textSizes = listOf(TEXT_SIZE_SYSTEM, TEXT_SIZE_LARGE, TEXT_SIZE_LARGER)
    }
}
