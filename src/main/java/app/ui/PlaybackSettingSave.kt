package app.ui

import android.content.Context
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * SettingsViewModel.putSetting's save (t7.c_2 kind 13): writes one staged playback setting to the
 * "playback" preferences under the name the readers use (PlaybackPreferences,
 * PlaybackSettingsSupplier, the activity), then drops it from the pending map. A write that does
 * not commit marks the state failed.
 */
internal class PlaybackSettingSave(
    private val viewModel: SettingsViewModel,
    private val key: String,
    private val value: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val saved = try {
            withContext(Dispatchers.IO) {
                val editor = viewModel.getApplication<android.app.Application>()
                    .getSharedPreferences("playback", Context.MODE_PRIVATE).edit()
                when (key) {
                    "settings_live_open" -> editor.putBoolean("live_preview_first", value.toBooleanStrict())
                    "settings_synopsis_on_open" -> editor.putBoolean("synopsis_on_open", value.toBooleanStrict())
                    "settings_audio_language" -> editor.putString("audio_language", value)
                    "settings_subtitle_mode" -> editor.putString("subtitle_mode", value)
                    "settings_subtitle_size" -> editor.putString("subtitle_size", value)
                    else -> editor.putBoolean("subtitle_contrast", value == "high")
                }
                editor.commit()
            }
        } catch (e: IllegalArgumentException) {
            false
        }
        val current = viewModel.settings.value
        viewModel.settings.value = PendingState(current.pending - key, !saved)
    }
}
