package com.renvevex.librcl;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Receives the outcome of a request sent through a ReliableConnection.
 */
public interface ResponseCallback {
    void handleResponse(long uid, ByteBuffer response);

    void handleResponse(long uid, InputStream response);

    void handleFailure(long uid, CompletionReason reason);
}
