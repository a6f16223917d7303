/*
 * An immutable description of a reception user, as delivered by gssReceptionRequested and as
 * listed among GssSessionJoinResponse's guests.
 */
package com.renvevex.libballyhooj.gss.models;

public class ReceptionUser {

    private final String userId;
    private final String displayName;
    private final String avatarUrl;
    /**
     * All four fields are fixed at construction, and null is accepted for any of them.
     */
    private final String requestId;

    public ReceptionUser(String userId, String displayName, String avatarUrl, String requestId) {
        this.userId = userId;
        this.displayName = displayName;
        this.avatarUrl = avatarUrl;
        this.requestId = requestId;
    }

    public String getUserId() {
        return userId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getRequestId() {
        return requestId;
    }
}
