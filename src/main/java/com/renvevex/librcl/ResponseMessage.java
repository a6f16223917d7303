/*
 * Incoming reply whose complete payload is handed through the connection to the matching
 * ProgressRequest, or reported there as a RESPONSE_CANCELED failure when the reply is canceled.
 */
package com.renvevex.librcl;

import java.nio.ByteBuffer;

/** Response to an earlier RCL request. */
public class ResponseMessage extends IncomingMessage implements ResponseMarker {
	@Override
	public void process(final ByteBuffer data) {
		// Runs inside the callback that IncomingMessage.dispatch submits to the connection.
		assert ReliableConnection.isInAsyncCallback();
		// Pass the data to the matching request.
		final ProgressRequest request = client.matchResponse(this);
		if (request != null) {
			client.notifyBufferedResponse(request, data);
		}
	}

	@Override
	public void cancel() {
		final ProgressRequest r = client.matchResponse(this);
		if (r != null) {
			client.notifyFailure(r, CompletionReason.RESPONSE_CANCELED);
		}
	}

	public ResponseMessage(final ReliableConnection client, final long uid, final int priority, final int timeout,
			final boolean atomic) {
		super(client, uid, priority, timeout, atomic);
	}
}
