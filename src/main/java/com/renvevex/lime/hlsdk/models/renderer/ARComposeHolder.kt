package com.renvevex.lime.hlsdk.models.renderer

/**
 * The composition of the AR telestration layer over the rendered frame, with its life cycle.
 */
interface ARComposeHolder {
    fun setupARComposer()
    fun resetARComposer()
    fun composeAR()
    fun tearDownARComposer()
}
