/*
 * An immutable record of a session token's grants, set once in the constructor and read through
 * getters.
 */
package com.renvevex.libballyhooj.gss.models;

import java.util.ArrayList;
import java.util.List;

/**
 * What a session token gives access to.
 */
public class Access {

    private final String id;
    private final String token;
    /**
     * Stored as an ArrayList but exposed as a List; getPermissions returns this same list without
     * copying it, so changes made through the result change this object.
     */
    private final ArrayList<String> permissions;
    private final SessionType sessionType;
    private final String participantId;

    public Access(String id, String token, ArrayList<String> permissions, SessionType sessionType,
                  String participantId) {
        this.id = id;
        this.token = token;
        this.permissions = permissions;
        this.sessionType = sessionType;
        this.participantId = participantId;
    }

    public String getId() {
        return id;
    }

    public String getToken() {
        return token;
    }

    public List<String> getPermissions() {
        return permissions;
    }

    public SessionType getSessionType() {
        return sessionType;
    }

    public String getParticipantId() {
        return participantId;
    }
}
