package com.renvevex.lime.hlsdk.client.events;

import com.renvevex.lime.hlsdk.events.SuccessOrErrorEvent;

/**
 * Posted after the user was refreshed, or with the error when that failed.
 */
public class RefreshUserEvent extends SuccessOrErrorEvent {
    public RefreshUserEvent() {
    }

    public RefreshUserEvent(final Throwable error) {
        super(error);
    }
}
