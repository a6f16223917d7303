package com.renvevex.lime.hlsdk.controllers

/**
 * The page shown in the in-call options menu.
 */
enum class InCallScreen {
    HOME_SCREEN,
    AUDIO_SETTINGS,
    CALL_QUALITY_OPTIONS
}
