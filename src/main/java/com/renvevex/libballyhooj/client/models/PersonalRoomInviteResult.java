/*
 * Immutable pair of an invite success flag and the GaldrSession given with it; nothing here ties
 * the session being set to the flag.
 */
package com.renvevex.libballyhooj.client.models;

public class PersonalRoomInviteResult {

    public final boolean success;
    public final GaldrSession session;

    public PersonalRoomInviteResult(boolean success, GaldrSession session) {
        this.success = success;
        this.session = session;
    }

    public GaldrSession getSession() {
        return session;
    }

    public boolean isSuccess() {
        return success;
    }
}
