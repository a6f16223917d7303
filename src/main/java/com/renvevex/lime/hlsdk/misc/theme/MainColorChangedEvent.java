package com.renvevex.lime.hlsdk.misc.theme;

/**
 * Posted when the main theme color changed.
 */
public class MainColorChangedEvent {
}
