/*
 * Holds the header fields that every message shares: the owning connection, the uid, the priority,
 * the timeout in milliseconds and the atomic flag. The constructor checks these once and fixes
 * them. It also turns the timeout into an absolute System.nanoTime deadline, which isExpired and
 * toString measure against. Subclasses supply isStreamed and may override describeExtra to append
 * their own fields to toString.
 */
package com.renvevex.librcl;

import java.io.Closeable;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * Abstract base class for RCL messages.
 */
public abstract class AbstractMessage implements Message, Closeable {
	public final boolean atomic;
	public final int priority;
	public final int timeout;
	public final long deadlineNanos;
	/** ID used to match responses to the corresponding request */
	public final long uid;
	/** Reliable Connection that this object is associated with */
	public final ReliableConnection client;
	/** Logger named after the concrete class. */
	public final Logger logger = Logger.getLogger(getClass().getName());

	public AbstractMessage(final ReliableConnection client, final long uid, final int priority, final int timeout,
			final boolean atomic) {
		if (client == null) {
			throw new IllegalArgumentException("null rcl");
		} else if (priority < 0 || priority > 15) {
			// Priority must lie in 0..15, matching the PRIORITY_COUNT of 16 levels.
			throw new IllegalArgumentException("invalid priority: " + priority);
		}

		this.client = client;
		this.uid = uid;
		this.priority = priority;
		this.timeout = timeout;

		final long now = System.nanoTime();
		// Example: a timeout of 5000 adds 5,000,000,000 ns to now.
		this.deadlineNanos = now + TimeUnit.MILLISECONDS.toNanos(timeout);

		this.atomic = atomic;
	}

	@Override
	public final int getTimeout() {
		return timeout;
	}

	@Override
	public final boolean isExpired() {
		// Comparing the difference with zero stays correct even if nanoTime wraps, and a timeout
		// of zero or less never expires.
		return timeout > 0 && System.nanoTime() - deadlineNanos >= 0;
	}

	@Override
	public final int getPriority() {
		return priority;
	}

	@Override
	public final boolean isAtomic() {
		return atomic;
	}

	@Override
	public final long getUid() {
		return uid;
	}

	public String describeExtra() {
		return "";
	}

	@Override
	public String toString() {
		final StringBuilder s = new StringBuilder().append(getClass().getSimpleName()).append("[uid=")
				.append(String.format("%016x", uid)).append(",prio=").append(priority);
		if (atomic) {
			s.append(",ATOMIC");
		}
		s.append(isStreamed() ? ",streamed" : ",buffered");
		if (timeout != 0) {
			// Shows the time left before the deadline, e.g. timeout=5000(+1200ms), and goes
			// negative once the deadline has passed.
			s.append(String.format(",timeout=%d(%+dms)", timeout,
					TimeUnit.NANOSECONDS.toMillis(deadlineNanos - System.nanoTime())));
		}
		s.append(describeExtra());
		s.append("]");
		return s.toString();
	}
}
