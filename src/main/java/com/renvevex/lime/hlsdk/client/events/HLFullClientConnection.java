package com.renvevex.lime.hlsdk.client.events;

import com.renvevex.lime.hlsdk.client.model.HLConnectionStatus;

/**
 * An event carrying the status of
 * the client connection.
 */
public class HLFullClientConnection {
    /**
     * Unlike most events here, status is not final, so a listener can reassign it.
     */
    public HLConnectionStatus status;

    public HLFullClientConnection(final HLConnectionStatus status) {
        this.status = status;
    }

    public HLConnectionStatus getStatus() {
        return this.status;
    }
}
