/*
 * Fixed call timing constants in seconds; the ring timeout is 9 × 60 = 540.
 */
package com.renvevex.lime.hlsdk.models.gss;

public final class CallTimeouts
{
    public static final long ringTimeoutSeconds = 9 * 60;
    public static final long pollIntervalSeconds = 60;

    public static final long minimumDurationSeconds = 1;
}
