package com.renvevex.lime.hlsdk.models.gss.av.audioDevice

/**
 * An audio output a user can pick.
 */
enum class AudioOutputType {
    SPEAKER_PHONE,
    BLUETOOTH,
    EAR_PIECE,
    HEAD_PHONES,
}
