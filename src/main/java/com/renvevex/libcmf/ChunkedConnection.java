package com.renvevex.libcmf;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.PriorityQueue;
import java.util.logging.Logger;

/**
 * A record that handles chunked transfer of binary data atop a stream-oriented transport 
 * (e.g., TCP).
 * To use this class, the application should provide an InputStream and OutputStream, then 
 * call the instance's start() method, then call the enqueue() method as necessary 
 * to transmit messages to the remote peer.
 * Incoming data is processed chunk-wise by the registered callback.
 * 
 * Threading:
 * There are two automatically managed threads: one to read and one to write data.
 */
public class ChunkedConnection implements Closeable {

	/** Maximum priority value (the outgoing queue sends lower values first) */
	public static final int MAX_PRIORITY = 15;
	/** Length of data frame headers (bytes) (headers travel in-line with payload) */
	public static final int HEADER_SIZE = 8;
	/** Size (in bytes) of incoming data buffer (includes space for data header) */
	public static final int BUFFER_SIZE = 65536;
	/** BUFFER_SIZE plus the size of a data header (bytes) */
	public static final int BUFFER_SIZE_WITH_HEADER = BUFFER_SIZE + HEADER_SIZE;
	/** Maximum frame (header+payload) size (bytes) */
	public static final int MAX_FRAME_SIZE = 1420;
	/** Maximum payload size (bytes) */
	public static final int MAX_CHUNK_PAYLOAD = MAX_FRAME_SIZE - HEADER_SIZE;
	/** Initial capacity for incoming frame payload buffer (bytes) */
	public static final int INITIAL_MESSAGE_CAPACITY = 4000;
	/** Growth factor to apply to incoming frame payload buffer */
	public static final float BUFFER_GROWTH_FACTOR = 1.5f;
	/** Maximum permissible size to which an incoming message buffer can be grown (bytes). */
	public static final int MAX_MESSAGE_SIZE = 0x01000000;
	/** The state of the connection as a whole */
	public State state = State.INITIAL;
	/** Exception that caused connection to fail, if any */
	public Throwable failure;
	/** Transport socket */
	public Socket socket;
	/** Socket input stream */
	public InputStream input;
	/** Socket output stream */
	public OutputStream output;
	/** Human-friendly description of transport */
	public final String description;
	/** Registered message callback */
	public Callback2 callback;
	/** Logger */
	public final Logger logger = Logger.getLogger(this.getClass().getName());
	/** Reader thread */
	public Thread reader;
	/** Writer thread */
	public Thread writer;
	/** Outgoing message queue */
	public PriorityQueue<OutgoingMessage> outgoing = new PriorityQueue<OutgoingMessage>();

	/** ID to assign to next outgoing message */
	public int nextMessageId = 1;

	/** Make sure that we're aware of any unexpected errors in our worker threads */
	public abstract class ConnectionThread extends Thread {
		/** Thread's main run-loop, as defined by concrete subclass */
		public abstract void runLoop() throws Exception;
		/** @inheritDoc */
		@Override public final void run() {
			try {
				this.runLoop();
			} catch (Throwable x) {
				synchronized(ChunkedConnection.this) {
					if (!state.equals(ChunkedConnection.State.RUNNING)) return;  //normal shutdown
				}
				if (x instanceof IOException)  //almost certainly a connection error
					logger.info("I/O error from connection: " + x);
				else logger.severe("thread failed: " + x);  //unexpected exception
				/* signal shutdown to our owner */
				abort(x);
			} finally {
				logger.finer("thread exiting");
			}
		}  //run()

		/** @param name human-friendly description of this thread's purpose */
		public ConnectionThread(final String name) {
			super(name);
		}  //ConnectionThread()

	}  //class ConnectionThread

	/** Message header */
	public static class Header {
		/** Original ID of message to which this frame belongs */
		public final int id;
		public int getId() { return this.id; }

		/** Frame is first in a series of frames (message start) */
		public final boolean first;
		public boolean isFirst() { return this.first; }

		/** Frame is last in a series of frames (message end) */
		public final boolean last;
		public boolean isLast() { return this.last; }

		/** Priority of message */
		public final int priority;
		public int getPriority() { return this.priority; }

