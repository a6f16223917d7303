// Replacement for the SDK's servers (stand-in): the text handshake, CMF frames, RCL messages and XML-RPC calls dispatched by name, over plain TCP.
package com.renvevex.stubs.server;

import com.renvevex.libballyhooj.comm.ConnectionConfiguration;
import com.renvevex.libballyhooj.comm.MessageDecoder;
import com.renvevex.libballyhooj.comm.MessageEncoder;
import com.renvevex.libballyhooj.comm.models.BaseModel;
import com.renvevex.libballyhooj.comm.models.CommandRequest;
import com.renvevex.libballyhooj.comm.models.Payload;
import com.renvevex.libballyhooj.comm.models.StatusMessage;
import com.renvevex.libballyhooj.exceptions.BallyhooException;
import com.renvevex.libballyhooj.exceptions.ExceptionMarshaller;
import com.renvevex.libballyhooj.utils.Utils;
import com.renvevex.librcl.CompletionReason;
import com.renvevex.librcl.ReliableConnection;
import com.renvevex.librcl.RequestLogger;
import com.renvevex.librcl.ResponseCallback;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

import javax.net.ssl.SSLContext;

import timber.log.Timber;

/**
 * Accepts clients on 127.0.0.1 and answers their calls from the dispatch table. Subclasses fill the
 * table with handle(name, handler) and keep their own state.
 */
public class BallyhooServer implements Closeable {
    public static final String PROTOCOL = "401";
    /** Method not found, as the client itself answers. */
    public static final int INVALID_METHOD = 401;
    public static final int AUTHENTICATION_FAILED = 201;

    public interface Handler {
        Object handle(Session session, CommandRequest request) throws Exception;
    }

    public final Map<String, Handler> handlers = new ConcurrentHashMap<>();
    /** How long a call to a client waits for its answer. */
    public volatile int callLifetimeMs = 30000;
    public final List<Session> sessions = new ArrayList<>();
    private final String apiVersion;
    /** The API keys that calls may carry. */
    public final Set<String> apiKeys = ConcurrentHashMap.newKeySet();
    private final ServerSocket serverSocket;
    private final ConnectionConfiguration config;

    public BallyhooServer(int port, String apiVersion, String apiKey) throws IOException {
        this(port, apiVersion, apiKey, null);
    }

