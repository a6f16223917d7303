package com.renvevex.lime.hlsdk.models.galdr.state;

/**
 * State while the server creates a session for a call we start.
 */
public class WaitingForSessionCreated extends WaitingForResponse {
}
