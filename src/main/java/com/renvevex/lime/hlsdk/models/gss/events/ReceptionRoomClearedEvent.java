package com.renvevex.lime.hlsdk.models.gss.events;

/**
 * Posted when no one waits in the reception room any more.
 */
public class ReceptionRoomClearedEvent {
}
