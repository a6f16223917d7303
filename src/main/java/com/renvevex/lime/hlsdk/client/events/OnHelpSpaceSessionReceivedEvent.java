package com.renvevex.lime.hlsdk.client.events;

import com.renvevex.lime.hlsdk.events.SuccessOrErrorEvent;

/**
 * Posted with the error when looking up a help space session failed.
 */
public class OnHelpSpaceSessionReceivedEvent extends SuccessOrErrorEvent {
    public OnHelpSpaceSessionReceivedEvent(final Throwable error) {
        super(error);
    }
}
