package com.renvevex.lime.hlsdk.models.gss.av.audioDevice

/**
 * A possible audio output choice, whether it is selected and its name.
 */
data class PossibleAudioOutputType(
        val outputType: AudioOutputType,
        var selected: Boolean = false,
        val name: String? = null)
