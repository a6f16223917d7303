package com.renvevex.libballyhooj.gss.models.state;

/**
 * The photo modes; the wire carries the ordinal.
 */
public enum PhotoMode {
    PHOTO_MODE_OFF,
    PHOTO_MODE_FREEZE,
    PHOTO_MODE_GHOP
}
