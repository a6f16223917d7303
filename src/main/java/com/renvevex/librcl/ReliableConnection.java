/*
 * Reliable request/response layer over a ChunkedConnection. Requests are tracked by uid until
 * answered, messages that cannot go out wait in pendingOutgoing, and incoming frames are built
 * into per-message handlers keyed by CMF message id. The maps and state are guarded by the
 * instance monitor, while sends run outside it. A scheduled executor runs a 500 ms tick that times
 * out requests and flushes queued messages, and it also runs every user callback. On link failure,
 * in-flight requests are requeued or failed, and a self-dialing instance redials with growing
 * delays.
 */
package com.renvevex.librcl;

import com.renvevex.libcmf.ChunkedConnection;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

public class ReliableConnection implements Closeable {
    public static final int DEFAULT_POOL_SIZE = 1;
    /**
     * Used as the first delay and as the gap between the end of one tick and the start of the
     * next, since the tick is scheduled with fixed delay.
     */
    public static final int TICK_INTERVAL_MS = 500;
    public static final int SHUTDOWN_TIMEOUT_SECONDS = 5;
    /**
     * Redial delays start at this base and double after each failed attempt up to
     * MAX_RETRY_DELAY_MS: 500, 1000, 2000, 4000, then 7500 instead of 8000.
     */
    public static final int RETRY_BASE_DELAY_MS = 500;
    public static final int MAX_RETRY_DELAY_MS = 7500;

    public enum ConnectionState {
        RUNNING,   // started, not yet stopped
        STOPPING,  // stopping requested, but not yet shut down
        STOPPED    // shut down
    }

    /**
     * Routes CMF callbacks to the ReliableConnection that attached the connection; the cmf field
     * lets the owner ignore callbacks from a connection it has already replaced.
     */
    public static class CmfCallbackAdapter implements ChunkedConnection.Callback2 {
        /**
         * Volatile because attachConnection writes these under the owner's lock, while the
         * ChunkedConnection invokes the callbacks on its own threads.
         */
        public volatile ReliableConnection owner;
        private volatile ChunkedConnection cmf;

        @Override
        public void onFailure(Throwable ex) {
            ReliableConnection.onConnectionFailed(owner, cmf, ex);
        }

        @Override
        public void onData(int messageId, int streamId, ByteBuffer buffer, int chunkNum,
                boolean finished) {
            ReliableConnection.deliverFrame(owner, cmf,
                                            messageId, streamId, buffer, chunkNum, finished);
        }

        public void setOwner(ReliableConnection parent) {
            owner = parent;
        }
    }

    public final Logger logger = Logger.getLogger(getClass().getName());

    /**
     * Messages waiting for a usable connection, keyed by uid; insertion order is the order in
     * which expireAndResend resends them.
     */
    public LinkedHashMap<Long, OutgoingMessage> pendingOutgoing = new LinkedHashMap<>();
    /**
     * Requests awaiting a response, keyed by uid; an entry can sit in pendingOutgoing at the same
     * time while it waits to be resent, so removal paths clear both maps.
     */
    public LinkedHashMap<Long, ProgressRequest> outstandingRequests = new LinkedHashMap<>();
    /**
     * Stored responses to atomic requests, kept until expireAndResend finds them expired, so a
     * repeated request gets the same answer.
     */
    public HashMap<Long, OutgoingResponse> atomicResponses = new HashMap<>();
    /**
     * Uids of atomic requests accepted for handling; acceptAtomicRequest refuses a uid found here.
     */
    public HashSet<Long> seenAtomicUids = new HashSet<>();
    /**
     * Partially received messages keyed by CMF message id, not uid.
     */
    public HashMap<Integer, ResponseHandler> incomingMessages = new HashMap<>();

    /**
     * Only close() changes it, and only forward; most methods check it under the lock before
     * touching the maps, which clearState nulls after STOPPED.
     */
    public ConnectionState state = ConnectionState.RUNNING;
    public Throwable lastError;

