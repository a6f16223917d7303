/*
 * Bridges the reliable connection layer and the application: it opens peer sockets with a text
 * handshake, sends encoded requests, and routes replies back to waiting callers. sendRequest
 * registers a blocking queue under the id the connection layer returns. The response and failure
 * callbacks later remove that queue and put a Payload, a BallyhooException or an Exception into
 * it. Incoming requests are decoded and handed to the RequestCallback with a fresh queue, and
 * whatever it puts there within the timeout is encoded as the reply. The results map is guarded by
 * this object's monitor.
 */
package com.renvevex.libballyhooj.comm;

import android.net.SSLCertificateSocketFactory;

import com.renvevex.libballyhooj.Ballyhoo;
import com.renvevex.libballyhooj.comm.models.BaseModel;
import com.renvevex.libballyhooj.comm.models.CommandRequest;
import com.renvevex.libballyhooj.comm.models.Payload;
import com.renvevex.libballyhooj.comm.models.StatusMessage;
import com.renvevex.libballyhooj.exceptions.BallyhooException;
import com.renvevex.libballyhooj.utils.Support;
import com.renvevex.librcl.CompletionReason;
import com.renvevex.librcl.ResponseCallback;
import com.renvevex.librcl.ReliableConnection;
import com.renvevex.librcl.RequestLogger;
import com.renvevex.librcl.RequestProgress;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class RclMiddleMan implements ResponseCallback, RequestLogger {

    /**
     * Last line of each side's header block; it is sent with a trailing null byte.
     */
    private final String COMMAND_READY = "READY";

    /**
     * Filled by recvServerHeaders from the server's header block; a repeated key keeps the last
     * value.
     */
    private Map<String, String> mServerHeaders = new HashMap<>();

    /**
     * Decides whether connecting is allowed, hears connection events and answers incoming
     * commands.
     */
    private RequestCallback mClient;

    private BallyhooSerializer mSerializer;

    /**
     * Maps a request id to the queue its caller waits on; each entry is removed when the first
     * result for that id arrives.
     */
    private HashMap<Long, BlockingQueue<Object>> mResultsMap = new HashMap<>();

    private ConnectionConfiguration mConnectionConfiguration;

    private ReliableConnection mRCL;

    /**
     * Progress object from the most recent sendRequest that supplied one; readBytes reports into
     * it.
     */
    private TransmissionProgress transmissionProgress;

    public RclMiddleMan(RequestCallback callback, ConnectionConfiguration configuration) {
        mClient = callback;
        mConnectionConfiguration = configuration;
        mSerializer = new BallyhooSerializer();
    }

    /**
     * Starts the connection on the first call; the owner calls it once it is fully set up.
     */
    public synchronized ReliableConnection connect() {
        // The method is synchronized, so concurrent first calls still create a single connection.
        if (mRCL == null)
            mRCL = new ReliableConnection("hello", this);
        return mRCL;
    }

    /**
     * Any failure while handling an incoming request becomes a status reply built from
     * BallyhooException code 100; if even that cannot be encoded, null is returned.
     */
    private Object processRequestException(Exception e, boolean streaming) {
        Timber.e(e, "exception");

        MessageEncoder encoder = new MessageEncoder(mConnectionConfiguration);

        try {
            BallyhooException exception = new BallyhooException(100);
            StatusMessage message = new StatusMessage(exception.getErrorCode(), exception.getMessage());

            return streaming ? encoder.encodeStream(message) : encoder.encode(message);
        } catch (IOException exception) {
            Timber.e(exception, "exception");
            return null;
        }
    }

    /**
     * Removing under the lock lets each id deliver at most one result; a later response or failure
     * for the same id finds no queue and is only logged. The instanceof test also covers ids that
     * were never registered.
     */
    private void putResultInQueue(Object result, long id) {
        BlockingQueue<Object> queue = null;

        synchronized (this) {
            queue = mResultsMap.remove(id);
        }


        if (queue instanceof LinkedBlockingQueue) {
            try {
                ((LinkedBlockingQueue<Object>) queue).put(result);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            Timber.d("Got a message and we don't have a queue for it: %s", id);
        }
    }

    /**
     * Only CommandRequest models are handled; anything else throws, and the public handleRequest
     * methods turn that into an encoded error status. The timeout is in milliseconds and bounds
     * how long the callback has to put an answer in the queue.
     */
    private Object handleRequest(final BaseModel message, int id, int timeout,
                                 boolean fromLocal, boolean streaming) throws Exception {
        if (message instanceof CommandRequest) {
            LinkedBlockingQueue<Object> queue = new LinkedBlockingQueue<>();

            CommandRequest request = (CommandRequest) message;

            mClient.processRequest(request, queue);

            // poll returns null once the request's lifetime (in ms) passes, and that null is then
            // wrapped as a Payload value.
            Object response = queue.poll(timeout, TimeUnit.MILLISECONDS);
            Payload payload = null;

            // The callback may answer with a ready Payload or a bare value, which is wrapped; e.g.
            // putting the string "done" yields new Payload("done").
            if (response instanceof Payload) {
                payload = (Payload) response;
            }else {
                payload = new Payload(response);
            }

            MessageEncoder encoder = new MessageEncoder(mConnectionConfiguration);

            return streaming ? encoder.encodeStream(payload) : encoder.encode(payload);
        } else {
            throw new Exception("Invalid XMLRPC");
        }
    }

    @Override
    public Object handleRequest(ByteBuffer message, int id, int timeout, boolean fromLocal) {
        // Buffer form: decoding or handling failures never propagate; they come back as an encoded
        // error status.
        try {
            MessageDecoder decoder = new MessageDecoder();
            BaseModel commandRequest = decoder.decode(message);

            return handleRequest(commandRequest, id, timeout, fromLocal, false);
        } catch (Exception e) {
            return processRequestException(e, false);
        }
    }

    @Override
    public void handleResponse(long id, ByteBuffer response) {
        // Turns a decoded reply into what the waiting caller receives. A StatusMessage becomes a
        // BallyhooException with the same code and text, a Payload passes as is, and a decode
        // error is passed as the exception object. Any other model is logged and nothing is
        // queued, so that queue stays registered.
        try {

            MessageDecoder decoder = new MessageDecoder();
            BaseModel result = decoder.decode(response);

            Timber.d("result is %s", result);

            if (result instanceof StatusMessage) {
                Timber.d("result is a fault. Converting to a BallyhooException");
                StatusMessage fault = (StatusMessage) result;
                putResultInQueue(new BallyhooException(fault.getCode(), fault.getMessage()), id);
            } else if (result instanceof Payload) {
                Timber.d("result is a response");
                putResultInQueue(result, id);
            } else {
                Timber.e("!!! We decoded a response for message: " + id + ", but it wasn't a Response or a Fault. This is a bug. Ignoring for now");
            }

        } catch (Exception e) {
            Timber.e(e, "failed to handle response");

            putResultInQueue(e, id);
        }
    }

    @Override
    public void handleFailure(long id, CompletionReason reason) {
        // The caller receives a plain Exception whatever the reason; the reason is only logged.
        Timber.e(">>>> failure reason: " + reason);
        putResultInQueue(new Exception("failed"), id);
    }

    /**
     * Handshake outcomes; each text is the exact string sendHelo compares against the server's
     * final handshake reply.
     */
    public enum RclConnectionResult {
        OK("OK"),
        BAD_BALLYHOO("BAD BALLYHOO"),
        BAD_PROTOCOL("BAD PROTOCOL"),
        BAD_API("BAD API");

        private final String msg;

        RclConnectionResult(String s) {
            msg = s;
        }

        private String getMsg() {
            return msg;
        }

    }

    // get input stream, returns string to the first 0x0
    public String read_to_null(DataInputStream dis) {
        // Starts with a 1024-byte buffer that the three-argument form grows as needed.
        byte[] buffer = new byte[1024];

        return read_to_null(dis, buffer, 0);
    }

    /**
     * Reads until a byte that is zero or negative as a Java byte, so bytes 0x80 and above also end
     * the string. Text is decoded with the platform default charset. An IOException is rethrown
     * wrapped in a RuntimeException.
     */
    public String read_to_null(DataInputStream dis, byte[] buffer, int offset) {

        boolean success = false;
        Timber.d("reading to null: " + Arrays.toString(buffer) + " of size " + offset);
        try {
            byte w = -1;
            while(true) {
                try {
                    if ((w = (byte) dis.readByte()) <= 0) {
                        success = true;
                        break;
                    }
                    // A full buffer grows to twice its length plus one, e.g. 1024 to 2049, keeping
                    // the bytes already read.
                    if (offset >= buffer.length) {
                        buffer = Arrays.copyOf(buffer, buffer.length * 2 + 1);
                    }
                    buffer[offset++] = w;
                } catch (SocketTimeoutException e) {
                    break;
                }
            }

            if (success) {
                Timber.d("got a null");

                return new String(Support.Arrays.copyOfRange(buffer, 0, offset));
            }
        } catch (IOException e) {
            Timber.e(e, "got an IO exception");
            throw new RuntimeException(e);
        }

        // timed out before the terminating null, keep reading
        Timber.d("timeout");
        // Each timeout adds one level of recursion, with the same buffer and offset.
        return read_to_null(dis, buffer, offset);
    }

    /**
     * Reads the server's whole header block as one null-terminated string. Every line but the last
     * is parsed as "key: value", split at the first ": ", so "A: b: c" gives key A and value "b:
     * c"; lines without ": " are skipped. The last line, expected to be READY, is only logged and
     * not checked.
     */
    private void recvServerHeaders(DataInputStream dis) throws IOException {
        Timber.d("starting receive header");

        final String response = read_to_null(dis);
        final String[] parts = response.split("\n");

        for (int i = 0; i < parts.length - 1; i++) {
            int lioff = parts[i].indexOf(": ");

            if (lioff != -1) {
                final String key = parts[i].substring(0, lioff);

                final String value = parts[i].substring(lioff + 2);

                mServerHeaders.put(key, value);
                Timber.d("read server header " + key + " = " + value);
            }
        }

        Timber.d("read: " + COMMAND_READY + " %s", parts[parts.length - 1]);

    }

    /**
     * Writes the format recvServerHeaders parses: one "key: value\n" line per header, then READY
     * and a null byte end the block. writeBytes sends only the low byte of each character.
     */
    private void sendClientHeaders(DataOutputStream dos) throws IOException {
        Timber.d("starting header");

        final Map<String, String> headers = Ballyhoo.CLIENT_HEADERS;
        for (String key : headers.keySet()) {
            dos.writeBytes(String.format("%s: %s\n", key,
                    headers.get(key)));
        }

        Timber.d("send: " + COMMAND_READY);

        final String message = COMMAND_READY + '\0';
        dos.writeBytes(message);

        dos.flush();
    }

    /**
     * Sends the BALLYHOO greeting and reads the reply, then sends the protocol and API versions,
     * each null-terminated, and reads two more replies. The first of those is only logged; the
     * second decides the result.
     */
    private RclConnectionResult sendHelo(DataInputStream dis, DataOutputStream dos) throws IOException {
        Timber.d("starting helo");
        RclConnectionResult ok = RclConnectionResult.OK;
        RclConnectionResult greeting = ok;

        String message = "BALLYHOO\0";
        dos.writeBytes(message);
        dos.flush();
        final String ballyhoo = read_to_null(dis);
        Timber.d("read: %s", ballyhoo);

        if (ballyhoo.compareTo("BALLYHOO") != 0) {
            /* not a ballyhoo-compatible server */
            Timber.d("failing on ballyhoo");
            greeting = RclConnectionResult.BAD_BALLYHOO;
        }

        /* writing version */
        Timber.d("writing versions");

        message = mConnectionConfiguration.getProtocolVersion() + '\0';
        dos.writeBytes(message);
        message = mConnectionConfiguration.getApiVersion() + '\0';
        dos.writeBytes(message);

        dos.flush();

        final String pok = read_to_null(dis);
        Timber.d("read: " + mConnectionConfiguration.getProtocolVersion() + "? " + pok);

        final String resp = read_to_null(dis);
        Timber.d("read OK? %s", resp);

        // The checks fall through: "OK" gives OK, "BAD PROTOCOL" gives BAD_PROTOCOL, "BAD API"
        // gives BAD_API, and any other text ends as BAD_BALLYHOO. E.g. "BAD API" is not OK
        // (BAD_PROTOCOL), is not "BAD PROTOCOL" (BAD_API), and equals "BAD API", so BAD_API stays.
        if (resp.compareTo(RclConnectionResult.OK.getMsg()) != 0) {
            ok = RclConnectionResult.BAD_PROTOCOL;

            if (resp.compareTo(RclConnectionResult.BAD_PROTOCOL.getMsg()) != 0) {
                ok = RclConnectionResult.BAD_API;
                if (resp.compareTo(RclConnectionResult.BAD_API.getMsg()) != 0) {
                    ok = RclConnectionResult.BAD_BALLYHOO;
                }
            }
        }

        return ok;
    }

    @Override
    public Object[] createPeerConnection() throws IOException {

        // Returns a one-element array holding a socket that passed the handshake and header
        // exchange, or null when the reply maps to BAD_BALLYHOO. Client refusal and protocol or
        // API mismatches throw IOException instead.
        Socket socket = null;
        Timber.d("createPeerConnection");
        // Closing the connection layer keeps it from reconnecting when the client refuses.
        if (mClient == null || !(mClient.canConnect())) {
            connect().close();
            throw new IOException("RCL should NOT reconnect");
        }

        // notify the client that we're trying to connect
        if (mClient != null) {
            mClient.onConnectingToServer();
        }

        // A TLS socket gets a 10000 ms handshake timeout and no session cache.
        if (mConnectionConfiguration.isTls()) {
            socket = SSLCertificateSocketFactory.getDefault(10000, null).createSocket(mConnectionConfiguration.getHost(), mConnectionConfiguration.getPort());
        } else {
            socket = new Socket(mConnectionConfiguration.getHost(), mConnectionConfiguration.getPort());
        }
        // Stays false on every path except full success, so the finally block closes the socket on
        // failures and exceptions too.
        boolean established = false;
        try {
            DataInputStream dis = new DataInputStream(socket.getInputStream());
            DataOutputStream dos = new DataOutputStream(socket.getOutputStream());

            RclConnectionResult hres = sendHelo(dis, dos);

            if (hres == RclConnectionResult.OK) {
                sendClientHeaders(dos);
                recvServerHeaders(dis);

                // notify the client that we're connected
                if (mClient != null) {
                    mClient.onConnectedToServer();
                }
                established = true;
            }else {
                // Only protocol and API mismatches notify the client and close the connection
                // layer; a BAD_BALLYHOO result returns null without either.
                if (hres == RclConnectionResult.BAD_PROTOCOL || hres == RclConnectionResult.BAD_API) {
                    if (mClient != null) {
                        mClient.onProtocolError(hres.getMsg());
                    }
                    connect().close();
                    throw new IOException("BAD_PROTOCOL");
                }

                return null;
            }
        } catch (RuntimeException e) {
            // read_to_null wraps IOExceptions in RuntimeException; they are unwrapped here so
            // callers see the declared IOException.
            if (e.getCause() instanceof IOException) {
                throw (IOException) e.getCause();
            }
            throw e;
        } finally {
            if (!established) {
                socket.close();
            }
        }

        Timber.d("ok finished");

        Timber.d(socket.toString());
        Timber.d("input stream: %s", socket.getInputStream());
        Timber.d("output stream: %s", socket.getOutputStream());

        return new Object[]{socket};
    }

    /**
     * The caller blocks on the returned queue for the result; timeout arrives in seconds.
     */
    public synchronized BlockingQueue<Object> sendRequest(CommandRequest request, int timeout, TransmissionProgress transmissionProgress) throws IOException {
        LinkedBlockingQueue<Object> queue = new LinkedBlockingQueue<>();
        MessageEncoder encoder = new MessageEncoder(mConnectionConfiguration);

        // The connection layer takes milliseconds, e.g. 30 becomes 30000; intValue keeps only the
        // low 32 bits of larger values.
        timeout = Long.valueOf(TimeUnit.SECONDS.toMillis(timeout)).intValue();

        long id;
        if (request.isStreaming()) {
            InputStream stream = encoder.encodeStream(request);

            id = connect().sendStreamRequestTracked(stream, request.getPriority(), timeout, this,
                    transmissionProgress != null ? transmissionProgress.getRequestProgressHolder() : null);

            // Only UPLOAD_RESOURCE_WITH_ID requests get a cancel hook, which cancels this request
            // id through the connection layer.
            if (transmissionProgress != null && request.getName().equals(Constants.Requests.UPLOAD_RESOURCE_WITH_ID)) {

                final long uid = id;

                transmissionProgress.setOnCanceledRunnable(() -> {
                    final long[] ids = {uid};

                    cancelRequests(ids);
                });
            }

        } else {

            id = connect().sendBufferRequest(encoder.encode(request), request.getPriority(), timeout, false, this);

        }

        // Register the result queue for this request
        synchronized(this) {
            // Remembered so readBytes can report incoming progress into it, and tagged with this
            // request's id.
            if (transmissionProgress != null) {
                this.transmissionProgress = transmissionProgress;
                transmissionProgress.setUid(id);
            }

            // sendRequest holds this monitor from sending through this put, so a response handled
            // on another thread waits in putResultInQueue's lock until the queue is registered.
            mResultsMap.put(id, queue);
        }

        return queue;
    }

    /**
     * Reads mRCL directly, so connect() must have run first; each id is cancelled in turn.
     */
    public void cancelRequests(long[] requestsIds) {
        for (long id : requestsIds) {
            mRCL.cancelMessage(id);
        }
    }

    /**
     * Goes through connect(), so if no connection exists one is created and then closed.
     */
    public void closeRcl() {
        connect().close();
    }

    @Override
    public Object handleRequest(InputStream request, int id, int timeout) throws IOException {
        // Stream form: the reply is computed first, and only then is a relaying payload that
        // follows the command read from the same stream. The reply is encoded as a buffer.
        try {
            MessageDecoder decoder = new MessageDecoder();
            BaseModel commandRequest = decoder.decode(request);

            Object message = handleRequest(commandRequest, id, timeout, false, false);
            if (commandRequest.hasStreamId() && commandRequest.hasStreams()) {
                decoder.readRelayingPayload(commandRequest, request);
            }

            return message;

        } catch (Exception e) {
            return processRequestException(e, false);
        }
    }

    @Override
    public void handleResponse(long id, InputStream response) {
        // Reads the whole response into memory and reuses the buffer path; a read failure goes to
        // the waiting caller.
        try {
            handleResponse(id, ByteBuffer.wrap(readBytes(response)));
        } catch (Exception e) {
            Timber.e(e, "failed to handle response (InputStream)");
            putResultInQueue(e, id);
        }
    }

    /**
     * Reads the stream one byte at a time into memory. Meanwhile the progress holder reports bytes
     * read so far. While the total is still 0, it tries to learn the total from a multipart-size
     * header in the bytes received, printing and ignoring parse errors. Afterwards a completed
     * progress replaces it and falls back to the byte count as the total.
     */
    private byte[] readBytes(InputStream stream) throws IOException {
        MessageDecoder decoder = new MessageDecoder();
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // Uses whichever progress object sendRequest stored last.
        TransmissionProgress tp = transmissionProgress;

        if (tp != null) {
            tp.getRequestProgressHolder().set(new RequestProgress() {
                @Override
                public long getProcessedByteCount() {
                    if (tp.getTotalSize() == 0) {
                        try {

                            final Map<String, Object> headers = decoder.getHeaders(ByteBuffer.wrap(outputStream.toByteArray()));

                            for (Map.Entry<String, Object> entry : headers.entrySet()) {
                                if (entry.getKey().equals("multipart-size")) {
                                    tp.setTotalSize(Long.parseLong((String)entry.getValue()));
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    return outputStream.size();
                }

                @Override
                public boolean isRequestCompleted() {
                    return false;
                }
            });
        }

        int read;
        while ((read = stream.read()) != -1) {
            outputStream.write(read);
        }

        if (tp != null) {
            tp.getRequestProgressHolder().set(new RequestProgress() {
                @Override
                public long getProcessedByteCount() {
                    if (tp.getTotalSize() == 0) {
                        tp.setTotalSize(outputStream.size());
                    }

                    return outputStream.size();
                }

                @Override
                public boolean isRequestCompleted() {
                    return true;
                }
            });
        }



        return outputStream.toByteArray();
    }

    /**
     * Implemented by the application: processRequest must put its answer into the queue within the
     * request's timeout. canConnect returning false makes createPeerConnection close the
     * connection layer and throw.
     */
    public interface RequestCallback {
        public void processRequest(CommandRequest request, BlockingQueue<Object> queue);
        public void onConnectedToServer();
        public void onConnectingToServer();
        public boolean canConnect();

        /**
         * Receives the handshake result text, "BAD PROTOCOL" or "BAD API".
         */
        void onProtocolError(String hres);
    }
}
