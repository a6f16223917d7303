package com.renvevex.lime.hlsdk.client.events;

/**
 * Posted when the personal contacts were updated.
 */
public class PersonalContactsUpdatedEvent {
}