    /** With tls set, clients connect over TLS with the certificate of its key manager. */
    public BallyhooServer(int port, String apiVersion, String apiKey, SSLContext tls) throws IOException {
        this.apiVersion = apiVersion;
        apiKeys.add(apiKey);
        serverSocket = tls == null ? new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))
                : tls.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        config = new ConnectionConfiguration("127.0.0.1", getPort(), false, PROTOCOL, apiVersion, apiKey);
        Thread acceptor = new Thread(this::acceptLoop, "server on " + getPort());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void handle(String name, Handler handler) {
        handlers.put(name, handler);
    }

    /** Calls name on every connected client that matches; answers and failures are only logged. */
    public void push(Predicate<Session> to, String name, Object... args) {
        List<Session> open;
        synchronized (sessions) {
            open = new ArrayList<>(sessions);
        }
        for (Session s : open) {
            if (!to.test(s))
                continue;
            try {
                s.call(name, args).whenComplete((value, error) -> {
                    if (error != null)
                        Timber.w(error, "%s failed", name);
                });
            } catch (IOException e) {
                Timber.w(e, "%s not sent", name);
            }
        }
    }

    @Override
    public void close() {
        try {
            serverSocket.close();
        } catch (IOException e) {
            // already closed
        }
        List<Session> open;
        synchronized (sessions) {
            open = new ArrayList<>(sessions);
            sessions.clear();
        }
        for (Session s : open)
            s.close();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                new Thread(() -> open(socket), "handshake").start();
            } catch (IOException e) {
                Timber.d("server socket closed: %s", e.getMessage());
            }
        }
    }

    private void open(Socket socket) {
        try {
            if (!handshake(socket.getInputStream(), socket.getOutputStream())) {
                socket.close();
                return;
            }
            Session session = new Session(socket);
            synchronized (sessions) {
                if (!session.closed.get())
                    sessions.add(session);
            }
        } catch (IOException e) {
            Timber.w(e, "handshake failed");
            try {
                socket.close();
            } catch (IOException ignored) {
                // nothing to do
            }
        }
    }

    /**
     * BALLYHOO, then versions, then the client's header lines ending in READY; the server answers
     * each step. Reads go byte by byte so no frame byte is taken early.
     */
    private boolean handshake(InputStream in, OutputStream out) throws IOException {
        if (!"BALLYHOO".equals(readToNull(in)))
            return false;
        writeNullTerminated(out, "BALLYHOO");
        String protocol = readToNull(in);
        String api = readToNull(in);
        writeNullTerminated(out, protocol);
        if (!PROTOCOL.equals(protocol)) {
            writeNullTerminated(out, "BAD PROTOCOL");
            return false;
        }
        if (!apiVersion.equals(api)) {
            writeNullTerminated(out, "BAD API");
            return false;
        }
        writeNullTerminated(out, "OK");
        String[] lines = readToNull(in).split("\n");
        if (!"READY".equals(lines[lines.length - 1]))
            return false;
        writeNullTerminated(out, "Server: replacement\nREADY");
        return true;
    }

    private static String readToNull(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) > 0)
            buffer.write(b);
        if (b < 0)
            throw new IOException("closed during handshake");
        return new String(buffer.toByteArray(), StandardCharsets.US_ASCII);
    }

    private static void writeNullTerminated(OutputStream out, String text) throws IOException {
        out.write((text + '\0').getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    /**
     * Runs the handler for the call; a thrown exception becomes the fault that
     * ExceptionMarshaller makes of it.
     */
    Object dispatch(Session session, BaseModel message) {
        try {
            if (!(message instanceof CommandRequest))
                throw new BallyhooException(INVALID_METHOD, "not a call");
            CommandRequest request = (CommandRequest) message;
            if (!apiKeys.contains(String.valueOf(request.getExtra(ConnectionConfiguration.API_KEY_HEADER))))
                throw new BallyhooException(AUTHENTICATION_FAILED, "bad API key");
            Handler handler = handlers.get(request.getName());
            if (handler == null)
                throw new BallyhooException(INVALID_METHOD, "no method " + request.getName());
            return handler.handle(session, request);
        } catch (Exception e) {
            return ExceptionMarshaller.dump(e);
        }
    }

    /** One connected client. */
    public class Session implements RequestLogger {
        public final Socket socket;
        public final ReliableConnection rcl;
        /** Free for handlers, e.g. the id of the user who signed in here. */
        public volatile Object owner;
        private final AtomicBoolean closed = new AtomicBoolean();

        Session(Socket socket) throws IOException {
            this.socket = socket;
            rcl = new ReliableConnection(new FilterInputStream(new BufferedInputStream(socket.getInputStream())) {
                // The connection closes its input when the client goes away.
                @Override
                public void close() {
                    Session.this.close();
                }
            }, socket.getOutputStream(), "client " + socket.getPort(), this, 4);
        }

        /**
         * Calls the client's remote handler; the future gets its value, or the fault as a
         * BallyhooException.
         */
        public CompletableFuture<Object> call(String name, Object... args) throws IOException {
            return call(new CommandRequest(name, args));
        }

        /** As call(name, args), with the request's own headers; its stream part is sent as it is read. */
        public CompletableFuture<Object> call(CommandRequest request) throws IOException {
            CompletableFuture<Object> result = new CompletableFuture<>();
            MessageEncoder encoder = new MessageEncoder(config);
            ResponseCallback callback = new ResponseCallback() {
                @Override
                public void handleResponse(long uid, ByteBuffer response) {
                    try {
                        BaseModel reply = new MessageDecoder().decode(response);
                        if (reply instanceof StatusMessage) {
                            StatusMessage fault = (StatusMessage) reply;
                            result.completeExceptionally(new BallyhooException(fault.getCode(), fault.getMessage()));
                        } else {
                            result.complete(((Payload<?>) reply).getValue());
                        }
                    } catch (Exception e) {
                        result.completeExceptionally(e);
                    }
                }

                @Override
                public void handleResponse(long uid, InputStream response) {
                    try {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        Utils.transferTo(response, bytes);
                        handleResponse(uid, ByteBuffer.wrap(bytes.toByteArray()));
                    } catch (IOException e) {
                        result.completeExceptionally(e);
                    }
                }

                @Override
                public void handleFailure(long uid, CompletionReason reason) {
                    result.completeExceptionally(new IOException("call failed: " + reason));
                }
            };
            if (request.isStreaming())
                rcl.sendStreamRequest(encoder.encodeStream(request), 5, callLifetimeMs, callback);
            else
                rcl.sendBufferRequest(encoder.encode(request), 5, callLifetimeMs, false, callback);
            return result;
        }

        /** Drops the connection, as a network failure would. */
        public void close() {
            if (closed.getAndSet(true))
                return;
            synchronized (sessions) {
                sessions.remove(this);
            }
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
            new Thread(rcl::close, "close session").start();
        }

        @Override
        public Object[] createPeerConnection() throws IOException {
            throw new IOException("the server does not dial out");
        }

        @Override
        public Object handleRequest(ByteBuffer request, int priority, int timeout, boolean atomic) {
            try {
                return answer(new MessageDecoder().decode(request));
            } catch (Exception e) {
                Timber.w(e, "bad request");
                return encode(ExceptionMarshaller.dump(e));
            }
        }

        @Override
        public Object handleRequest(InputStream request, int priority, int timeout) throws IOException {
            try {
                MessageDecoder decoder = new MessageDecoder();
                BaseModel message = decoder.decode(request);
                Object result = dispatch(this, message);
                // A relayed stream part follows the call; it is read only now, into the stream
                // that the handler has handed on, and the answer waits for the handler's future.
                decoder.readRelayingPayload(message, request);
                return encode(result instanceof CompletableFuture ? settle((CompletableFuture<?>) result) : result);
            } catch (MessageDecoder.IncompleteMessageException | MessageDecoder.MalformedMessageException e) {
                throw new IOException(e);
            }
        }

        private Object settle(CompletableFuture<?> future) {
            try {
                return future.get();
            } catch (ExecutionException e) {
                return ExceptionMarshaller.dump(e.getCause() instanceof Exception ? (Exception) e.getCause() : e);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return ExceptionMarshaller.dump(e);
            }
        }

        private ByteBuffer answer(BaseModel message) throws IOException {
            return encode(dispatch(this, message));
        }

        private ByteBuffer encode(Object value) {
            try {
                // A handler gives a Payload of its own to send files with the reply.
                return new MessageEncoder(config).encode(value instanceof Payload ? (Payload<?>) value : new Payload<>(value));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
