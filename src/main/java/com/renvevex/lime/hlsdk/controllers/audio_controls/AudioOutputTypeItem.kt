/*
 * Holds one audio output choice for display: its type, label string resource, whether it is
 * selected, an optional icon and a name.
 */
package com.renvevex.lime.hlsdk.controllers.audio_controls

import com.renvevex.lime.hlsdk.models.gss.av.audioDevice.AudioOutputType

data class AudioOutputTypeItem(
    val audioType: AudioOutputType,
    val nameResourceId: Int,
    val selected: Boolean = false,
    val iconResourceId: Int? = null,
    val name: String? = null,
)
