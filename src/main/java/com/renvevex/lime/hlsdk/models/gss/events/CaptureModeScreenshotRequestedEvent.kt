/*
 * Carries the requestroId of a requested capture-mode screenshot as an event.
 */
package com.renvevex.lime.hlsdk.models.gss.events

data class CaptureModeScreenshotRequestedEvent(
    val requestroId: String
)
