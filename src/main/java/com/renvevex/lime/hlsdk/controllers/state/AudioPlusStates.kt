/*
 * Holds the mode enum and the immutable state that the audio-plus controls read. Every flag
 * defaults to false, so a state built with only a mode shows nothing.
 */
package com.renvevex.lime.hlsdk.controllers.state

/**
 * Audio-plus (audio only, photos on demand) controls, by local role and mode.
 */
class AudioPlusStates {
    /**
     * Each mode pairs on or off with the local role, helper or receiver.
     */
    enum class AudioPlusMode {
        AUDIO_PLUS_ON_HELPER,
        AUDIO_PLUS_OFF_HELPER,
        AUDIO_PLUS_ON_RECEIVER,
        AUDIO_PLUS_OFF_RECEIVER,
    }

    /**
     * mode is nullable, so a state can exist with no mode set.
     */
    data class AudioPlusState(
        val mode: AudioPlusMode?,
        val showControls: Boolean = false,
        val showTitle: Boolean = false,
        val showStartVideo: Boolean = false,
        val labelClickable: Boolean = false,
        val cameraDisabled: Boolean = false,
        val isTakePhotoSelected: Boolean = false,
    )
}
