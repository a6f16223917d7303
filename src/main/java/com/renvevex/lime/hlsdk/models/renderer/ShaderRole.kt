package com.renvevex.lime.hlsdk.models.renderer

/**
 * The part a renderable plays on screen: the shared frame, or the frame merged over it.
 */
enum class ShaderRole {
    SHARING, MERGING
}
