package com.renvevex.lime.hlsdk.client.events;

/**
 * Posted when the enterprise info was updated.
 */
public class OnEnterpriseUpdatedEvent {
}