		/** Length of payload section, in bytes */
		public final int length;
		public int getLength() { return this.length; }

		/**
		 * @param first frame starts a message
		 * @param last frame ends a message
		 * @param id message ID
		 * @param priority message priority (0..15)
		 * @param length payload length (0..0xffff)
		 */
		public Header(boolean first, boolean last, final int id, 
			final int priority, final int length)
		{
			if ((length & 0xffff) != length) throw new IllegalArgumentException("bogus length");
			if ((priority & 0x0f) != priority) throw new IllegalArgumentException("bogus priority");
			this.first = first;
			this.last = last;
			this.id = id;
			this.priority = priority;
			this.length = length;
		}  //Header()

		/** @param buf serialized data header (big-endian) */
		public Header(final ByteBuffer buf) {
			if (buf == null) throw new IllegalArgumentException("null buf");
			final int flags = (int) buf.get() & 0x000000ff;
			if ((flags & 0x80) != 0) {  //header flags, including priority, are broken
				throw new IllegalArgumentException(
					String.format("rec'd invalid header flags 0x%02x", flags));
			}
			this.first = ((flags & 0x40) != 0);
			this.last = ((flags & 0x20) != 0);
			this.priority = (flags & 0xf);
			buf.get();  //reserved byte
			this.length = (int) buf.getShort() & 0x0000ffff;
			this.id = buf.getInt();
		}  //Header()

		/** Write this header to an NIO buffer */
		public void writeTo(final ByteBuffer buf) {
			int hdrFlags = 0x00;
			if (this.first) hdrFlags |= FIRST_FLAG;
			if (this.last) hdrFlags |= LAST_FLAG;
			hdrFlags |= (this.priority & PRIORITY_MASK);  //reserved bit zero
			buf.put((byte) hdrFlags);
			final int unused = 0;
			buf.put((byte) unused);
			buf.putShort((short) this.length);
			buf.putInt(this.id);
		}

		/** @see java.lang.Object#toString() */
		@Override public String toString() {
			final StringBuilder sb = new StringBuilder();
			sb.append("Header[")
				.append("id=" + String.format("%08x", this.id))
				.append(",prio=" + this.priority);
			if (this.length == 0 && !this.last) sb.append(",CANCEL");
			else sb.append(",len=" + this.length);
			if (this.first) sb.append(",FIRST");
			if (this.last) sb.append(",LAST");
			sb.append("]");
			return sb.toString();
		}  //toString()


		/** Header flag bit for reserved/future use (must be zero) */
		public static final int RESERVED_FLAG = 0x80;

		/** Header flag bit: object start */
		public static final int FIRST_FLAG = 0x40;

		/** Header flag bit: object end */
		public static final int LAST_FLAG = 0x20;

		/** Mask for priority in header flags */
		public static final int PRIORITY_MASK = 0xf;

	}  //class Header

	/**
	 * A message (represented as a byte sequence) that can be broken up into
	 * chunks of the appropriate size for delivery to the remote peer.
	 * Importantly, chunks can be generated on-demand.
	 */
	public static class OutgoingMessage implements Closeable, Comparable<OutgoingMessage> {

		/** Stream containing message payload */
		public InputStream stream;

		/** ID of this message */
		public final int id;
		public int getId() { return this.id; }

		/** Priority of this message */
		public final int priority;

		/** If true, message should be "canceled" at next write opportunity */
		public boolean canceled;
		/** Cancel this message */
		public synchronized void cancel() { this.canceled = true; }

		/** @return true if the last chunk of data was accessed */
		public synchronized boolean isComplete() { return this.complete; }
		/** If true, this message is fully-queued (have "last" chunk) */
		public boolean complete;

		/** If true, next-read chunk will be "first" in message */
		public boolean first = true;

		/** Number of payload bytes read by caller */
		public int sent;

		/** @see Comparable#compareTo */
		@Override public int compareTo(final OutgoingMessage other) {
			int diff = Integer.valueOf(this.priority).compareTo(other.priority);
			if (diff != 0) return diff;
			return this.id - other.id;
		}

		/** Close the message's backing stream */
		public void close() {
			/* close stream */
			try { this.stream.close(); }
			catch (IOException x) { /*tolerate*/ }
			finally { this.stream = null; }
		}  //close()

