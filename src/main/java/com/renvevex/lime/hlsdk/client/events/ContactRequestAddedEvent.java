/*
 * Wraps one added contact request and its direction, both handed unchanged to the
 * ContactRequestEvent base it shares with the removed-request event.
 */
package com.renvevex.lime.hlsdk.client.events;

import com.renvevex.libballyhooj.client.models.ContactRequest;
import com.renvevex.lime.hlsdk.models.Direction;

/**
 * Posted when a contact request was added.
 */
public class ContactRequestAddedEvent extends ContactRequestEvent {
    public ContactRequestAddedEvent(ContactRequest contactRequest, Direction direction) {
        super(contactRequest, direction);
    }
}
