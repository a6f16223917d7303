package com.renvevex.lime.hlsdk.client.events;

import com.renvevex.lime.hlsdk.events.SuccessOrErrorEvent;

/**
 * Posted after the user's location was changed, or with the error when that failed.
 */
public class LocationChangedEvent extends SuccessOrErrorEvent {
    public LocationChangedEvent() {
    }

    public LocationChangedEvent(final Throwable error) {
        super(error);
    }
}
