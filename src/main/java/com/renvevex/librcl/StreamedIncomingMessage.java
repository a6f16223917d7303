/*
 * Incoming message whose body is read as a stream: the constructor queues processStream() on the
 * connection's callback executor, and each received chunk is written into a BlockingInputStream
 * for the subclass to consume. The final chunk ends the stream, while a local close or a remote
 * cancel fails it with a reason.
 */
package com.renvevex.librcl;

import java.nio.ByteBuffer;

public abstract class StreamedIncomingMessage extends ResponseHandler  {
    public final BlockingInputStream streamBuffer = new BlockingInputStream();

    public StreamedIncomingMessage(ReliableConnection client, long uid, int streamId, int lifetime) {
        super(client, uid, streamId, lifetime, false);
        // If the connection is neither running nor stopping, submitCallback logs and returns null,
        // so nothing consumes the stream.
        client.submitCallback(new Runnable() {
            @Override public void run() {
                logger.finer("processing incoming streamed message " + StreamedIncomingMessage.this);
                processStream();
            }
        });
    }

    /**
     * Consumes the incoming stream; run on a callback thread once the message is created.
     */
    public abstract void processStream();

    @Override
    public void receive(ByteBuffer buf, boolean finished) {
        streamBuffer.write(buf);
        if(finished) {
            logger.finer("EOF reached for incoming streamed message " + this);
            streamBuffer.finishWriting();
        }
    }

    @Override
    public void close() {
        streamBuffer.fail("RCL layer closed");
    }

    @Override
    public final boolean isStreamed() {
        return true;
    }

    @Override
    public void cancel() {
        streamBuffer.fail("message canceled by remote side");
    }
}
