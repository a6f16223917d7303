package com.renvevex.lime.hlsdk.client.events;

import com.renvevex.lime.hlsdk.events.SuccessOrErrorEvent;

/**
 * Posted after the avatar was changed, or with the error when that failed.
 */
public class AvatarChangedEvent extends SuccessOrErrorEvent {
    public AvatarChangedEvent() {
    }

    public AvatarChangedEvent(final Throwable error) {
        super(error);
    }
}
