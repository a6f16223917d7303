package com.renvevex.lime.hlsdk.models.gss.events;

/**
 * Posted when the shown document page has been stored and can be drawn.
 */
public class DocSharingResourceReadyEvent {
}
