/*
 * Passes the participant and lock type to AbstractPhotoLockEvent and adds nothing else, so
 * receivers tell acquisition apart by this class.
 */
package com.renvevex.lime.hlsdk.models.gss.events;

import com.renvevex.libballyhooj.gss.models.PhotoLockType;
import com.renvevex.libballyhooj.gss.models.StateParticipant;

/**
 * Posted when a participant took a photo lock.
 */
public class PhotoLockAcquiredEvent extends AbstractPhotoLockEvent {

    public PhotoLockAcquiredEvent(final StateParticipant participant, final PhotoLockType lockType) {
        super(participant, lockType);
    }
}
