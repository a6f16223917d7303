package com.renvevex.lime.hlsdk.client.model;

/**
 * An enumeration encompassing the different potential states of
 * a connection in the LIME SDK.
 */
public enum HLConnectionStatus {
    /**
     * Carried by HLFullClientConnection to report the client connection state.
     */
    CONNECTING,
    CONNECTED,
    ERROR
}
