package com.renvevex.lime.hlsdk.models.renderer

/**
 * What a texture holds: RGB pixels or one plane of an I420 frame.
 */
enum class InternalImageFormat {
    RGB, Y, U, V
}