    /**
     * True when the constructor got no ChunkedConnection; only then is the peer dialed through
     * callback.createPeerConnection and redialed after a failure.
     */
    public final boolean noInitialConnection;
    public final String peerName;
    public RequestLogger callback;
    public ChunkedConnection cmfConnection;
    public ScheduledExecutorService executor;
    public ScheduledFuture<?> tickFuture;
    public ScheduledFuture<?> retryFuture;
    /**
     * Delay of the last scheduled retry; tryConnect doubles it after a failed attempt, and 0
     * restarts the sequence at RETRY_BASE_DELAY_MS.
     */
    public int retryDelayMs;

    public ReliableConnection(InputStream inStream, OutputStream outStream, String peerName,
            RequestLogger callback) {
        this(inStream, outStream, peerName, callback, DEFAULT_POOL_SIZE);
    }

    public ReliableConnection(InputStream inStream, OutputStream outStream, String peerName,
            RequestLogger callback, int numWorkerThreads) {
        // The adapter's owner and cmf stay unset until attachConnection binds them before starting
        // the connection.
        this(new ChunkedConnection(inStream, outStream, "RCL connection to " + peerName, new CmfCallbackAdapter()),
                peerName, callback, numWorkerThreads);
    }

    public ReliableConnection(Socket sock, String peerName,	RequestLogger callback) throws IOException {
		this(sock, peerName, callback, DEFAULT_POOL_SIZE);
	}

	public ReliableConnection(Socket sock, String peerName,	RequestLogger callback,
			int numWorkerThreads) throws IOException {
        this(new ChunkedConnection(sock, "RCL connection to " + peerName, new CmfCallbackAdapter()),
                peerName, callback, numWorkerThreads);
	}

    public ReliableConnection(String peerName, RequestLogger callback) {
        this(peerName, callback, DEFAULT_POOL_SIZE);
    }

    public ReliableConnection(String peerName, RequestLogger callback, int numWorkerThreads) {
        // The cast selects the ChunkedConnection constructor; a null connection makes this
        // instance dial its own.
        this((ChunkedConnection) null, peerName, callback, numWorkerThreads);
    }

    public ReliableConnection(ChunkedConnection cmf, String peerName, RequestLogger callback,
            int numWorkerThreads) {
        if (peerName == null)
            throw new IllegalArgumentException("null peerName");
        if (callback == null)
            throw new IllegalArgumentException("null callback");
        // A non-positive thread count falls back to one worker instead of failing.
        if (numWorkerThreads <= 0)
            numWorkerThreads = DEFAULT_POOL_SIZE;
        // Held because attachConnection asserts the lock, and so a retry scheduled with zero
        // delay, whose tryConnect takes the same lock, waits until construction finishes.
        synchronized (this) {
            noInitialConnection = cmf == null;
            this.peerName = peerName;
            this.callback = callback;
            executor = Executors.newScheduledThreadPool(numWorkerThreads, new ThreadFactory() {
                public final AtomicInteger counter = new AtomicInteger();
                @Override public Thread newThread(final Runnable runnable) {
                    return new Thread(runnable, "SVC#" + counter.incrementAndGet() + " for RCL->" + peerName);
                }
            });
            tickFuture = executor.scheduleWithFixedDelay(new Runnable() {
                @Override public void run() {
                    runPeriodicTick(ReliableConnection.this);
                }
            }, TICK_INTERVAL_MS, TICK_INTERVAL_MS, TimeUnit.MILLISECONDS);
            // The first dial runs on the executor at once rather than on the caller's thread.
            if (noInitialConnection)
                scheduleRetry(0);
            else
                attachConnection(cmf);
            logger.info("created reliable connection layer for " + peerName + " (cmf = " + cmfConnection + ")");
        }
    }

    public synchronized Throwable getLastError() {
        return lastError;
    }

    /**
     * Returns null once stopping starts, so late callers do not get a callback that clearState is
     * about to drop.
     */
    public synchronized RequestLogger getCallback() {
        return state.equals(ConnectionState.RUNNING) ? callback : null;
    }

