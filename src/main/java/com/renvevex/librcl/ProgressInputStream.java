package com.renvevex.librcl;

import java.io.IOException;
import java.io.InputStream;

/**
 * Prepends the given header bytes to the stream that we're reading and counts
 * the bytes read from that stream to report progress.
 */
public class ProgressInputStream extends InputStream {
	/** The underlying stream we're reading */
	public final InputStream source;
	/** Our header buffer */
	public final byte[] buffer;
	/** How much we've read from the header. */
	public int position;
	/** Progress reporting */
	public long bytesRead;
	/** True once the stream has been closed */
	public boolean eof;

	/**
	 * The header array is shared, not copied, so bytes written into it after construction are
	 * still read first.
	 */
	public ProgressInputStream(final byte[] header, final InputStream source) {
		this.buffer = header;
		this.source = source;
		bytesRead = 0;
		eof = false;
	}

	/** Returns the number of bytes that can be read without blocking. */
	@Override
	public int available() throws IOException {
		return remaining() + source.available();
	}

	/**
	 * Setting eof here is what ProgressRequest reports as request completion.
	 */
	@Override
	public void close() throws IOException {
		source.close();
		eof = true;
	}

	/** Returns the number of bytes that were read from the underlying stream */
	public long getBytesRead() {
		return bytesRead;
	}

	/** Returns true once the stream has been closed */
	public boolean isEof() {
		return eof;
	}

	public final int remaining() {
		assert position <= buffer.length;
		return buffer.length - position;
	}

	@Override
	public void mark(final int readlimit) {
	}

	@Override
	public boolean markSupported() {
		return false;
	}

	@Override
	public int read() throws IOException {
		if (position < buffer.length) {
			// Header bytes are served first and are never counted in bytesRead.
			return buffer[position++] & 0xFF;
		} else {
			final int b = source.read();
			if (b != -1) {
				bytesRead += 1;
			}
			return b;
		}
	}

	@Override
	public int read(final byte[] dest) throws IOException {
		return read(dest, 0, dest.length);
	}

	@Override
	public int read(final byte[] dest, int offset, int length) throws IOException {
		// The offset + length < 0 test catches int overflow.
		if (offset < 0 || length < 0 || offset + length < 0 || offset + length > dest.length) {
			throw new IndexOutOfBoundsException();
		}

		// Copy over buffered bytes if any, then read directly from the source the rest
		int totalRead = 0;
		// Example: with a 16-byte header, position 10 and length 100, 6 header bytes are copied
		// and up to 94 bytes come from the source.
		final int r = Math.min(remaining(), length);
		if (r > 0) {
			System.arraycopy(buffer, position, dest, offset, r);
			position += r;
			offset += r;
			length -= r;
			totalRead += r;
		}
		int read = 0;
		if (length > 0) {
			read = source.read(dest, offset, length);
		}
		// Once header bytes were copied, -1 from the source must not hide them; -1 is returned
		// only when nothing came from the header.
		if (totalRead > 0) {
			totalRead += Math.max(read, 0);
		} else {
			totalRead = read;
		}

		if (totalRead != -1) {
			bytesRead += Math.max(read, 0);
		}

		return totalRead;
	}

	@Override
	public void reset() throws IOException {
		throw new IOException();
	}

	@Override
	public long skip(final long n) throws IOException {
		// Skips unread header bytes first, then asks the source for the rest.
		final int r = (int) Math.min(remaining(), n);
		position += r;
		final long totalSkipped = r + source.skip(n - r);
		bytesRead += totalSkipped - r;
		return totalSkipped;
	}
}
