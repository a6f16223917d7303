/*
 * Robolectric tests that run a TestClient against a local AccountServer and check decoded replies,
 * faults mapped to exceptions, server calls into the client's handler methods, large and streamed
 * bodies, broken connections and reconnects. setUp starts a server with one user and a client, and
 * tearDown stops both. call sends a request and waits until its Deferred settles.
 */
package com.renvevex.libballyhooj.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.renvevex.libballyhooj.R;
import com.renvevex.libballyhooj.comm.models.BaseModel;
import com.renvevex.libballyhooj.comm.models.CommandRequest;
import com.renvevex.libballyhooj.comm.models.Payload;
import com.renvevex.libballyhooj.deferred.Callback;
import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.exceptions.BallyhooException;
import com.renvevex.libballyhooj.exceptions.BallyhooExceptionDB;
import com.renvevex.libballyhooj.utils.Utils;
import com.renvevex.stubs.server.AccountServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClientServerTest {
    static final String API_KEY = "test-key";

    /** A client as GaldrClient builds one: its listener is set after construction. */
    public static class TestClient extends Client {
        final AtomicInteger connectAttempts = new AtomicInteger();
        final List<Object> changedUsers = new ArrayList<>();
        /**
         * volatile because a server handler may clear it on another thread while the client reads
         * it in canConnect.
         */
        volatile boolean allowConnect = true;
        /**
         * Null until a test sets it. onConnectingToServer and onProtocolError append to it, so
         * either one firing before then would throw NullPointerException.
         */
        List<String> listener;

        TestClient(int port, String apiVersion) {
            super(new ConnectionConfiguration("127.0.0.1", port, false, "401", apiVersion, API_KEY));
        }

        @Override
        public boolean canConnect() {
            connectAttempts.incrementAndGet();
            return allowConnect;
        }

        @Override
        public void onConnectingToServer() {
            listener.add("connecting");
        }

        @Override
        public void onProtocolError(String error) {
            listener.add(error);
        }

        /**
         * Runs when the server calls user_changed; it records the account's name and answers true.
         */
        private Boolean remoteUserChanged(CommandRequest request, HashMap<String, Object> account) {
            changedUsers.add(account.get("name"));
            return true;
        }

        /**
         * Runs for user_renamed. String concatenation turns a null times into "null", which the
         * test sees as "Ann null".
         */
        private Boolean remoteUserRenamed(CommandRequest request, String name, Integer times) {
            changedUsers.add(name + " " + times);
            return true;
        }

        /**
         * Answers user_wait with a Deferred that nothing here resolves, which leaves the server's
         * call open.
         */
        private Deferred remoteUserWait(CommandRequest request) {
            return new Deferred();
        }

        private Boolean remoteUserLoggedOut(CommandRequest request) {
            throw new IllegalStateException("not signed in");
        }
    }

    AccountServer server;
    TestClient client;

    @Before
    public void setUp() throws Exception {
        server = new AccountServer(0, API_KEY);
        server.addUser("ann@example.com", "secret", "Ann");
        client = new TestClient(server.getPort(), AccountServer.API_VERSION);
        // The creating task goes on for a while before it sets the listener.
        Thread.sleep(100);
        // Set only after the client exists, so the first test can check that the first connect
        // attempt still reports to this list.
        client.listener = new ArrayList<>();
    }

    @After
    public void tearDown() {
        client.stop();
        server.close();
    }

    private Object call(String name, Object... args) throws Throwable {
        return call(new CommandRequest(name, args));
    }

    /**
     * Sends the request through doRemoteMethod, with 120 as given, and records the payload's value
     * or the error, whichever block the Deferred runs. It then rethrows an error unchanged, so
     * tests catch the exception type itself. A reply whose value is null looks like no reply and
     * ends in the timeout.
     */
    private Object call(CommandRequest request) throws Throwable {
        Deferred deferred = client.doRemoteMethod(request, 120);
        AtomicReference<Object> value = new AtomicReference<>();
        AtomicReference<Throwable> error = new AtomicReference<>();
        // The cast fixes the lambda's type as a Callback of Payload; both blocks return what they
        // receive.
        deferred.addBlocks((Callback<Payload<?>>) p -> {
            value.set(p.getValue());
            return p;
        }, e -> {
            error.set(e);
            return e;
        });
        waitFor(() -> value.get() != null || error.get() != null);
        if (error.get() != null)
            throw error.get();
        return value.get();
    }

    /**
     * Polls every 10 ms for up to 30 seconds, idling Robolectric's main looper on each pass so
     * that work queued there runs.
     */
    private static void waitFor(Supplier<Boolean> done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        while (!done.get()) {
            if (System.currentTimeMillis() > deadline)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void callGetsItsReplyDecoded() throws Throwable {
        // user_authenticate answers with an array whose first element is what user_get_info takes.
        Object[] tokens = (Object[]) call("user_authenticate", "ann@example.com", "secret", "device-1");
        Map<?, ?> info = (Map<?, ?>) call("user_get_info", tokens[0]);

        assertEquals("Ann", info.get("name"));
        assertTrue(((Map<?, ?>) info.get("avatar")).get("timestamp") instanceof Date);
        // The first attempt already sees the listener that was set after construction.
        assertEquals(1, client.connectAttempts.get());
        assertEquals(List.of("connecting"), client.listener);
    }

    @Test
    public void faultBecomesTheMappedException() throws Throwable {
        // A wrong password draws a server fault, which call rethrows. The fault must map to the
        // authentication-failed entry, and its string resource must resolve to the expected text.
        try {
            call("user_authenticate", "ann@example.com", "wrong", "device-1");
            throw new AssertionError("no fault");
        } catch (BallyhooException e) {
            assertTrue(BallyhooExceptionDB.isAuthFailedException(e));
            assertEquals(R.string.AUTHENTICATION_FAILED_201, BallyhooExceptionDB.getDescription(e));
            assertEquals("Authentication failed",
                    RuntimeEnvironment.getApplication().getString(BallyhooExceptionDB.getDescription(e)));
        }
    }

    @Test
    public void serverCallReachesTheRemoteHandler() throws Throwable {
        call("user_authenticate", "ann@example.com", "secret", "device-1");
        HashMap<String, Object> account = server.users.get(1);

        // The call from the server's first session reaches remoteUserChanged on the client, and
        // its true comes back as the future's value.
        CompletableFuture<Object> answer = server.sessions.get(0).call("user_changed", account);
        waitFor(answer::isDone);

        assertEquals(true, answer.get());
        assertEquals(List.of("Ann"), client.changedUsers);

        // A nil for a parameter that is no string still finds its handler.
        CompletableFuture<Object> renamed = server.sessions.get(0).call("user_renamed", "Ann", null);
        waitFor(renamed::isDone);
        assertEquals(true, renamed.get());
        assertEquals(List.of("Ann", "Ann null"), client.changedUsers);
    }

    @Test
    public void failingRemoteHandlerAnswersWithAGenericFault() throws Throwable {
        call("user_authenticate", "ann@example.com", "secret", "device-1");

        // remoteUserLoggedOut throws IllegalStateException, yet the error that reaches the server
        // carries the generic error code. join wraps that BallyhooException in a
        // CompletionException.
        CompletableFuture<Object> answer = server.sessions.get(0).call("user_logged_out");
        waitFor(answer::isDone);

        try {
            answer.join();
            throw new AssertionError("no fault");
        } catch (CompletionException e) {
            assertEquals(BallyhooException.ERROR_CODE_GENERIC_EXCEPTION,
                    ((BallyhooException) e.getCause()).getErrorCode());
        }
    }

    @Test
    public void unansweredServerCallHoldsTheClientOnlyForItsLifetime() throws Throwable {
        Object[] tokens = (Object[]) call("user_authenticate", "ann@example.com", "secret", "device-1");
        // Set before the server calls user_wait, which is never answered. The test expects the
        // client to still answer user_get_info below.
        server.callLifetimeMs = 500;

        server.sessions.get(0).call("user_wait");

        assertEquals("Ann", ((Map<?, ?>) call("user_get_info", tokens[0])).get("name"));
    }

    @Test
    public void largeBodyCrossesManyFramesIntact() throws Throwable {
        server.handle("echo", (session, request) -> request.getArgs()[0]);
        // 100 KiB, or 102400 bytes, of random data from the fixed seed 7, so a failure repeats
        // with the same data.
        byte[] body = new byte[100 * 1024];
        new Random(7).nextBytes(body);

        // The cast passes the whole array as the one argument, and echo returns it for a
        // byte-by-byte comparison.
        assertArrayEquals(body, (byte[]) call("echo", (Object) body));
    }

    @Test
    public void streamedFilePartArrivesIntact() throws Throwable {
        server.handle("upload", (session, request) -> {
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            Utils.transferTo(request.getStreams()[0], file);
            return new Object[] {request.getArgs()[0], file.toByteArray()};
        });
        byte[] file = new byte[50 * 1024];
        new Random(3).nextBytes(file);
        // The body itself spans several chunks too.
        String name = new BigInteger(60000, new Random(9)).toString(36);
        CommandRequest upload = new CommandRequest("upload", new Object[] {name},
                new InputStream[] {new ByteArrayInputStream(file)});

        Object[] reply = (Object[]) call(upload);

        assertEquals(name, reply[0]);
        assertArrayEquals(file, (byte[]) reply[1]);
    }

    /** The message as a connection gives it that breaks ten bytes before the end. */
    private static InputStream breaking(InputStream message) throws IOException {
        // Reads the whole message, replays all but its last 10 bytes and then fails every further
        // read, so the reader breaks inside the message rather than at its end.
        byte[] bytes = message.readAllBytes();
        return new SequenceInputStream(new ByteArrayInputStream(bytes, 0, bytes.length - 10), new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("connection lost");
            }
        });
    }

    @Test
    public void aConnectionThatBreaksInAFilePartFailsTheMessageAndTheRelayedStream() throws Throwable {
        MessageEncoder encoder = new MessageEncoder(new ConnectionConfiguration("127.0.0.1", 1, false, "401", "1", API_KEY));
        byte[] file = new byte[1000];
        CommandRequest upload = new CommandRequest("upload", new Object[] {"a"}, new InputStream[] {new ByteArrayInputStream(file)});
        // Cut 10 bytes short, the message ends inside the 1000-byte file part, and decode reports
        // it incomplete.
        assertThrows(MessageDecoder.IncompleteMessageException.class,
                () -> new MessageDecoder().decode(breaking(encoder.encodeStream(upload))));

        CommandRequest relayed = new CommandRequest("relay", new Object[] {"a"}, new InputStream[] {new ByteArrayInputStream(file)});
        // With a stream id, decode returns the request despite the break. The IOException appears
        // only when the request's stream is read after readRelayingPayload.
        relayed.putExtra(BaseModel.STREAM_ID_KEY, "stream-1");
        InputStream pipe = breaking(encoder.encodeStream(relayed));
        MessageDecoder decoder = new MessageDecoder();
        BaseModel request = decoder.decode(pipe);
        decoder.readRelayingPayload(request, pipe);
        assertThrows(IOException.class, () -> request.getStreams()[0].readAllBytes());
    }

    @Test
    public void droppedConnectionResendsThePendingRequest() throws Throwable {
        AtomicInteger calls = new AtomicInteger();
        // The first call closes its session before answering, so the client has to reconnect and
        // resend. The second call answers "done", which makes 2 calls.
        server.handle("flaky", (session, request) -> {
            if (calls.incrementAndGet() == 1)
                session.close();
            return "done";
        });

        assertEquals("done", call("flaky"));
        assertEquals(2, calls.get());
    }

    @Test
    public void refusedReconnectFailsThePendingRequestAtOnce() throws Throwable {
        // Forbids reconnecting and then drops the session, so the client's second canConnect
        // returns false. The first connection plus this refused one make 2 attempts.
        server.handle("drop", (session, request) -> {
            client.allowConnect = false;
            session.close();
            return "never";
        });
        try {
            call("drop");
            throw new AssertionError("no failure");
        } catch (BallyhooException e) {
            throw e;
        } catch (Exception e) {
            assertEquals("failed", e.getMessage());
        }
        assertEquals(2, client.connectAttempts.get());
    }

    @Test
    public void protocolErrorFailsThePendingRequestAtOnce() throws Throwable {
        client.stop();
        client = new TestClient(server.getPort(), "999");
        client.listener = new ArrayList<>();
        try {
            call("user_get_info", "token");
            throw new AssertionError("no failure");
        } catch (BallyhooException e) {
            throw e;
        } catch (Exception e) {
            assertEquals("failed", e.getMessage());
        }
        // The client reports connecting and then "BAD API" through onProtocolError, and the
        // pending call has already failed without a retry.
        assertEquals(List.of("connecting", "BAD API"), client.listener);
    }
}
