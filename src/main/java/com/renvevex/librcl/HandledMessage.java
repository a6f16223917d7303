package com.renvevex.librcl;

import java.nio.ByteBuffer;

/**
 * Incoming RCL message that should be handled by the registered application
 * callback
 */
public class HandledMessage extends IncomingMessage implements ReconnectManager {
	/**
	 * Atomic requests go through acceptAtomicRequest so they run at most once. Non-atomic ones are
	 * rejected only while the same request is still marked as being handled.
	 */
	@Override
	public void process(final ByteBuffer buffer) {
		assert ReliableConnection.isInAsyncCallback();
		if (atomic) {
			// Only execute atomic requests at most once
			if (!client.acceptAtomicRequest(this)) {
				logger.finer("not handling " + this + ", was a duplicate");
				return;
			}
			assert !client.markAtomic(this, true); // Make sure we didn't miss a duplicate atomic request
		} else if (!client.markAtomic(this, true)) {
			logger.finer("already handling " + this + "; ignoring duplicate request");
			return;
		}

		try {
			final RequestLogger rl = client.getCallback();
			// With no callback registered, no response is sent.
			if (rl != null) {
				logger.finer("invoking handler for " + this);
				final Object response = rl.handleRequest(buffer, priority, timeout, atomic);
				logger.finer("handler for " + this + " returned " + response);

				// Send it back!
				handleResponse(response);
			}
		} finally {
			// The mark is always cleared, even if the handler throws, so a later request with this
			// uid is not dropped as a duplicate.
			client.markAtomic(this, false);
		}
	}

	@Override
	public void cancel() {
	}

	public HandledMessage(final ReliableConnection client, final long uid, final int priority, final int timeout,
			final boolean atomic) {
		super(client, uid, priority, timeout, atomic);
	}
}
