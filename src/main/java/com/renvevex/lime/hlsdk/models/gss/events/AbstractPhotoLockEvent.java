/*
 * Event base carrying the participant and the photo lock type that a lock event concerns. Both
 * fields are final and set once by the constructor, and only classes in this package can extend
 * it.
 */
package com.renvevex.lime.hlsdk.models.gss.events;

import com.renvevex.libballyhooj.gss.models.PhotoLockType;
import com.renvevex.libballyhooj.gss.models.StateParticipant;

abstract class AbstractPhotoLockEvent {

    public final StateParticipant participant;
    public final PhotoLockType lockType;

    public AbstractPhotoLockEvent(StateParticipant participant, PhotoLockType lockType) {
        this.participant = participant;
        this.lockType = lockType;
    }

    public PhotoLockType getLockType() {
        return this.lockType;
    }
    public StateParticipant getParticipant() {
        return this.participant;
    }
}
