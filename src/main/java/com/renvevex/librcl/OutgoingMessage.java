package com.renvevex.librcl;

import com.renvevex.libcmf.ChunkedConnection;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Outgoing RCL message. A message is either a response to an incoming request
 * or an outgoing request.
 */
public abstract class OutgoingMessage extends AbstractMessage {
	/** Copy constructor; only buffered messages can be copied */
	public OutgoingMessage(final OutgoingMessage msg) {
		// The copy shares the byte array with the original, header included, and starts unsent
		// with sentId null.
		super(msg.client, msg.getUid(), msg.getPriority(), msg.getTimeout(), msg.isAtomic());
		if (msg.data == null) {
			throw new IllegalArgumentException("can't copy streamed message");
		}
		data = msg.data;
		stream = null;
	}

	/** Constructor for streamed request from an input stream */
	public OutgoingMessage(final ReliableConnection client, final InputStream data, final long uid, final int priority,
			final int timeout) {
		super(client, uid, priority, timeout, false);
		if (data == null) {
			throw new IllegalArgumentException("null stream");
		}
		// The stream must be assigned before writeHeader runs, because isStreamed() reads it to
		// set FLAG_STREAMED. The stream holds this same array, so the header written afterwards is
		// still what it reads first.
		byte[] header = new byte[HEADER_BYTES];
		stream = new ProgressInputStream(header, data);
		writeHeader(header);
		this.data = null;
	}

	/**
	 * Constructor for buffered requests. The remaining bytes of the ByteBuffer
	 * are consumed.
	 */
	public OutgoingMessage(final ReliableConnection client, final ByteBuffer data, final long uid, final int priority,
			final int timeout, final boolean atomic) {
		super(client, uid, priority, timeout, atomic);
		if (data == null) {
			throw new IllegalArgumentException("null data");
		}
		// For example, 100 remaining bytes give a 116-byte array: the header in bytes 0..15, the
		// payload from 16. The source buffer's position ends at its limit.
		this.data = new byte[data.remaining() + OutgoingMessage.HEADER_BYTES];
		writeHeader(this.data);
		data.get(this.data, HEADER_BYTES, data.remaining());
		this.stream = null;
	}

	/** Returns the ID of the message on the connection it was assigned to. */
	public int getSentId() {
		// Reading into a local ensures the null check and the return see the same value.
		Integer s = sentId;
		if (s == null) {
			throw new IllegalStateException("not sent");
		}
		return s;
	}

	/** Number of bytes in the message header */
	private static final int HEADER_BYTES = 16;

	/** Data to send to the other side, including the header. */
	public final byte[] data;
	/** Streamed input */
	public final InputStream stream;
	/** The ID the sender assigned to the message, null before sending it */
	public Integer sentId;
	/** When we sent the data on the chunked connection */
	public long sentTimeNanos;

	/** Returns the time we sent the message so we can measure timeouts */
	public long getSentTimeNanos() {
		if (sentId == null) {
			throw new IllegalStateException("not sent");
		}
		// sentTimeNanos only has meaning once send() has succeeded.
		return sentTimeNanos;
	}

	/** Returns true after a successful send() has happened */
	public boolean isSent() {
		return sentId != null;
	}

	/** Restore this object to the state where it can be sent to the other side */
	public void reset() {
		// Only buffered messages can be resent, since a stream is consumed by its first send.
		if (sentId == null) {
			throw new IllegalStateException("not sent");
		} else if (isStreamed()) {
			throw new IllegalStateException("request is streamed");
		} else {
			sentId = null;
		}
	}

	/**
	 * Attempts to send the request on the specified connection. Returns true if the
	 * send was successful. Note that "success" in this case only means that we
	 * sent it on a live connection; this does not indicate that the other side has
	 * received our request.
	 */
	public boolean send(final ChunkedConnection conn) {
		// A null connection means nothing live to send on: returns false without throwing.
		if (sentId != null) {
			throw new IllegalStateException("already sent");
		} else if (conn == null) {
			return false;
		}

		logger.finer("sending " + this + " on " + conn);
		try {
			// An IllegalStateException from enqueueing is reported as false. sentId then stays
			// null, so send() can be tried again.
			sentId = isStreamed() ? conn.enqueue(priority, stream) : conn.enqueueBytes(priority, data);
			sentTimeNanos = System.nanoTime();
			return true;
		} catch (final IllegalStateException e) {
			logger.finer("failed to send " + this + " on " + conn + ": " + e);
			return false;
		}
	}

	/**
	 * The header needs at least 16 bytes: byte 0 holds the flags, bytes 1..3 are zero, bytes 4..7
	 * the timeout, bytes 8..15 the uid. Both are big-endian, ByteBuffer's default.
	 */
	public final void writeHeader(final byte[] header) {
		int extraFlags = 0;
		// The marker interface, not a field, decides this type flag.
		if (this instanceof ResponseMarker) {
			extraFlags |= Message.FLAG_TYPE_REQUEST;
		}
		if (atomic) {
			extraFlags |= FLAG_ATOMIC;
		}
		if (isStreamed()) {
			extraFlags |= FLAG_STREAMED;
		}

		final ByteBuffer buffer = ByteBuffer.wrap(header);
		buffer.put((byte) extraFlags);
		buffer.put((byte) 0);
		buffer.put((byte) 0);
		buffer.put((byte) 0);
		buffer.putInt(timeout);
		buffer.putLong(uid);
	}

	@Override
	public void close() {
		ReliableConnection.closeQuietly(new Object[] { stream });
	}

	@Override
	public boolean isStreamed() {
		return stream != null;
	}

	@Override
	public String describeExtra() {
		return ",id=" + sentId;
	}
}
