package com.renvevex.lime.hlsdk.client.events;

/**
 * Posted when a global refresh finished.
 */
public class OnGlobalRefreshFinishedEvent {
}
