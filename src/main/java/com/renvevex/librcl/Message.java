package com.renvevex.librcl;

import java.io.Closeable;

/**
 * Interface for incoming and outgoing messages.
 */
public interface Message extends Closeable {
	// Flags for message headers
	/** Flag set in the header of response messages. */
	public static final int FLAG_TYPE_REQUEST = 0x40;
	/**
	 * Flag to set if a request should be processed "at most once".
	 */
	public static final int FLAG_ATOMIC = 0x20;
	/**
	 * Set on message headers to indicate that data should be streamed into the
	 * destination.
	 */
	public static final int FLAG_STREAMED = 0x10;
	/**
	 * All flags share the first header byte written by OutgoingMessage.writeHeader, so each must
	 * stay a distinct single bit.
	 */
	public static final int FLAG_CONTROL = 0x80;
	/** How many priority levels we support. */
	public static final int PRIORITY_COUNT = 16;

	/** The timeout value for this message (in MILLISECONDS) */
	public int getTimeout();

	/**
	 * Returns true if this message has a timeout and it has expired.
	 */
	public boolean isExpired();

	/** @return The priority of this message, from 0 to 15 */
	public int getPriority();

	/**
	 * Narrowed from Closeable to throw no IOException, so callers need no try/catch.
	 */
	@Override
	void close();

	/**
	 * @return Returns true if the message data is read from a stream instead of
	 *         being buffered in memory.
	 */
	boolean isStreamed();

	/**
	 * @return Returns true when the request was marked atomic. Atomic requests
	 *         are handled at most once.
	 */
	boolean isAtomic();

	/** Match up responses to requests. */
	public long getUid();
}
