package com.renvevex.lime.hlsdk.models.renderer

/**
 * AR strokes are drawn straight into the frame by the AR model, so composing them needs no layer
 * of its own; this keeps the composer's life cycle for the role cooperation.
 */
class ARComposeHolderImpl : ARComposeHolder {
    var isSetUp = false
        private set

    override fun setupARComposer() {
        isSetUp = true
    }

    override fun resetARComposer() {
        isSetUp = false
    }

    override fun composeAR() {
    }

    override fun tearDownARComposer() {
        isSetUp = false
    }
}