    public synchronized boolean isPending(long uid) {
        // After STOPPED the maps are nulled by clearState, so this check must precede the lookups.
        if (state.equals(ConnectionState.STOPPED))
            return false;
        return outstandingRequests.containsKey(uid) || pendingOutgoing.containsKey(uid);
    }

    /**
     * Attaches the new link, then fails or requeues in-flight work under CONNECTION_REPLACED, and
     * queues a ProcessTask that resends requeued messages over the new link. The old link is
     * closed only after the lock is released; its later callbacks are ignored because it no longer
     * matches cmfConnection.
     */
    public final void replaceConnection(ChunkedConnection cmf) {
        ChunkedConnection oldCmf;
        synchronized (this) {
            if (!state.equals(ConnectionState.RUNNING))
                throw new IllegalStateException("instance is in state " + state);
            logger.finer("updating CMF connection");
            oldCmf = attachConnection(cmf);
            failAll(CompletionReason.CONNECTION_REPLACED, false);
            submitCallback(new ProcessTask(this));
        }
        if (oldCmf != null) {
            logger.finer("closing existing CMF connection");
            oldCmf.close();
        }
    }

    /**
     * Runs one tick on the executor now instead of waiting for the next scheduled one.
     */
    public final void scheduleProcessing() {
        submitCallback(new ProcessTask(this));
    }

    /**
     * Dials through callback.createPeerConnection without holding the lock, then attaches the
     * result only if the instance is still running and unconnected. A failed attempt schedules
     * another with doubled delay.
     */
    public final void tryConnect() {
        boolean C = false, ok = false;
        ChunkedConnection newCmf = null;
        Object[] res = null;
        synchronized (this) {
            if (!state.equals(ConnectionState.RUNNING))
                return;
            if (cmfConnection != null)
                return;
        }
        try {
            logger.info("attempting RCL connection to " + peerName);
            res = callback.createPeerConnection();
            // Accepted shapes are one Socket, or an InputStream followed by an OutputStream;
            // anything else, including null, is a failed attempt.
            if (res != null && ((res.length == 1 && res[0] instanceof Socket)
                    || (res.length == 2 && res[0] instanceof InputStream
                    && res[1] instanceof OutputStream)))
                ok = true;
            if (!ok) throw new IllegalArgumentException(
                    "bogus return value from createPeerConnection(): " + res);
            if (res.length == 1) {
                Socket sock = (Socket) res[0];
                newCmf = new ChunkedConnection(sock, sock.getInputStream(), sock.getOutputStream(),
                        "RCL connection to " + peerName, new CmfCallbackAdapter());
            } else {
                InputStream inStream = (InputStream) res[0];
                OutputStream outStream = (OutputStream) res[1];
                newCmf = new ChunkedConnection(null, inStream, outStream, "RCL connection to " + peerName,
                        new CmfCallbackAdapter());
            }
            C = true;
            logger.info("RCL connection successful to " + peerName + " successful");
        } catch (Exception ex) {
            logger.info("RCL connection attempt to " + peerName + " failed: " + ex);
        }
        // Closes every element the callback returned before scheduling the next attempt.
        if (!C) {
            if (res != null)
                closeQuietly(res);
            if (newCmf == null) {
                scheduleRetry(retryDelayMs <= 0 ? RETRY_BASE_DELAY_MS :
                        Math.min(MAX_RETRY_DELAY_MS, retryDelayMs * 2));
                return;
            }
        }
        // State may have changed while dialing; if stopped or another link was attached meanwhile,
        // the new one is closed instead of attached.
        synchronized (this) {
            boolean okay = state.equals(ConnectionState.RUNNING) && cmfConnection == null;
            if (okay) {
                attachConnection(newCmf);
                // Sends messages queued while there was no connection.
                submitCallback(new ProcessTask(this));
            } else
                newCmf.close();
        }
    }

    /**
     * Closes each argument and swallows any exception, including the ClassCastException for an
     * argument that is not Closeable.
     */
    public static void closeQuietly(Object... res) {
        for (Object c : res) {
            try {
                ((Closeable) c).close();
            } catch (Exception ex) {
                // we don't care
            }
        }
    }

