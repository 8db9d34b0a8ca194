/*
 * Records playback setting changes as pending and launches a save for each.
 */
package app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class SettingsViewModel(application:Application):AndroidViewModel(application){
val settings=MutableStateFlow(PendingState())
fun putSetting(key:String,value:String){
// Only these six keys are accepted. Any other key throws IllegalArgumentException.
require(key in listOf("settings_live_open","settings_synopsis_on_open","settings_audio_language","settings_subtitle_mode","settings_subtitle_size","settings_subtitle_contrast"))
// A second change to a key is dropped while that key is still pending.
if(key in settings.value.pending)return
settings.value=PendingState(settings.value.pending+(key to value))
viewModelScope.launch(block=PlaybackSettingSave(this,key,value))}}
