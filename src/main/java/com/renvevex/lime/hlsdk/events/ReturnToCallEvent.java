package com.renvevex.lime.hlsdk.events;

/**
 * Posted to bring the running call screen back to the front.
 */
public class ReturnToCallEvent {
}
