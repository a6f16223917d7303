package com.renvevex.librcl;

import java.nio.ByteBuffer;

/**
 * Incoming RCL message. As soon as the message has been received completely,
 * it is processed on a callback scheduled through the connection.
 */
public abstract class IncomingMessage extends ResponseHandler {

	/** Only acts once all data has been received */
	@Override
	public void receive(final ByteBuffer data, final boolean eof) {
		// Data passed with eof=false is dropped rather than accumulated, so the buffer given on
		// the eof call must hold the whole message.
		if (!eof) {
			// Message not fully read yet
			return;
		}

		dispatch(data);
	}

	/**
	 * Schedules processing of the completed message through the connection.
	 */
	public void dispatch(final ByteBuffer buffer) {
		// Processing happens later on the connection's callback path, not on the receiving thread.
		// The same buffer reference is handed over, so the caller must not reuse it.
		client.submitCallback(new Runnable() {
			@Override
			public void run() {
				logger.finer("processing completed incoming message " + IncomingMessage.this);
				process(buffer);
			}
		});
	}

	@Override
	public final boolean isStreamed() {
		return false;
	}

	@Override
	public final void close() {
		// Nothing to do, this message is an input buffer
	}

	/** Override this to process the message in an application callback */
	public abstract void process(ByteBuffer data);

	public IncomingMessage(final ReliableConnection client, final long uid, final int priority, final int timeout,
			final boolean atomic) {
		super(client, uid, priority, timeout, atomic);
	}
}
