package com.renvevex.lime.hlsdk.client.model;

/**
 * An enumeration to encompass the different potential
 * logging levels in the LIME SDK.
 */
public enum LogLevel {
    /**
     * Declared in rising severity, so ordinal order matches severity order.
     */
    DEBUG,
    INFO,
    WARN,
    ERROR
}
