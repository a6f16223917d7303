package com.renvevex.librcl;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Base type for messages that receive data and can send back a response.
 */
public abstract class ResponseHandler extends AbstractMessage {
	/**
	 * Accepts a ByteBuffer, an InputStream for non-atomic requests only, or a Future yielding
	 * either. Anything else, including null, throws IllegalArgumentException.
	 */
	public void handleResponse(Object response) {
		// If the response is a Future, wait for its result
		if (response instanceof Future<?>) {
			@SuppressWarnings("unchecked")
			Future<Object> f = (Future<Object>) response;
			logger.finer("waiting " + timeout + "ms on future response to " + this);
			try {
				// Waits on the calling thread until the future completes or the message timeout passes.
				response = timeout > 0 ? f.get(timeout, TimeUnit.MILLISECONDS) : f.get();
			} catch (final TimeoutException e) {// No response within the message timeout; give up
				logger.finer("timed out waiting for response to " + this + ", bailing out");
				f.cancel(true);
				return;
			} catch (final InterruptedException e) {// Restore the interrupt flag and bail out
				logger.finer("interrupted while waiting for response to " + this + ", bailing out");
				Thread.currentThread().interrupt();
				return;
			} catch (final ExecutionException e) {// Computing the response failed; rethrow its cause
				// Unwraps the failure so the handler's own exception propagates. Causes that are
				// checked exceptions get wrapped in a RuntimeException.
				Throwable cause = e;
				if (e.getCause() != null) {
					cause = cause.getCause();
				}
				if (cause instanceof RuntimeException) {
					throw (RuntimeException) cause;
				} else if (cause instanceof Error) {
					throw (Error) cause;
				} else {
					throw new RuntimeException(cause);
				}
			}
		}

		if (response instanceof ByteBuffer) {// Non-null answer to send back (possibly empty array)
			client.sendResponse(new OutgoingResponse(client, (ByteBuffer) response, uid, priority, timeout, atomic));
		} else if (response instanceof InputStream && !atomic) {
			client.sendResponse(new OutgoingResponse(client, (InputStream) response, uid, priority, timeout));
		} else {
			throw new IllegalArgumentException(
					"got back bogus " + (response != null ? response.getClass().getName() : null) + " from "
							+ client.getCallback() + " handleRequest() method in response to " + this);
		}
	}

	/**
	 * Called for each chunk of incoming data; eof is true on the last one.
	 */
	public abstract void receive(ByteBuffer data, boolean eof);

	/**
	 * Called when the message is abandoned before it completes.
	 */
	public abstract void cancel();

	public ResponseHandler(final ReliableConnection client, final long uid, final int priority, final int timeout,
			final boolean atomic) {
		super(client, uid, priority, timeout, atomic);
	}
}
