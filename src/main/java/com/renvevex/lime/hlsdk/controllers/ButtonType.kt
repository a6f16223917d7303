package com.renvevex.lime.hlsdk.controllers

/**
 * The action bar button whose menu is open; NONE when no menu is open.
 */
enum class ButtonType {
    NONE,
    MAIN,
    SHARE,
    MERGE,
    PARTICIPANT,
    CAMERA,
    MIC,
    CHAT,
    ANNOTATION
}
