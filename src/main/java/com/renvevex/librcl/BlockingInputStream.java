package com.renvevex.librcl;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Stream that blocks when there's no data available for reading. Incoming data
 * is buffered in a byte array that is expanded on demand. Data can only be
 * added to the stream by calling write(), and this function returns immediately
 * instead of blocking.
 */
public class BlockingInputStream extends InputStream {
	/** Default initial capacity of the buffer */
	public static final int DEFAULT_CAPACITY = 4080;

	/** Factor the buffer length is multiplied with when it grows */
	public static final float GROWTH_FACTOR = 1.33f;

	/** Our byte array buffer */
	public byte[] buffer;

	/**
	 * Flag set after the writer has finished. Set to true by finishWriting().
	 */
	public boolean closedForWrite;

	/**
	 * Index into buffer that we're reading from.
	 */
	public int readIndex;

	/**
	 * Number of unread bytes in the array, starting at readIndex.
	 */
	public int size;

	/** Error message set by fail(); reads throw an IOException with it */
	public String error;

	/** Create an empty stream with a reasonably-sized buffer */
	public BlockingInputStream() {
		this(DEFAULT_CAPACITY);
	}

	/** Create an empty stream with the given buffer size */
	public BlockingInputStream(final int initialCapacity) {
		if (initialCapacity <= 0) {
			throw new IllegalArgumentException("initialCapacity <= 0");
		}
		buffer = new byte[initialCapacity];
	}

	/**
	 * Appends all remaining bytes of the given data to the end of the stream,
	 * growing the buffer if necessary, and wakes up waiting readers. Does nothing
	 * if the stream failed or was closed.
	 */
	public synchronized void write(final ByteBuffer data) {
		// Writing after finishWriting() is a caller error. Writing after close() or fail()
		// silently drops the data.
		if (closedForWrite) {
			throw new IllegalStateException("already wrote EOF");
		}

		// Do nothing if the stream failed or was closed
		if (buffer == null) {
			return;
		}

		// If we don't have enough room for the new buffer, resize our array
		final int r = data.remaining();
		// Grows when the total free space is too small: the new length is max(needed, 1.33 × old).
		// For example, a 4080-byte buffer with 4000 unread and 500 new bytes grows to max(4500,
		// 5426) = 5426. Unread bytes move to index 0.
		if (r > buffer.length - size) {
			final byte[] newBuffer = new byte[Math.max(size + r, (int) (buffer.length * GROWTH_FACTOR))];
			System.arraycopy(buffer, readIndex, newBuffer, 0, size);
			buffer = newBuffer;
			readIndex = 0;
		} else if (r > buffer.length - (readIndex + size)) {
			System.arraycopy(buffer, readIndex, buffer, 0, size); // make room for new data
			readIndex = 0;
		}

		data.get(buffer, readIndex + size, r);
		size += r;
		// Wakes every reader blocked in awaitData, since several may wait on this monitor.
		notifyAll();
	}

	@Override
	public synchronized int read() throws IOException {
		// Called with the monitor held, so wait() inside awaitData releases it for writers.
		if (!awaitData()) {
			return -1;
		}
		assert size > 0;
		final int b = buffer[readIndex] & 0xFF;
		readIndex += 1;
		size -= 1;
		return b;
	}

	@Override
	public int read(final byte[] dest) throws IOException {
		return read(dest, 0, dest.length);
	}

	@Override
	public synchronized int read(final byte[] dest, int offset, int length) throws IOException {
		if (offset < 0 || length < 0 || offset + length < 0 || offset + length > dest.length) {
			throw new IndexOutOfBoundsException();
		}

		if (!awaitData()) {
			return -1;
		}
		assert size > 0;

		// Returns whatever is buffered, possibly fewer than length bytes, without waiting to fill
		// dest. A length of 0 still blocks until data or EOF arrives.
		final int r = Math.min(length, size);
		System.arraycopy(buffer, readIndex, dest, offset, r);
		readIndex += r;
		size -= r;
		return r;
	}

	/** Puts the stream into an error state; further reads throw an IOException */
	public synchronized void fail(final String error) {
		// Nulling the buffer discards unread data and makes later write() calls no-ops. Readers
		// then see this message rather than "stream is closed".
		this.error = error != null ? error : "writeException() invoked by writing side";
		buffer = null;
		notifyAll(); // Wake up any blocked readers to notify them of the failure
	}

	@Override
	public synchronized int available() throws IOException {
		if (buffer == null) {
			throw new IOException("stream is closed");
		}
		return size;
	}

	@Override
	public synchronized void close() {
		// Unlike fail(), error stays null, so readers get "stream is closed". Unread data is
		// discarded.
		buffer = null;
		notifyAll();
	}

	/**
	 * Invoked before a reader waits for data; subclasses may override it.
	 */
	public void onWait() throws IOException {
	}

	/**
	 * Blocks until data is available, EOF is reached, or the stream failed or was
	 * closed.
	 */
	public final boolean awaitData() throws IOException {
		// Callers must hold the monitor for wait(). The loop rechecks after every wakeup. Checking
		// error first lets fail's message win over "closed". Checking size before closedForWrite
		// drains buffered data before reporting EOF.
		while (true) {
			// Handle stream errors
			if (error != null) {
				throw new IOException(error);
			} else if (buffer == null) {
				throw new IOException("stream is closed");
			} else if (size > 0) {
				// Read what's available
				return true;
			} else if (closedForWrite) {
				// Writer finished and all data was consumed: EOF
				return false;
			}

			// Wait for data.
			onWait();
			try {
				wait();
			} catch (final InterruptedException e) {
				// The interrupt becomes an IOException; wait() has already cleared the thread's
				// interrupt flag.
				throw new IOException("interrupted", e);
			}
		}
	}

	/**
	 * Marks the end of the written data; readers get EOF once the buffered bytes
	 * are consumed. Calling write() afterwards is an error.
	 */
	public synchronized void finishWriting() {
		closedForWrite = true;
		notifyAll();
	}

	@Override
	public void mark(final int readlimit) {
	}

	@Override
	public boolean markSupported() {
		return false;
	}

	@Override
	public void reset() throws IOException {
		throw new IOException();
	}

	@Override
	public synchronized long skip(final long n) throws IOException {
		if (buffer == null) {
			throw new IOException("stream is closed");
		}
		// Skips only bytes already buffered and never waits for more.
		final int skipped = (int) Math.min(n, size);
		readIndex += skipped;
		size -= skipped;
		return skipped;
	}
}
