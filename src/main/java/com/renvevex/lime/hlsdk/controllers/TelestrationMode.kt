package com.renvevex.lime.hlsdk.controllers

/**
 * What touches on the shared view do: draw with the telestration tool, or move quick knowledge
 * overlays.
 */
enum class TelestrationMode {
    TELESTRATION_TOOL,
    EDIT_QKO
}
