/*
 * Reports the outcome of a contact request update for one direction, reusing SuccessOrErrorEvent
 * for success or failure and adding the direction, which both constructors set.
 */
package com.renvevex.lime.hlsdk.client.events;

import com.renvevex.lime.hlsdk.events.SuccessOrErrorEvent;
import com.renvevex.lime.hlsdk.models.Direction;

/**
 * An event posted after a contact request
 * update succeeds or fails.
 */
public class ContactRequestsUpdatedEvent extends SuccessOrErrorEvent {
    public final Direction direction;
    /**
     * Uses the superclass's no-argument constructor, whereas the two-argument form passes the
     * error up.
     */
    public ContactRequestsUpdatedEvent(final Direction direction) {
        this.direction = direction;
    }

    public ContactRequestsUpdatedEvent(final Throwable error, final Direction direction) {
        super(error);
        this.direction = direction;
    }

    public Direction getDirection() {
        return this.direction;
    }
}