    /**
     * Caller must hold the lock, and the connection must have been built with a
     * CmfCallbackAdapter, since its callback is cast to one. The adapter is bound before start()
     * so the first callbacks reach this owner; the previous connection is returned for the caller
     * to close outside the lock.
     */
    public final ChunkedConnection attachConnection(ChunkedConnection cmf) {
        assert Thread.holdsLock(this);
        logger.finer("establishing new CMF connection");
        CmfCallbackAdapter k = ((CmfCallbackAdapter) cmf.getCallback());
        k.cmf = cmf;
        k.setOwner(this);
        ChunkedConnection oldCmf = cmfConnection;
        cmfConnection = cmf;
        cmf.start();
        return oldCmf;
    }

    public static void runRetry(ReliableConnection c) {
        c.tryConnect();
    }

    /**
     * Only a failure of the attached link counts: it is cleared, in-flight work is failed or
     * requeued, and a self-dialing instance schedules an immediate redial. An instance given its
     * link from outside is not redialed here.
     */
    public final synchronized void onConnectionFailed(ChunkedConnection cmf, Throwable ex) {
        if (!state.equals(ConnectionState.RUNNING)) {
            logger.finer("ignoring CMF connection failed callback in state " + state);
            return;
        }
        if (cmf != cmfConnection) {
            logger.finer("ignoring CMF connection failed callback: wrong CMF "
                    + cmf + " != " + cmfConnection);
            return;
        }
        cmfConnection = null;
        failAll(CompletionReason.CONNECTION_FAILED, false);
        if (noInitialConnection)
            scheduleRetry(0);
    }

    /**
     * A null buffer is the peer's cancel for that message id. The first chunk of a new message
     * carries the header whose flags choose the handler type; later chunks go to the existing
     * handler.
     */
    public final synchronized void onFrameRec(ChunkedConnection cmf, int messageId, int streamId,
            ByteBuffer buf, int chunkNum, boolean finished) {
        if (!state.equals(ConnectionState.RUNNING)) {
            logger.finer("ignoring CMF incoming frame callback in state " + state);
            return;
        }
        if (cmf != cmfConnection) {
            logger.finer("ignoring CMF incoming frame callback: wrong CMF "
                            + cmf + " != " + cmfConnection);
            return;
        }
        ResponseHandler msg = incomingMessages.get(messageId);
        if (buf == null) {
            if (msg != null) {
                logger.finer(String.format("rec'd cancel of " + msg + " from %s", peerName));
                incomingMessages.remove(messageId);
                msg.cancel();
            } else
                logger.warning(String.format(
                        "rec'd cancel of unknown message 0x%08x from %s (ignoring)", messageId, peerName));
            return;
        }
        if (msg == null) {
            if (chunkNum == 0) {
                // A short first chunk creates no handler, so any later chunks of that message are
                // dropped as chunks of an unknown message; the runt is logged only when it is also
                // the last chunk.
                if (buf.remaining() < 16) {
                    if (finished)
                        logger.severe(String.format("rec'd runt (length "
                                + buf.remaining() + ") from %s (ignoring)", peerName));
                    return;
                }
                // 16-byte header: flags byte, three skipped bytes, int lifetime, long uid
                byte flags = buf.get();
                if ((flags & 0x80) != 0) {
                    logger.severe(String.format("rec'd invalid flags 0x%02x from %s (ignoring)",
                            flags & 0xff, peerName));
                    return;
                }
                boolean isResponse = (flags & 0x40) != 0;
                boolean isAtomic = (flags & 0x20) != 0;
                boolean isStreamed = (flags & 0x10) != 0;
                buf.get();
                buf.get();
                buf.get();
                int lifetime = buf.getInt();
                long uid = buf.getLong();
                // For example flags 0x50 (response and streamed) yield a StreamedResponseMessage,
                // and 0x20 an atomic HandledMessage; the atomic bit is not passed to the streamed
                // types.
                if (isStreamed) {
                    if (isResponse)
                        msg = new StreamedResponseMessage(this, uid, streamId, lifetime);
                    else
                        msg = new RequestTask(this, uid, streamId, lifetime);
                } else {
                    if (isResponse)
                        msg = new ResponseMessage(this, uid, streamId, lifetime,
                                isAtomic);
                    else
                        msg = new HandledMessage(this, uid, streamId, lifetime,
                                isAtomic);
                }
                incomingMessages.put(messageId, msg);
            } else {
                logger.warning(String.format("rec'd non-first chunk of unknown message 0x%08x"
                        + " from %s (ignoring)", messageId, peerName));
                ((Buffer) buf).position(buf.limit());
                return;
            }
        }
        // Removed before delivery so a later frame reusing this message id starts a new message.
        if (finished)
            incomingMessages.remove(messageId);
        msg.receive(buf, finished);
    }

