/*
 * Public final fields give a session's active flag, which may be null, and its participants keyed
 * by string.
 */
package com.renvevex.libballyhooj.gss.models;

import java.util.Map;

public class GssInfo {

    public final Boolean active;
    public final Map<String, StateParticipant> participants;

    public GssInfo(Boolean active, Map<String, StateParticipant> participants) {
        this.active = active;
        this.participants = participants;
    }
}
