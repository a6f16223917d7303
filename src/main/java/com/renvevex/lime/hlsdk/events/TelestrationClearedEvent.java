package com.renvevex.lime.hlsdk.events;

/**
 * Posted when a model's telestrations have all been removed.
 */
public class TelestrationClearedEvent {
}