    public long sendStreamRequest(InputStream stream, int requestType, int lifetime,
            ResponseCallback callback) {
        return sendRequest(new ProgressRequest(this, stream, requestType, lifetime, callback),
                null);
    }

    /**
     * Also stores the request in ref after the first send attempt, so the caller can reach it.
     */
    public long sendStreamRequestTracked(InputStream stream, int requestType, int lifetime,
            ResponseCallback callback, AtomicReference<RequestProgress> ref) {
        return sendRequest(new ProgressRequest(this, stream, requestType, lifetime, callback),
                ref);
    }

    public long sendBufferRequest(ByteBuffer buf, int requestType, int lifetime, boolean atomic,
            ResponseCallback callback) {
        return sendRequest(new ProgressRequest(this, buf, requestType, lifetime, atomic, callback),
                null);
    }

    /**
     * The request is registered as outstanding before sending, so a response that arrives at once
     * can be matched. Throws unless running; with no link, sendMessage queues it and the uid is
     * still returned.
     */
    public final long sendRequest(ProgressRequest req, AtomicReference<RequestProgress> ref) {
        long uid = req.uid;
        synchronized (this) {
            if (!state.equals(ConnectionState.RUNNING))
                throw new IllegalStateException("instance is in state " + state);
            outstandingRequests.put(uid, req);
        }
        logger.finer("sending request " + req);
        sendMessage(req);
        if (ref != null)
            ref.set(req);
        return uid;
    }

    /**
     * Atomic responses are stored by uid before sending so a repeated atomic request can be
     * answered with a copy. Once the instance is stopping, the response is dropped silently.
     */
    public void sendResponse(OutgoingResponse resp) {
        synchronized (this) {
            if (!state.equals(ConnectionState.RUNNING))
                return;
            if (resp.atomic) {
                assert !resp.isStreamed();
                logger.finer("saving atomic " + resp);
                atomicResponses.put(resp.uid, resp);
            }
        }
        logger.finer("sending response " + resp);
        sendMessage(resp);
    }

    /**
     * Returns true only when the uid is neither being handled nor already answered, and marks it
     * as being handled. If a stored response exists, a copy is resent outside the lock and false
     * is returned, so the request is not run twice.
     */
    public boolean acceptAtomicRequest(ReconnectManager req) {
        assert req.isAtomic();
        OutgoingResponse oldResponse;
        synchronized (this) {
            if (!state.equals(ConnectionState.RUNNING))
                return false;
            if (seenAtomicUids.contains(req.getUid()))
                return false;
            oldResponse = atomicResponses.get(req.getUid());
            if (oldResponse == null) {
                seenAtomicUids.add(req.getUid());
                return true;
            }
            oldResponse = new OutgoingResponse(oldResponse);
        }
        logger.finer("resending duplicate " + oldResponse + " for atomic " + req);
        sendMessage(oldResponse);
        return false;
    }

    /**
     * Reports whether the set changed, so adding a uid twice returns false the second time; still
     * allowed while stopping.
     */
    public synchronized boolean markAtomic(ReconnectManager req, boolean active) {
        if (state.equals(ConnectionState.STOPPED))
            return false;
        return active      ? seenAtomicUids.add(req.getUid())
             : /*otherwise*/ seenAtomicUids.remove(req.getUid());
    }

