/*
 * The result of joining a session: its id, its call id, its guests as ReceptionUser entries and
 * its permissions, all fixed at construction.
 */
package com.renvevex.libballyhooj.gss.models;

import java.util.ArrayList;

public class GssSessionJoinResponse {

    private final String id;
    private final String callId;
    private final ArrayList<ReceptionUser> guests;
    /**
     * The array is returned as is, so callers share it with this object.
     */
    private final String[] permissions;

    public GssSessionJoinResponse(String id, String callId, ArrayList<ReceptionUser> guests, String[] permissions) {
        this.id = id;
        this.callId = callId;
        this.guests = guests;
        this.permissions = permissions;
    }

    public String getId() {
        return id;
    }

    public String getCallId() {
        return callId;
    }

    public ArrayList<ReceptionUser> getGuests() {
        return guests;
    }

    public String[] getPermissions() {
        return permissions;
    }
}
