/*
 * Outgoing request that gets a random uid, a positive timeout and a ResponseCallback, which
 * getCallback returns. For a streamed request, progress is read from the ProgressInputStream that
 * wraps the data: the count of payload bytes read from the source, and whether that stream was
 * closed. For a buffered request, both progress queries throw IllegalStateException.
 */
package com.renvevex.librcl;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Outgoing RCL request that reports its result to a callback.
 */
public class ProgressRequest extends OutgoingMessage implements ReconnectManager, RequestProgress {
	public final ResponseCallback callback;
	/**
	 * Taken from System.nanoTime at construction, so it is only meaningful for measuring elapsed
	 * time.
	 */
	public final long createdNanos = System.nanoTime();

	public ProgressRequest(final ReliableConnection client, final InputStream data, final int priority, final int timeout,
			final ResponseCallback callback) {
		super(client, data, newUid(), priority, timeout);
		// A timeout of zero or less is rejected, so isExpired can become true for every request of
		// this type.
		if (timeout <= 0) {
			throw new IllegalArgumentException("timeout <= 0");
		} else if (callback == null) {
			throw new IllegalArgumentException("null callback");
		}
		this.callback = callback;
	}

	/**
	 * The remaining bytes of the buffer are copied into the request.
	 */
	public ProgressRequest(final ReliableConnection client, final ByteBuffer data, final int priority, final int timeout,
			final boolean atomic, final ResponseCallback callback) {
		super(client, data, newUid(), priority, timeout, atomic);
		if (timeout <= 0) {
			throw new IllegalArgumentException("timeout <= 0");
		} else if (callback == null) {
			throw new IllegalArgumentException("null callback");
		}
		this.callback = callback;
	}

	/** Creates a random uid from a UUID */
	public static long newUid() {
		final UUID u = UUID.randomUUID();
		// XORing the two halves folds the 128-bit UUID into the 64-bit uid that is written into
		// the header.
		return u.getLeastSignificantBits() ^ u.getMostSignificantBits();
	}

	/**
	 * RequestProgress getProcessedByteCount() implementation
	 */
	@Override
	public long getProcessedByteCount() {
		// Counts only payload bytes taken from the source, not the header bytes placed in front of
		// them.
		if (isStreamed() && stream instanceof ProgressInputStream) {
			return ((ProgressInputStream) stream).getBytesRead();
		} else {
			throw new IllegalStateException("Not supported");
		}
	}

	/**
	 * RequestProgress isRequestCompleted() implementation
	 */
	@Override
	public boolean isRequestCompleted() {
		if (isStreamed() && stream instanceof ProgressInputStream) {
			return ((ProgressInputStream) stream).isEof();
		} else {
			throw new IllegalStateException("Not supported");
		}
	}

	/** Returns the application callback */
	public ResponseCallback getCallback() {
		return callback;
	}

}
