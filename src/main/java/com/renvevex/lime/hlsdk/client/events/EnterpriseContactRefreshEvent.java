package com.renvevex.lime.hlsdk.client.events;

/**
 * Posted when the enterprise contacts were refreshed.
 */
public class EnterpriseContactRefreshEvent {
}
