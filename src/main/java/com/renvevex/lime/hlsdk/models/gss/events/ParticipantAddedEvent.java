package com.renvevex.lime.hlsdk.models.gss.events;

import com.renvevex.libballyhooj.gss.models.StateParticipant;

/**
 * Posted when a participant was added in the session state.
 */
public class ParticipantAddedEvent {

    public final StateParticipant stateParticipant;

    public ParticipantAddedEvent(final StateParticipant stateParticipant) {
        this.stateParticipant = stateParticipant;
    }

    public StateParticipant getStateParticipant() {
        return stateParticipant;
    }
}