		/** @return buffer containing an empty (cancel) frame, always of size HEADER_SIZE */
		public final ByteBuffer emptyFrame() {
			final ByteBuffer out = ByteBuffer.wrap(new byte[HEADER_SIZE]);
			new Header(this.first, false, this.id, this.priority, 0).writeTo(out);
			out.flip();
			this.canceled = true;
			this.complete = true;
			return out;
		}

		/**
		 * Read the next chunk of payload from this message.
		 * @return bytes representing next outbound frame (header+block/content/body)
		 * @throws IOException if there is an error reading the message's data
		 */
		public synchronized ByteBuffer readChunk() throws IOException {
			if (this.complete) throw new IllegalStateException("last frame already read");
			if (this.canceled) return this.emptyFrame();
			final byte block[] = new byte[MAX_CHUNK_PAYLOAD];
			boolean peeked = false;
			int result, readLen = 0, offset = 0;
			try {
				while (true) {  //read the next chunk from upstream node
					final int available = this.stream.available();
					final boolean peek = available == 0;  //means EOF or wait
					if (peek && peeked) break;  //already blocked once; send what we have
					final int wantLen = Math.min(peek ? 1 : available, block.length - offset);
					result = this.stream.read(block, offset, wantLen);
					if (result == 0) throw new IOException("read zero bytes from stream for message #" + this.id);
					if (this.first && result == -1) {
						/* the stream was empty from the start, so there is no message to send */
						throw new IOException("read zero bytes from stream for message #" + this.id);
					}
					if (result == -1) {
						this.complete = true;
						break;
					}
					readLen += result;
					offset += result;
					if (!peek) break;
					peeked = true;
				}
			} catch (IOException x) {
				/* send an empty frame instead, which cancels the message */
				Logger.getLogger(this.getClass().getName()).info("got I/O error reading outgoing message #" + 
					this.id + ": " + x);
				return this.emptyFrame();
			}
			//prepare frame for network
			final ByteBuffer out = ByteBuffer.wrap(new byte[HEADER_SIZE + readLen]);
			new Header(this.first, this.complete, this.id, this.priority, offset).writeTo(out);
			out.put(block, 0, offset);
			out.flip();
			this.sent += readLen;
			this.first = false;
			return out;
		}

		/** @see java.lang.Object#toString() */
		@Override public synchronized String toString() {
			final StringBuilder sb = new StringBuilder();
			sb.append("OutgoingMessage[")
				.append("id=" + String.format("%08x", this.id))
				.append(",prio=" + this.priority)
				.append(",data=" + this.stream)
				.append(",sent=" + this.sent)
				.append(this.complete ? ",COMPLETE" : "")
				.append(this.canceled ? ",CANCELED" : "")
				.append("]");
			return sb.toString();
		}

		/** @param streamToRead stream containing the message payload */
		public OutgoingMessage(final int id, final int priority, 
			final InputStream streamToRead)
		{
			assert (streamToRead != null);
			this.id = id;
			this.priority = priority;
			this.stream = streamToRead;
		}  //OutgoingMessage()

	}  //class OutgoingMessage

	/** A data message from a remote peer (possibly large and/or still in progress) */
	public class IncomingMessage {

		/** Accumulated payload data */
		public byte[] buffer = new byte[INITIAL_MESSAGE_CAPACITY];
		/** Used portion of buffer */
		public int size;
		/** Message ID */
		public final int id;
		/** Message priority */
		public final int priority;
		/** Offset at which first byte of current buffer should appear in the actual message */
		public int offset;
		
		/**
		 * Called after each incoming data event to provide the new data to the registered callback.
		 * @param end true if chunk was marked last in sequence
		 * @param canceled true if the message was canceled by the sender
		 */
		public void deliver(final boolean end, final boolean canceled) {
			final ByteBuffer buffer = ByteBuffer.wrap(this.buffer, 0, this.size);
			final boolean done = end || canceled;
			logger.finest("invoking handler for " + this + " at offset " + this.offset + 
				(canceled ? " CANCELED" : end ? " LAST" : ""));
			try {
				ChunkedConnection.this.callback.onData(this.id, this.priority, 
					canceled ? null : buffer, this.offset, done);
			} catch (Throwable x) {
				logger.severe("error from callback method: " + x);
			}
			final int left = buffer.position();
			final int offsetDelta = Math.min(this.size, left);
			if (!done) logger.finest("handler for " + this + " consumed " + offsetDelta + 
				" bytes");
			if (done) return;
			if (offsetDelta > 0) {
				System.arraycopy(this.buffer, offsetDelta, this.buffer, 0, this.size - offsetDelta);
				this.size -= offsetDelta;
				this.offset += offsetDelta;
			}
		}  //deliver()

