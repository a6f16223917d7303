package com.renvevex.lime.hlsdk.client.events;

import com.renvevex.lime.hlsdk.events.SuccessOrErrorEvent;

/**
 * Posted after the user's title was changed, or with the error when that failed.
 */
public class TitleChangedEvent extends SuccessOrErrorEvent {
    public TitleChangedEvent() {
    }

    public TitleChangedEvent(final Throwable error) {
        super(error);
    }
}
