/*
 * Immutable pairing of a GssSessionAuth with the request ids it applies to; the ids array is
 * stored and returned by reference.
 */
package com.renvevex.libballyhooj.client.models;

public class RequestInfo {

    public final GssSessionAuth gssSessionAuth;
    public final String[] requestIds;

    public RequestInfo(GssSessionAuth gssSessionAuth, String[] requestIds) {
        this.gssSessionAuth = gssSessionAuth;
        this.requestIds = requestIds;
    }

    public GssSessionAuth getGssSessionAuth() {
        return gssSessionAuth;
    }

    public String[] getRequestIds() {
        return requestIds;
    }
}
