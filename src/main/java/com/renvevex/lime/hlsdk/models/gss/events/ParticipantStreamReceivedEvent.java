package com.renvevex.lime.hlsdk.models.gss.events;

/**
 * Posted when a remote stream arrived and can be shown.
 */
public class ParticipantStreamReceivedEvent {
}
