package com.renvevex.lime.hlsdk.models.galdr.events;

import java.io.Serializable;

/**
 * Notifies that a video request of a galdr session was accepted.
 */
public class SessionVideoRequestAcceptedEvent {

    public final Serializable userId;
    public final String galdrSessionId;
    public final String requestId;

    public SessionVideoRequestAcceptedEvent(Serializable userId, String galdrSessionId, String requestId) {
        this.userId = userId;
        this.galdrSessionId = galdrSessionId;
        this.requestId = requestId;
    }
}
