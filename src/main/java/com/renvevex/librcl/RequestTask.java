/*
 * Runs an incoming streamed request on the connection's async callback thread. It skips duplicates
 * via client.markHandling, gives the buffered body, priority and timeout to the client's
 * registered handler, and hands the result to handleResponse.
 */
package com.renvevex.librcl;

import java.io.IOException;

public class RequestTask extends StreamedIncomingMessage implements ReconnectManager {

	@Override
	public void processStream() {
		assert ReliableConnection.isInAsyncCallback();
		if (!client.markHandling(this, true)) {
			logger.finer("already handling " + this + "; ignoring duplicate request");
			return;
		}
		try {
			RequestLogger rq = client.getCallback();
			if (rq != null) {
				Object result;
				try {
					result = rq.handleRequest(streamBuffer, priority, timeout);
				} catch (IOException e) {
					// No response is sent when handling the request fails with an I/O error.
					return;
				}
				handleResponse(result);
			}
		} finally {
			client.markHandling(this, false);
		}
	}

	public RequestTask(ReliableConnection rc, long id, int priority, int timeout) {
		super(rc, id, priority, timeout);
	}
}
