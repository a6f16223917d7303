/*
 * Reasons passed along when a call finishes.
 */
package com.renvevex.lime.hlsdk.models.gss;

/**
 * Why a call ended.
 */
public enum CallEndReason {
    LOCAL_HUNGUP,
    ENDED,
    EXCEPTION,
    NO_EXPERTS,
    NO_EXPERTS_AVAILABLE,
    RECEIVER_DECLINED,
    USER_REMOVED,
    UNKNOWN
}
