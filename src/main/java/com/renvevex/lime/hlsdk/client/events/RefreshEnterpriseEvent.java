package com.renvevex.lime.hlsdk.client.events;

/**
 * Posted when the enterprise was refreshed.
 */
public class RefreshEnterpriseEvent {
}
