package com.renvevex.lime.hlsdk.client.events;

import com.renvevex.lime.hlsdk.events.SuccessOrErrorEvent;

/**
 * Posted after the user's help space URL was refreshed, or with the error when that failed.
 */
public class RefreshUserHelpSpaceUrlEvent extends SuccessOrErrorEvent {
    public RefreshUserHelpSpaceUrlEvent() {
    }

    public RefreshUserHelpSpaceUrlEvent(final Throwable error) {
        super(error);
    }
}