    public boolean markHandling(ReconnectManager req, boolean active) {
        return markAtomic(req, active);
    }

    /**
     * Wraps the streams in a new ChunkedConnection and swaps it in through replaceConnection,
     * which throws unless running.
     */
    public void connectStreams(InputStream in, OutputStream out) {
        replaceConnection(new ChunkedConnection(null, in, out, "RCL connection to " + peerName,
                new CmfCallbackAdapter()));
    }

    public void connectSocket(Socket sock) throws IOException {
        replaceConnection(new ChunkedConnection(sock, sock.getInputStream(), sock.getOutputStream(),
                "RCL connection to " + peerName, new CmfCallbackAdapter()));
    }

    /**
     * Static bridges used by CmfCallbackAdapter to reach the instance methods.
     */
    public static void deliverFrame(ReliableConnection c, ChunkedConnection cmf, int messageId,
            int streamId, ByteBuffer buf, int chunkNum, boolean finished) {
        c.onFrameRec(cmf, messageId, streamId, buf, chunkNum, finished);
    }

    public static void onConnectionFailed(ReliableConnection c, ChunkedConnection cmf,
            Throwable ex) {
        c.onConnectionFailed(cmf, ex);
    }

    public static ChunkedConnection getCmfConnection(ReliableConnection c) {
        return c.cmfConnection;
    }

    /**
     * Closes and drops every partially received message. Each outstanding request is closed; when
     * shutting down, or when it is streamed and already sent, it is failed with the reason and
     * removed. Otherwise a sent request is reset and requeued while staying outstanding, so a
     * later response still matches.
     */
    public final synchronized void failAll(CompletionReason reason, boolean shuttingDown) {
        logger.finer("closing and discarding " + incomingMessages.size()
                + " incoming messages due to CMF failure");
        for (ResponseHandler m : incomingMessages.values())
            m.close();
        incomingMessages.clear();
        Iterator<ProgressRequest> iter = outstandingRequests.values().iterator();
        while (iter.hasNext()) {
            ProgressRequest m = iter.next();
            m.close();
            if (shuttingDown || (m.isStreamed() && m.isSent())) {
                logger.finer("failing " + m + " due to CMF failure");
                notifyFailure(m, reason);
                iter.remove();
                continue;
            }
            if (m.isSent()) {
                logger.finer("unsending and requeueing " + m + " due to CMF failure");
                m.reset();
                pendingOutgoing.put(m.uid, m);
            }
        }
    }

    /**
     * Removes the uid from both maps and closes the message. Returns true if it was never sent or
     * was an outstanding request, otherwise the CMF cancel result; false when not running or the
     * uid is unknown.
     */
    public synchronized boolean cancelMessage(long uid) {
        if (!state.equals(ConnectionState.RUNNING)) {
            logger.finer("attempt to cancel message " + formatUid(uid) + " failed (not running)");
            return false;
        }
        OutgoingMessage m = outstandingRequests.remove(uid);
        boolean wasOutstanding = m != null;
        if (m != null)
            pendingOutgoing.remove(uid);
        else {
            m = pendingOutgoing.remove(uid);
            if (m == null) {
                logger.finer("attempt to cancel message " + formatUid(uid) + " failed (unknown UID)");
                return false;
            }
        }
        m.close();
        if (!m.isSent()) {
            logger.finer("attempt to cancel message " + formatUid(uid) + " succeeded (not sent yet)");
            return true;
        }
        boolean ok = cmfConnection.cancelMessage(m.getSentId());
        logger.finer("attempt to cancel message " + formatUid(uid)
                + " " + (ok ? "succeeded" : "failed (too late)"));
        return wasOutstanding || ok;
    }

    /**
     * Checks if the current thread is executing an async callback.
     */
    public static boolean isInAsyncCallback() {
        return asyncCallbackFlag.get() != null;
    }

