package com.renvevex.lime.hlsdk.client.events;

import com.renvevex.lime.hlsdk.events.SuccessOrErrorEvent;

/**
 * Posted after the user's password was changed, or with the error when that failed.
 */
public class PasswordChangedEvent extends SuccessOrErrorEvent {
    public PasswordChangedEvent() {
    }

    public PasswordChangedEvent(final Throwable error) {
        super(error);
    }
}
