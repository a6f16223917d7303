/*
 * Immutable pairing of a GssSessionAuth with a GaldrSession, each exposed both as a public final
 * field and through a getter.
 */
package com.renvevex.libballyhooj.client.models;

public class SessionAuth {

    public final GssSessionAuth gssSessionAuth;
    public final GaldrSession galdrSession;

    public SessionAuth(GssSessionAuth gssSessionAuth, GaldrSession galdrSession) {
        this.gssSessionAuth = gssSessionAuth;
        this.galdrSession = galdrSession;
    }

    public GaldrSession getGaldrSession() {
        return galdrSession;
    }

    public GssSessionAuth getGssSessionAuth() {
        return gssSessionAuth;
    }
}
