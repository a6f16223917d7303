package com.renvevex.lime.hlsdk.controllers.state

/**
 * Holder for the audio-plus controls state: the mode by call quality and local role, and what the
 * audio-plus panel shows.
 */
class AudioPlusStates {

    enum class AudioPlusMode {
        AUDIO_PLUS_ON_HELPER,
        AUDIO_PLUS_ON_RECEIVER,
        AUDIO_PLUS_OFF_HELPER,
        AUDIO_PLUS_OFF_RECEIVER
    }

    data class AudioPlusState(
        val mode: AudioPlusMode,
        val showControls: Boolean,
        val showTitle: Boolean,
        val showStartVideo: Boolean,
        val labelClickable: Boolean,
        val cameraDisabled: Boolean,
        val isTakePhotoSelected: Boolean
    )
}
