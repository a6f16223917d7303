/*
 * Wraps one removed contact request and its direction, both handed unchanged to the same
 * ContactRequestEvent base as the added-request event.
 */
package com.renvevex.lime.hlsdk.client.events;

import com.renvevex.libballyhooj.client.models.ContactRequest;
import com.renvevex.lime.hlsdk.models.Direction;

/**
 * Posted when a contact request was removed.
 */
public class ContactRequestRemovedEvent extends ContactRequestEvent {
    public ContactRequestRemovedEvent(ContactRequest contactRequest, Direction direction) {
        super(contactRequest, direction);
    }
}
