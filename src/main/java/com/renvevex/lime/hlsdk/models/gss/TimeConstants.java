/*
 * Delay constants in milliseconds, plus a clock rate.
 */
package com.renvevex.lime.hlsdk.models.gss;

/**
 * Time-related constants.
 */
public final class TimeConstants {
    public static final long SHORT_DELAY_MS = 3000L;
    /**
     * Works out to 3000 + 2000 = 5000 ms. StatsReporter uses it as its first delay and twice its
     * value as its period.
     */
    public static final long LONG_DELAY_MS = SHORT_DELAY_MS + 2000L;

    public static final long CLOCK_RATE = 90000;
}
