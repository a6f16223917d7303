package com.renvevex.lime.hlsdk.models.galdr.events;

/**
 * Posted when the user must accept a disclaimer before going on.
 */
public class DisclaimerRequiredEvent {
}
