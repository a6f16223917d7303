package com.renvevex.lime.hlsdk.models.gss.events;

/**
 * Posted when the first video frame of the call has arrived.
 */
public class FirstFrameReadyEvent {
}
