/*
 * Fixes all five values at construction and hands them out through getters. The whole object
 * reaches GssClientDelegate.gssSessionReady as its readyInfo argument.
 */
package com.renvevex.libballyhooj.gss.models;

import com.renvevex.libballyhooj.gss.models.state.GssSessionState;

/**
 * What session_ready brings: the video session to join, its token and the session state.
 */
public class GssSessionReadyInfo {

    private final String openTokSessionId;
    private final String openTokToken;
    /**
     * Boxed, so it may be null.
     */
    private final Integer gssFlags;
    /**
     * Held by reference, so later changes to the state object show through getState.
     */
    private final GssSessionState state;
    /**
     * Boxed like gssFlags, so it must be checked for null before unboxing.
     */
    private final Integer priority;

    public GssSessionReadyInfo(String openTokSessionId, String openTokToken, Integer gssFlags,
                               GssSessionState state, Integer priority) {
        this.openTokSessionId = openTokSessionId;
        this.openTokToken = openTokToken;
        this.gssFlags = gssFlags;
        this.state = state;
        this.priority = priority;
    }

    public String getOpenTokSessionId() {
        return openTokSessionId;
    }

    public String getOpenTokToken() {
        return openTokToken;
    }

    public Integer getGssFlags() {
        return gssFlags;
    }

    public GssSessionState getState() {
        return state;
    }

    public Integer getPriority() {
        return priority;
    }
}