		/** Append the provided data to this message's buffer */
		public void append2(final ByteBuffer block) {
			final int extra = block.remaining();
			final int required = this.size + extra;
			if (required > MAX_MESSAGE_SIZE) {
				throw new RuntimeException(
					String.format("max capacity exceeded for incoming message with ID 0x%08x", this.id));
			}
			if (required > this.buffer.length) {  //grow byte buffer as necessary
				final byte[] newBuffer = new byte[(int) ((float) required * BUFFER_GROWTH_FACTOR)];
				System.arraycopy(this.buffer, 0, newBuffer, 0, this.size);
				this.buffer = newBuffer;
			}
			block.get(this.buffer, this.size, extra);
			this.size += extra;
		}

		/** Prepare for delivery of the first chunk of this message */
		public IncomingMessage(Header h) {
			this.id = h.getId();
			this.priority = h.getPriority();
		}
		
		/** @see java.lang.Object#toString() */
		@Override public synchronized String toString() {
			final StringBuilder sb = new StringBuilder();
			sb.append("IncomingMessage[")
				.append("id=" + String.format("%08x", this.id))
				.append(",prio=" + this.priority)
				.append(",offset=" + this.offset)
				.append("]");
			return sb.toString();
		}  //toString()

	}  //class IncomingMessage

	/** Application state of this object */
	public enum State {
		INITIAL,  //initial state; threads not yet started
		RUNNING,  //worker threads are running
		STOPPING,  //threads are shutting down
		/** Application has closed chunked connection; no further calls will be accepted */
		STOPPED
	}  //enum State

	/**
	 * @param input Data transport input stream; this is completely managed by the 
	 *   connection layer and should not be accessed directly
	 * @param output output data stream
	 * @param description human-friendly description of transport
	 * @param callback implementation to receive data on a successful receive
	 */
	public ChunkedConnection(final InputStream input, final OutputStream output, 
		final String description, final Callback2 callback)
	{
		this(null, input, output, description, callback);
	}  //ChunkedConnection()

	/**
	 * @param socket transport socket (must be connected)
	 * @param callback implementation to be notified of data availability or error events
	 * @throws IOException if the socket's streams cannot be obtained
	 */
	public ChunkedConnection(final Socket socket, final Callback2 callback)
		throws IOException
	{
		this(socket, "TCP connection with " + socket.getRemoteSocketAddress(), callback);
	}

	/** @see java.io.Closeable */
	@Override public void close() {
		this.abort(null);
	}  //close()

	/**
	 * Permanently stop connection.  Further use is not permitted.
	 * Potential threading issues: (1) this method itself is thread-safe; (2) the callback 
	 * registered for this instance might be invoked after this method returns.
	 */
	public final void abort(final Throwable xResult) {
		synchronized(this) {
			if (this.state.equals(State.INITIAL)) {
				/* no resources to release; nothing to do */
				this.state = State.STOPPED;
				this.notifyAll();
				return;
			} else if (this.state.equals(State.RUNNING)) {
				this.state = State.STOPPING;
				this.notifyAll();
				/* don't release resources yet -- socket must be accessed later */
				for (OutgoingMessage omsg : this.outgoing) omsg.close();
				this.outgoing.clear();
			} else if (this.state.equals(State.STOPPING)) {  //in progress; wait for completion
				if (Thread.currentThread() instanceof ConnectionThread) return;  //already signaled
				while (this.state.equals(State.STOPPING)) {
					try { this.wait(); }
					catch (InterruptedException x) { Thread.currentThread().interrupt(); return; }
				}
				return;
			} else return;  //already stopped -- nothing to do
		}

		logger.info("stopping chunked message framing on " + this.description);

		if (this.failure == null) this.failure = xResult;
		
		//close I/O stuff, letting this force a failure (if appropriate) in blocking reads and writes 
		try { if (this.input != null) this.input.close(); }
		catch (Exception x) { /*tolerate*/ }
		try { if (this.output != null) this.output.close(); }
		catch (Exception x) { /*tolerate*/ }
		try { if (this.socket != null) this.socket.close(); }
		catch (Exception x) { /*tolerate*/ }
		
		/* join threads */
		
		for (Thread t : new Thread[] { this.reader, this.writer }) try {
			final boolean self = t.equals(Thread.currentThread());
			if (!self) t.join();
		} catch (InterruptedException x) {
			Thread.currentThread().interrupt();
		}
		
		logger.finest("invoking connection failed callback: " + this.failure);
		this.callback.onFailure(this.failure);
		
		synchronized(this) {
			/* STOPPED is set only after the joins and the callback have completed */
			this.state = State.STOPPED;
			this.notifyAll();
		}
		
		logger.info("stopped chunked message framing on " + this.description);

		this.release();
	}  //abort()

