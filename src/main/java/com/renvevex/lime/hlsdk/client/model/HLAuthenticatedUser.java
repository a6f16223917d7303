package com.renvevex.lime.hlsdk.client.model;

/**
 * A simple object containing the information necessary for a LIME
 * component to reach a successful login state, including:
 * <ul>
 *  <li>the authenticated user's user ID</li>
 *  <li>a refresh token for subsequent logins</li>
 *  <li>a flag denoting the presence/absence of an Enterprise tie</li>
 * </ul>
 */
public class HLAuthenticatedUser {
    /**
     * anonymous is true only from the no-argument constructor; both other constructors clear it.
     */
    public boolean anonymous;
    public String refreshToken;
    public String userId;
    public boolean enterprise;

    /**
     * Builds an anonymous user. The token and user ID stay null and enterprise stays false.
     */
    public HLAuthenticatedUser() {
        this.anonymous = true;
    }

    /**
     * A refresh token-only constructor; the user ID is left unset
     * and the user is not in an enterprise.
     */
    public HLAuthenticatedUser(final String refreshToken) {
        this.refreshToken = refreshToken;
        this.enterprise = false;
        this.anonymous = false;
    }

    public HLAuthenticatedUser(final String userId, final String refreshToken,
            final boolean enterprise) {
        this.userId = userId;
        this.refreshToken = refreshToken;
        this.enterprise = enterprise;
        this.anonymous = false;
    }

    public String getRefreshToken() {
        return this.refreshToken;
    }

    public String getUserId() {
        return this.userId;
    }

    /**
     * Always false for a user built anonymously or from a refresh token alone.
     */
    public boolean inEnterprise() {
        return this.enterprise;
    }

    public boolean isAnonymous() {
        return this.anonymous;
    }
}
