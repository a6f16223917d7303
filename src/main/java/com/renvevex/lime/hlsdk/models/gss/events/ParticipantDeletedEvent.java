package com.renvevex.lime.hlsdk.models.gss.events;

import com.renvevex.libballyhooj.gss.models.StateParticipant;

/**
 * Posted when a participant was deleted in the session state.
 */
public class ParticipantDeletedEvent {

    public final StateParticipant stateParticipant;

    public ParticipantDeletedEvent(final StateParticipant stateParticipant) {
        this.stateParticipant = stateParticipant;
    }

    public StateParticipant getStateParticipant() {
        return stateParticipant;
    }
}
