package com.renvevex.lime.hlsdk.client.events;

/**
 * Posted when a global refresh started.
 */
public class OnGlobalRefreshStartedEvent {
}
