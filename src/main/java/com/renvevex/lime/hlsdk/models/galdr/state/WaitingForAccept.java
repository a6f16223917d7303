package com.renvevex.lime.hlsdk.models.galdr.state;

/**
 * State while the server takes our accept of a video request.
 */
public class WaitingForAccept extends WaitingForResponse {
}
