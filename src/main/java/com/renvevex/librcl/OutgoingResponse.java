/*
 * Builds the reply sent back for an incoming request, either buffered from a ByteBuffer or
 * streamed from an InputStream. Because it is a ResponseMarker, writeHeader sets FLAG_TYPE_REQUEST
 * in its header.
 */
package com.renvevex.librcl;

import java.io.InputStream;
import java.nio.ByteBuffer;

public class OutgoingResponse extends OutgoingMessage implements ResponseMarker {
	public static final int MIN_BUFFER_SIZE = 90 * 1000;

	public static int adjustedSize(final int timeout, final boolean atomic) {
		if (atomic) {
			// Example: an atomic timeout of 60000 gives max(120000, 90000) = 120000, while 10000
			// gives 90000.
			return Math.max(timeout * 2, MIN_BUFFER_SIZE);
		} else {
			return timeout;
		}
	}

	/** Copy constructor */
	public OutgoingResponse(final OutgoingResponse msg) {
		super(msg);
	}

	public OutgoingResponse(final ReliableConnection client, final InputStream data, final long uid, final int priority,
			final int timeout) {
		super(client, data, uid, priority, timeout);
	}

	public OutgoingResponse(final ReliableConnection client, final ByteBuffer data, final long uid, final int priority,
			final int timeout, final boolean atomic) {
		// Atomic responses get twice the timeout, at least MIN_BUFFER_SIZE ms
		super(client, data, uid, priority, adjustedSize(timeout, atomic), atomic);
	}
}
