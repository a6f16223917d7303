package com.renvevex.librcl;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * The application side of a ReliableConnection: opens the connection to the peer and answers the
 * peer's requests.
 */
public interface RequestLogger {
    /**
     * Returns [Socket] or [InputStream, OutputStream] for a new connection to the peer.
     */
    Object[] createPeerConnection() throws IOException;

    /**
     * Returns the answer as a ByteBuffer, an InputStream (non-atomic requests only) or a Future
     * of either.
     */
    Object handleRequest(ByteBuffer request, int priority, int timeout, boolean atomic);

    Object handleRequest(InputStream request, int priority, int timeout) throws IOException;
}
