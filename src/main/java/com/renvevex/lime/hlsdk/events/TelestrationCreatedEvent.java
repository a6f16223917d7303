package com.renvevex.lime.hlsdk.events;

/**
 * Posted when a telestration has been added to a model.
 */
public class TelestrationCreatedEvent {
}
