package com.renvevex.lime.hlsdk.client.events;

import com.renvevex.lime.hlsdk.events.SuccessOrErrorEvent;

/**
 * Posted after the user's phone was changed, or with the error when that failed.
 */
public class PhoneChangedEvent extends SuccessOrErrorEvent {
    public PhoneChangedEvent() {
    }

    public PhoneChangedEvent(final Throwable error) {
        super(error);
    }
}
