package com.renvevex.libballyhooj.gss.models.state;

/**
 * What the shared task field shows.
 */
public enum TaskFieldType {
    NONE,
    FROZEN,
    GHOP,
    GHOD_NAVIGATION,
    GHOD_MARKUP,
    LIVE,
    SCREEN_SHARING
}
