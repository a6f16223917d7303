package com.renvevex.lime.hlsdk.events;

/**
 * Posted when a single telestration has been removed from a model.
 */
public class TelestrationDeletedEvent {
}