	/** Called by abort().  Release all non-final references. */
	public final synchronized void release() {
		this.callback = null;
		this.failure = null;
		this.input = null;
		this.output = null;
		if (this.outgoing != null) this.outgoing.clear();
		this.outgoing = null;
		this.reader = null;
		this.socket = null;
		this.writer = null;
	}

	/** @return callback implementation */
	public Callback2 getCallback() { return this.callback; }

	/**
	 * Cancel an outgoing message.
	 * @return true if message was found
	 */
	public synchronized boolean cancelMessage(final int messageID) {
		for (OutgoingMessage msg : this.outgoing) {
			if (msg.getId() != messageID) continue;
			msg.cancel();
			logger.finer(this.description + ": canceled message " + msg);
			return true;
		}
		return false;
	}  //cancelMessage()

	/** Continuously accept incoming fully-formed messages from the remote peer */
	public final void readLoop() throws Exception {
		final HashMap<Integer, IncomingMessage> received = 
			new HashMap<Integer, ChunkedConnection.IncomingMessage>();
		final ByteBuffer buf = ByteBuffer.wrap(new byte[BUFFER_SIZE]);
		try {
			while (this.readFully(buf, HEADER_SIZE)) {
				final Header h = new Header(buf);
				//read the payload
				if (!this.readFully(buf, h.length)) return;
				logger.finest("rec'd frame " + h);
				final int id = h.getId();
				IncomingMessage incoming;
				if (h.isFirst()) {
					incoming = new IncomingMessage(h);
					IncomingMessage previous = received.put(id, incoming);
					if (previous != null) throw new Exception("rec'd first frame with existing ID " + id);
				} else {
					incoming = received.get(id);
					if (incoming == null) throw new Exception("rec'd !first frame with unknown ID " + id);
				}
				final boolean canceled = !h.isLast() && h.getLength() == 0;
				if (!canceled) incoming.append2(buf);
				if (canceled || h.isLast()) received.remove(id);
				incoming.deliver(h.isLast(), canceled);
			}
		} finally {
			received.clear();
		}
	}  //readLoop()

	/** Attempt to read <i>n</i> bytes from input stream into provided buffer 
	 * @return false if the application wants to stop the thread
	 */
	public final boolean readFully(final ByteBuffer buf, final int n) 
		throws IOException
	{
		buf.clear();
		assert (buf.position() == 0);
		int b;
		while (buf.position() < n) {
			b = this.input.read();
			if (b == -1) throw new EOFException("connection closed by remote");
			synchronized(this) {
				if (!this.state.equals(State.RUNNING)) return false;
			}
			buf.put((byte) b);
		}
		buf.flip();
		return true;
	}  //readFully()

