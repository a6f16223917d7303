/*
 * Call request built from a notification's session and requester details, reporting
 * Type.NOTIFICATION. The constructor stores all seven values as given without checks.
 */
package com.renvevex.lime.hlsdk.client.model;

import java.io.Serializable;

public class HLNotificationCall extends HLAbstractCall {
    /**
     * The user ID is kept as any Serializable rather than a String like the other identifiers, so
     * callers must know its concrete type before casting; all fields are public and non-final and
     * can change after construction despite the getters.
     */
    public Serializable userId;
    public String sessionId;
    public String requesterId;
    public String requesterDisplayName;
    public String requesterAvatarUrl;
    public String sessionToken;
    public String requestId;

    public HLNotificationCall(final Serializable userId,
                              final String sessionId,
                              final String requesterId,
                              final String requesterDisplayName,
                              final String requesterAvatarUrl,
                              final String sessionToken,
                              final String requestId) {
        // Notification calls are fixed to the full view, so isStartCallInMiniView() returns false
        // for every instance.
        super(false);
        this.userId = userId;
        this.sessionId = sessionId;
        this.requesterId = requesterId;
        this.requesterDisplayName = requesterDisplayName;
        this.requesterAvatarUrl = requesterAvatarUrl;
        this.sessionToken = sessionToken;
        this.requestId = requestId;
    }

    @Override
    public Type getCallType() {
        return Type.NOTIFICATION;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getRequesterAvatarUrl() {
        return requesterAvatarUrl;
    }

    public String getRequesterDisplayName() {
        return requesterDisplayName;
    }

    public String getRequesterId() {
        return requesterId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public Serializable getUserId() {
        return userId;
    }
}
