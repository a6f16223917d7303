package com.renvevex.libballyhooj.gss;

/**
 * The kinds of telestration in the session state; toString() is the state path segment.
 */
public enum TelestrationType {
    POINTERS("pointers"),
    ARROWS("arrows"),
    CURVES("curves"),
    PUSH_PINS("push_pins"),
    OVERLAY_IMAGES("overlay_images"),
    AR_ARROWS("ar_arrows"),
    AR_CURVES("ar_curves"),
    AR_PUSH_PINS("ar_push_pins");

    private final String path;

    TelestrationType(String path) {
        this.path = path;
    }

    @Override
    public String toString() {
        return path;
    }
}
