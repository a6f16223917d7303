/*
 * Exposes the current call audio device's output choices and lets callers pick one. When the
 * installed device is an AudioDevice2, its live output list and its setter are used. Otherwise
 * reads fall back to a fixed list and selection does nothing. Entries from the flow are turned
 * into display items through toOutputItem, which looks up each label with getLabelResId.
 */
package com.renvevex.lime.hlsdk.controllers.audio_controls

import com.opentok.android.AudioDeviceManager
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.models.gss.av.AudioDevice2
import com.renvevex.lime.hlsdk.models.gss.av.audioDevice.AudioOutputType
import com.renvevex.lime.hlsdk.models.gss.av.audioDevice.PossibleAudioOutputType
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object AudioOutputController {
    
    fun getAvailableOutputs(): StateFlow<List<PossibleAudioOutputType>> {
        // A safe cast, so a missing device or one of another class yields null and takes the
        // fallback below.
        val currentAudioDevice = (AudioDeviceManager.getAudioDevice() as? AudioDevice2)
        // The fallback is a new flow on each call, holding only speaker phone marked selected, and
        // nothing later updates it.
        return currentAudioDevice?.audioStateHolder?.audioDeviceFlow
                ?: MutableStateFlow(ArrayList<PossibleAudioOutputType>().apply {
                    add(PossibleAudioOutputType(AudioOutputType.SPEAKER_PHONE, true))
                })
    }
    
    /**
     * No icon is set here: iconResourceId is always null, and the label comes from the output type
     * alone.
     */
    fun toOutputItem(audioOutputItem: PossibleAudioOutputType): AudioOutputTypeItem {
        return AudioOutputTypeItem(
            audioOutputItem.outputType,
            getLabelResId(audioOutputItem.outputType),
            audioOutputItem.selected,
            null,
            audioOutputItem.name
        )
    }
    
    fun getLabelResId(audioOutputType: AudioOutputType): Int {
        // This when has no else branch, so any new AudioOutputType case must be mapped here before
        // it compiles.
        return when (audioOutputType) {
            AudioOutputType.SPEAKER_PHONE -> R.string.audio_settings_menu_speakerphone
            AudioOutputType.BLUETOOTH -> R.string.audio_settings_menu_bluetooth
            AudioOutputType.EAR_PIECE -> R.string.audio_settings_menu_earpiece
            AudioOutputType.HEAD_PHONES -> R.string.audio_settings_menu_headset
        }
    }
    
    /**
     * Does nothing when the current device is not an AudioDevice2.
     */
    fun selectOutput(audioOutputType: AudioOutputType) {
        (AudioDeviceManager.getAudioDevice() as? AudioDevice2)?.setAudioOutput(audioOutputType)
    }
}
