/*
 * When the whole stream has arrived, it looks up the pending request through the connection's
 * matchResponse and hands that request the stream buffer. On cancel, it cancels the base stream
 * first and then reports RESPONSE_CANCELED for the matched request. A null match reports nothing.
 */
package com.renvevex.librcl;

/** Streamed response to an earlier RCL request. */
public class StreamedResponseMessage extends StreamedIncomingMessage implements ResponseMarker {
    @Override
    public void processStream() {
        final ProgressRequest request = client.matchResponse(this);
        if (request != null) {
            client.notifyStreamedResponse(request, streamBuffer);
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        final ProgressRequest request = client.matchResponse(this);
        if (request != null) {
            client.notifyFailure(request, CompletionReason.RESPONSE_CANCELED);
        }
    }

    public StreamedResponseMessage(ReliableConnection client, long uid, int priority, int timeout) {
        super(client, uid, priority, timeout);
    }
}
