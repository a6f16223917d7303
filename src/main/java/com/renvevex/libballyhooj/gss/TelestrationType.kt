package com.renvevex.libballyhooj.gss

/**
 * The kinds of telestration in the session state; toString gives the state key, as in
 * "telestration/curves/<uid>".
 */
enum class TelestrationType {
    ARROWS, CURVES, PUSH_PINS, OVERLAY_IMAGES, AR_ARROWS, AR_CURVES, AR_PUSH_PINS;

    override fun toString(): String = name.lowercase()
}
