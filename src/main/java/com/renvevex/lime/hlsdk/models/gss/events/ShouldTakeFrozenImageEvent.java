package com.renvevex.lime.hlsdk.models.gss.events;

/**
 * Asks the receiver to capture the frame the call freezes on.
 */
public class ShouldTakeFrozenImageEvent {
}
