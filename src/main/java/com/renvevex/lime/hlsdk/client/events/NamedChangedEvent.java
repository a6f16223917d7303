package com.renvevex.lime.hlsdk.client.events;

import com.renvevex.lime.hlsdk.events.SuccessOrErrorEvent;

/**
 * Posted after the user's name was changed, or with the error when that failed.
 */
public class NamedChangedEvent extends SuccessOrErrorEvent {
    public NamedChangedEvent() {
    }

    public NamedChangedEvent(final Throwable error) {
        super(error);
    }
}
