package com.renvevex.lime.hlsdk.client.events;

/**
 * Posted when the recent calls were refreshed.
 */
public class RecentCallsRefreshedEvent {
}