	/**
	 * Enqueue an outgoing message.  Returns immediately.  Will be sent to the underlying 
	 * data transport asynchronously.
	 * @param priority Priority value in range zero to 15; lower values are sent first
	 * @param data A stream containing serialized message data.  Will be closed 
	 *   automatically after the final chunk has been read.
	 * @return assigned message ID
	 */
	public synchronized int enqueue(final int priority, final InputStream data) {
		if (priority < 0 || priority > MAX_PRIORITY)
			throw new IllegalArgumentException("invalid priority: " + priority);
		if (data == null) throw new IllegalArgumentException("null data");
		switch (this.state) {
			case INITIAL: throw new IllegalStateException("not started");
			case RUNNING: break;
			case STOPPING: throw new IllegalStateException("instance is stopping");
			case STOPPED: throw new IllegalStateException("instance is stopped");
		}
		final int id = this.nextMessageId++;
		final OutgoingMessage omsg = new OutgoingMessage(id, priority, data);
		this.outgoing.add(omsg);
		logger.finer(this.description + ": enqueued " + omsg);
		this.notifyAll();
		return id;
	}  //enqueue()

	/**
	 * The version of enqueue() for a byte array.
	 * @param priority Priority value in range zero to 15; lower values are sent first
	 * @param data Serialized message data
	 * @return assigned message ID
	 */
	public int enqueueBytes(final int priority, final byte[] data) {
		final InputStream in = new ByteArrayInputStream(data);
		return this.enqueue(priority, in);
	}

	/** Continuously pull fully-formed data messages and transmit to remote peer as frame chunks */
	public final void writeLoop() throws Exception {
		while (true) {
			OutgoingMessage omsg;
			synchronized(this) {
				while (this.state.equals(State.RUNNING) && this.outgoing.isEmpty()) this.wait();
				if (!this.state.equals(State.RUNNING)) return;
				omsg = this.outgoing.remove();
			}
			final ByteBuffer out = omsg.readChunk();  //accessor pulls _within_ the write loop
			synchronized(this) {
				if (!this.state.equals(State.RUNNING)) { omsg.close(); return; }
				if (omsg.isComplete()) omsg.close();
				else this.outgoing.add(omsg);
			}
			assert (out.hasArray());  //need direct access to buffer
			logger.finest("xmit frame from " + omsg + ": " + new Header(out.duplicate()));
			final byte[] array = out.array();
			final int arrayOffset = out.arrayOffset();
			this.output.write(array, arrayOffset + out.position(), out.remaining());
			this.output.flush();
		}
	}  //writeLoop()

	/**
	 * Start I/O on the provided stream data, without closing the stream.
	 * Immediately returns to the caller.
	 */
	public synchronized void start() {
		switch (this.state) {
			case INITIAL: break;
			case RUNNING: return;
			default: throw new IllegalStateException("already closed");
		}
		logger.info("starting chunked message framing on " + this.description);
		this.reader.start();
		this.writer.start();
		this.state = State.RUNNING;
		this.notifyAll();
	}  //start()

	/**
	 * The callback interface to be implemented by the application/user and invoked on a 
	 * successful receive.
	 */
	public interface Callback2 {

		/** Application-supplied callback handler for data chunks */
		public void onData(int id, int priority, ByteBuffer dataChunk, int offset, boolean endMessage);
		
		/** Notification that connection is no longer alive; the cause is null on a normal close */
		public void onFailure(Throwable x);

	}  //interface Callback2

	/**
	 * @param socket transport socket (must be connected)
	 * @param description human-friendly description of transport
	 * @param callback implementation to be notified of data availability or error events
	 * @throws IOException if the socket's streams cannot be obtained
	 */
	public ChunkedConnection(Socket socket, String description, Callback2 callback)
		throws IOException
	{
		this(socket, socket.getInputStream(), socket.getOutputStream(), description, callback);
	}  //ChunkedConnection()

	/**
	 * @param socket transport socket, or null
	 * @param input input data stream
	 * @param output output data stream
	 * @param description human-friendly description of transport
	 * @param callback implementation to be notified of data availability or error events
	 */
	public ChunkedConnection(
		Socket socket, InputStream input, OutputStream output, 
		String description, Callback2 callback)
	{
		if (input == null) throw new IllegalArgumentException("null input");
		if (output == null) throw new IllegalArgumentException("null output");
		if (description == null) throw new IllegalArgumentException("null description");
		if (callback == null) throw new IllegalArgumentException("null callback");
		this.socket = socket;
		this.input = input;
		this.output = output;
		this.description = description;
		this.callback = callback;
		this.reader = new ReaderThread(this, "CMF Reader/" + description);
		this.writer = new WriterThread(this, "CMF Writer/" + description);
	}  //ChunkedConnection()

}  //class ChunkedConnection
