/*
 * Photo lock event for a lock the local side may not take, reusing the base fields for the
 * participant and the lock type asked for.
 */
package com.renvevex.lime.hlsdk.models.gss.events;

import com.renvevex.libballyhooj.gss.models.PhotoLockType;
import com.renvevex.libballyhooj.gss.models.StateParticipant;

public class PhotoLockDeniedEvent extends AbstractPhotoLockEvent {

    /**
     * Every instance reports LOCKED; the constructor takes no reason.
     */
    public final DenialReason denialReason = DenialReason.LOCKED;

    public PhotoLockDeniedEvent(final StateParticipant requestedFrom, final PhotoLockType requestedLockType) {
        super(requestedFrom, requestedLockType);
    }

    public DenialReason getDenialReason() {
        return denialReason;
    }

    public enum DenialReason {
        UNKNOWN,
        LOCKED,
    }
}
