package com.renvevex.lime.hlsdk.models.galdr.state;

/**
 * State while the server takes our decline of a video request.
 */
public class WaitingForDecline extends WaitingForResponse {
}
