package com.renvevex.lime.hlsdk.client.events;

import com.renvevex.lime.hlsdk.events.SuccessOrErrorEvent;

/**
 * Posted after a friend invite was sent, or with the error when that failed.
 */
public class FriendInvitedEvent extends SuccessOrErrorEvent {
    public FriendInvitedEvent() {
    }

    public FriendInvitedEvent(final Throwable error) {
        super(error);
    }
}
