package com.renvevex.lime.hlsdk.models.galdr.state;

/**
 * State while the call session's auth is fetched.
 */
public class WaitingForSessionAuth extends WaitingForResponse {
}
