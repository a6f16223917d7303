package com.renvevex.lime.hlsdk.models.gss.events;

import com.renvevex.libballyhooj.gss.models.StateParticipant;

/**
 * Posted when a participant was updated in the session state.
 */
public class ParticipantUpdatedEvent {

    public final StateParticipant stateParticipant;

    public ParticipantUpdatedEvent(final StateParticipant stateParticipant) {
        this.stateParticipant = stateParticipant;
    }

    public StateParticipant getStateParticipant() {
        return stateParticipant;
    }
}
