/*
 * Carries one contact request together with whether it was received or sent, both fixed at
 * construction; subscribers read them through the getters or the public final fields.
 */
package com.renvevex.lime.hlsdk.client.events;

import com.renvevex.libballyhooj.client.models.ContactRequest;
import com.renvevex.lime.hlsdk.models.Direction;

/**
 * An event generated when a contact request has been received or sent.
 */
public class ContactRequestEvent {
    public final ContactRequest contactRequest;
    public final Direction      direction;

    /**
     * Neither argument is checked, so a null request or direction reaches subscribers unchanged.
     */
    public ContactRequestEvent(ContactRequest contactRequest, Direction direction) {
        this.contactRequest = contactRequest;
        this.direction      = direction;
    }

    public ContactRequest getContactRequest() {
        return this.contactRequest;
    }

    public Direction getDirection() {
        return this.direction;
    }
}
