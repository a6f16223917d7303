package com.renvevex.lime.hlsdk.client.events;

import com.renvevex.libballyhooj.model.Callable;

/**
 * An event posted after info pertaining
 * to a callable has been modified.
 */
public class CallableInfoChangedEvent {
    /**
     * The callable reference is kept as given, and null is not rejected.
     */
    public final Callable callable;
    public CallableInfoChangedEvent(final Callable callable) {
        this.callable = callable;
    }

    public Callable getCallable() {
        return this.callable;
    }
}
