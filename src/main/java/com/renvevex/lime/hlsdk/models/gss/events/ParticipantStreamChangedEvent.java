package com.renvevex.lime.hlsdk.models.gss.events;

/**
 * Posted when a participant's stream or its video changed.
 */
public class ParticipantStreamChangedEvent {
}
