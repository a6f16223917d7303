package com.renvevex.lime.hlsdk.client.events;

/**
 * Posted when the server asked for the user info to be refreshed.
 */
public class RefreshUserInfoEvent {
}