    /**
     * Schedules a callback to be invoked from a background thread.
     * @param task the callback method to run
     */
    public synchronized Future<?> submitCallback(final Runnable task) {
        // Tasks are accepted while stopping, so failure notices from close() still run before the
        // executor shuts down. The wrapper marks the thread for isInAsyncCallback and stores any
        // Throwable in lastError.
        if (!state.equals(ConnectionState.RUNNING) && !state.equals(ConnectionState.STOPPING)) {
            logger.warning("attempt to run async callback while in state " + state
                    + " (ignoring): " + new Throwable("called from here"));
            return null;
        }
        return executor.submit(new Runnable() {
            @Override public void run() {
                asyncCallbackFlag.set(Boolean.TRUE);
                try {
                    task.run();
                } catch (Throwable ex) {
                    logger.severe("error from async invocation: " + ex);
                    synchronized (ReliableConnection.this) {
                        lastError = ex;
                    }
                } finally {
                    asyncCallbackFlag.remove();
                }
            }
        });
    }

    /**
     * The user callback runs on the executor, not on the calling thread, which often holds this
     * lock.
     */
    public void notifyFailure(final ProgressRequest req, final CompletionReason reason) {
        submitCallback(new Runnable() {
            @Override public void run() {
                logger.finer("notifying callback for " + req + " with failure " + reason);
                req.getCallback().handleFailure(req.uid, reason);
            }
        });
    }

    public void notifyBufferedResponse(final ProgressRequest req, final ByteBuffer response) {
        submitCallback(new Runnable() {
            @Override public void run() {
                logger.finer("notifying callback for " + req + " with " + response.remaining()
                        + " byte buffered response");
                req.getCallback().handleResponse(req.uid, response);
            }
        });
    }

    public void notifyStreamedResponse(final ProgressRequest req, final InputStream response) {
        submitCallback(new Runnable() {
            @Override public void run() {
                logger.finer("notifying callback for " + req + " with streamed response");
                req.getCallback().handleResponse(req.uid, response);
            }
        });
    }

    public static void runPeriodicTick(ReliableConnection c) {
        c.expireAndResend();
    }

    public static final ThreadLocal<Boolean> asyncCallbackFlag = new ThreadLocal<>();

    /**
     * Removes the matched request from both maps, so a second response with the same uid finds
     * nothing and returns null.
     */
    public synchronized ProgressRequest matchResponse(ResponseMarker resp) {
        if (!state.equals(ConnectionState.RUNNING))
            return null;
        ProgressRequest req = outstandingRequests.remove(resp.getUid());
        logger.finer(req == null
                   ? "ignoring " + resp + " to unknown request "
                                 + formatUid(resp.getUid()) + " from " + peerName
                   : "rec'd response " + resp + " to " + req + " from " + peerName);
        if (req == null)
            return null;
        pendingOutgoing.remove(resp.getUid());
        return req;
    }

    /**
     * The delay is stored so tryConnect can double it after a failure, and the future is kept so
     * close() can cancel a pending retry.
     */
    public final synchronized void scheduleRetry(int delayMs) {
        if (!state.equals(ConnectionState.RUNNING))
            return;
        retryFuture = executor.schedule(new Runnable() {
            @Override public void run() {
                runRetry(ReliableConnection.this);
            }
        }, delayMs, TimeUnit.MILLISECONDS);
        retryDelayMs = delayMs;
    }

    /**
     * Expired requests are failed with TIMEOUT and removed from both maps, and expired atomic
     * responses are forgotten. With a link present, queued messages move to a local list and are
     * sent after the lock is released, as sendMessage requires; without one they stay queued.
     */
    public final void expireAndResend() {
        ArrayList<OutgoingMessage> requeue = new ArrayList<>();
        synchronized (this) {
            if (!state.equals(ConnectionState.RUNNING))
                return;
            Iterator<ProgressRequest> iter = outstandingRequests.values().iterator();
            while (iter.hasNext()) {
                ProgressRequest o = iter.next();
                if (o.isExpired()) {
                    logger.finer("timing out " + o);
                    pendingOutgoing.remove(o.uid);
                    notifyFailure(o, CompletionReason.TIMEOUT);
                    o.close();
                    iter.remove();
                }
            }
            Iterator<OutgoingResponse> respIter = atomicResponses.values().iterator();
            while (respIter.hasNext()) {
                OutgoingResponse o = respIter.next();
                if (o.isExpired()) {
                    logger.finer("timing out " + o);
                    respIter.remove();
                }
            }
            if (cmfConnection != null) {
                requeue.addAll(pendingOutgoing.values());
                pendingOutgoing.clear();
            }
        }
        for (OutgoingMessage m : requeue) {
            assert !m.isSent();
            logger.finer("attempting to (re)send unsent " + m);
            sendMessage(m);
        }
    }

