package com.renvevex.lime.hlsdk.client.events;

import com.renvevex.lime.hlsdk.events.SuccessOrErrorEvent;

/**
 * Posted after the user info was updated, or with the error when that failed.
 */
public class UpdateUserInfoEvent extends SuccessOrErrorEvent {
    public UpdateUserInfoEvent() {
    }

    public UpdateUserInfoEvent(final Throwable error) {
        super(error);
    }
}
