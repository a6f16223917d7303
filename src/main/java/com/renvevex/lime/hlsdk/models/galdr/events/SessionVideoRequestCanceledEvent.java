package com.renvevex.lime.hlsdk.models.galdr.events;

import java.io.Serializable;

/**
 * Notifies that a video request of a galdr session was canceled.
 */
public class SessionVideoRequestCanceledEvent {

    public final Serializable userId;
    public final String galdrSessionId;
    public final String cancelerId;

    public SessionVideoRequestCanceledEvent(Serializable userId, String galdrSessionId, String cancelerId) {
        this.userId = userId;
        this.galdrSessionId = galdrSessionId;
        this.cancelerId = cancelerId;
    }
}