    /**
     * Must be called without the lock; the send itself runs outside it. With no link, or when send
     * reports failure, the message is queued under its uid for the next tick, replacing any entry
     * with the same uid.
     */
    public final void sendMessage(OutgoingMessage m) {
        assert !Thread.holdsLock(this);
        ChunkedConnection cmf;
        synchronized (this) {
            if (!state.equals(ConnectionState.RUNNING))
                return;
            cmf = cmfConnection;
            if (cmf == null) {
                pendingOutgoing.put(m.uid, m);
                logger.finer("can't send " + m + " (no connection)");
                return;
            }
        }
        if (m.send(cmf)) {
            // The id serves only the log line, so failing to get it is tolerated.
            Integer i = null;
            try {
                i = m.getSentId();
            } catch (IllegalStateException ex) {
                logger.info("ignoring exception while trying to get message ID for message " + m);
            }
            logger.finer("successfully sent " + m + " with ID " + i + " via " + cmfConnection);
        } else {
            synchronized (this) {
                if (!state.equals(ConnectionState.RUNNING))
                    return;
                pendingOutgoing.put(m.uid, m);
                logger.finer("can't send " + m + " (connection died)");
            }
        }
    }

    @Override
    public void close() {
        synchronized (this) {
            switch (state) {
                case RUNNING:
                    state = ConnectionState.STOPPING;
                    notifyAll();
                    break;
                case STOPPING:
                    if (isInAsyncCallback())
                        return;
                    while (state.equals(ConnectionState.STOPPING)) {
                        try {
                            wait();
                        } catch (InterruptedException ex) {
                            // Restores the interrupt flag and returns before STOPPED is reached.
                            Thread.currentThread().interrupt();
                            return;
                        }
                    }
                    return;
                default:
                    return;
            }
            tickFuture.cancel(true);
            if (retryFuture != null)
                retryFuture.cancel(true);
            // Runs while STOPPING so submitCallback still queues the failure notices.
            failAll(CompletionReason.STOPPED, true);
        }
        logger.info("stopping reliable connection layer for " + peerName);
        ChunkedConnection cmf = cmfConnection;
        if (cmf != null)
            cmf.close();
        try {
            executor.shutdown();
            executor.awaitTermination(SHUTDOWN_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        synchronized (this) {
            state = ConnectionState.STOPPED;
            notifyAll();
        }
        logger.info("stopped reliable connection layer for " + peerName);
        clearState();
    }

    /**
     * Zero-padded 16-digit hex; 255 becomes 00000000000000ff.
     */
    public static String formatUid(long uid) {
        return String.format("%016x", uid);
    }

    /**
     * Each collection is emptied before its field is nulled, and the null checks let a repeated
     * call pass over fields already cleared.
     */
    public final synchronized void clearState() {
        if (atomicResponses != null)
            atomicResponses.clear();
        atomicResponses = null;
        lastError = null;
        callback = null;
        cmfConnection = null;
        retryFuture = null;
        executor = null;
        if (incomingMessages != null)
            incomingMessages.clear();
        incomingMessages = null;
        if (pendingOutgoing != null)
            pendingOutgoing.clear();
        pendingOutgoing = null;
        if (outstandingRequests != null)
            outstandingRequests.clear();
        outstandingRequests = null;
        if (seenAtomicUids != null)
            seenAtomicUids.clear();
        seenAtomicUids = null;
        tickFuture = null;
    }
}
