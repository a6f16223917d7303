/*
 * Tests ChunkedConnection over a real loopback TCP socket pair: one connection enqueues messages
 * and the other reassembles them through a Callback2 collector. Two tests write raw frames
 * straight to the socket instead, to check that the receiver reports bad input through onFailure.
 * Each test registers every socket and connection it opens, so the @After method closes them.
 */
package com.renvevex.libcmf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;

public class ChunkedConnectionTest {

    /** Collects whole messages; an empty or canceled message arrives as null. */
    static class Collector implements ChunkedConnection.Callback2 {
        /**
         * Holds reassembled byte arrays or the marker string canceled, in arrival order.
         */
        final LinkedBlockingQueue<Object> messages = new LinkedBlockingQueue<>();
        final LinkedBlockingQueue<Throwable> failures = new LinkedBlockingQueue<>();
        final ByteArrayOutputStream current = new ByteArrayOutputStream();

        @Override public void onData(int id, int priority, ByteBuffer chunk, int offset, boolean end) {
            // A null chunk means the message was canceled, so any partial bytes are dropped.
            if (chunk == null) {
                current.reset();
                messages.add("canceled");
                return;
            }
            byte[] b = new byte[chunk.remaining()];
            chunk.get(b);
            current.write(b, 0, b.length);
            // Chunks accumulate in current until the end flag arrives, and the whole message is
            // then queued.
            if (end) {
                messages.add(current.toByteArray());
                current.reset();
            }
        }

        @Override public void onFailure(Throwable x) {
            // A null cause becomes a placeholder exception because LinkedBlockingQueue refuses
            // null elements.
            failures.add(x == null ? new Exception("closed") : x);
        }
    }

    private final List<AutoCloseable> open = new ArrayList<>();

    @After public void close() throws Exception {
        for (AutoCloseable c : open) c.close();
    }

    private Socket[] socketPair() throws Exception {
        // Port 0 picks a free port, and the backlog of one lets the client connect before accept
        // is called.
        ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
        open.add(server);
        Socket client = new Socket(server.getInetAddress(), server.getLocalPort());
        Socket accepted = server.accept();
        open.add(client);
        open.add(accepted);
        return new Socket[] { client, accepted };
    }

    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        // The pattern is i*31+7 truncated to a byte, for example 7, 38, 69 for the first three, so
        // misplaced bytes fail the comparison.
        for (int i = 0; i < n; i++) b[i] = (byte) (i * 31 + 7);
        return b;
    }

    @Test public void carriesMessagesInOrderAndIntact() throws Exception {
        Socket[] s = socketPair();
        Collector sink = new Collector();
        ChunkedConnection sender = new ChunkedConnection(s[0], new Collector());
        // The sender's own collector is never read, and the receiver is started before the sender.
        ChunkedConnection receiver = new ChunkedConnection(s[1], sink);
        open.add(sender);
        open.add(receiver);
        receiver.start();
        sender.start();

        byte[] small = bytes(100);
        byte[] exact = bytes(ChunkedConnection.MAX_CHUNK_PAYLOAD);
        // This size is 40 times the chunk payload constant plus 17, so the message does not end on
        // a chunk boundary.
        byte[] large = bytes(ChunkedConnection.MAX_CHUNK_PAYLOAD * 40 + 17);
        // All four messages share id 5 and must come out in the order they were enqueued.
        sender.enqueueBytes(5, small);
        sender.enqueueBytes(5, exact);
        sender.enqueueBytes(5, large);
        sender.enqueueBytes(5, new byte[0]);

        assertArrayEquals(small, (byte[]) sink.messages.poll(10, TimeUnit.SECONDS));
        assertArrayEquals(exact, (byte[]) sink.messages.poll(10, TimeUnit.SECONDS));
        assertArrayEquals(large, (byte[]) sink.messages.poll(10, TimeUnit.SECONDS));
        // an empty stream has nothing to send: the sender cancels it
        assertEquals("canceled", sink.messages.poll(10, TimeUnit.SECONDS));
    }

    @Test public void readerRefusesMalformedHeader() throws Exception {
        Socket[] s = socketPair();
        Collector sink = new Collector();
        ChunkedConnection receiver = new ChunkedConnection(s[1], sink);
        open.add(receiver);
        receiver.start();

        OutputStream raw = s[0].getOutputStream();
        // reserved flag bit set, length 1, id 1
        raw.write(new byte[] { (byte) 0xC0, 0, 0, 1, 0, 0, 0, 1, 42 });
        raw.flush();
        Throwable failure = sink.failures.poll(10, TimeUnit.SECONDS);
        assertTrue(failure instanceof IllegalArgumentException);
        // poll without a timeout checks that nothing had been delivered by the time the failure
        // arrived.
        assertNull(sink.messages.poll());
    }

    @Test public void readerRefusesContinuationOfUnknownMessage() throws Exception {
        Socket[] s = socketPair();
        Collector sink = new Collector();
        ChunkedConnection receiver = new ChunkedConnection(s[1], sink);
        open.add(receiver);
        receiver.start();

        // a last frame (not first) for a message that never began
        s[0].getOutputStream().write(new byte[] { 0x20, 0, 0, 1, 0, 0, 0, 9, 42 });
        Throwable failure = sink.failures.poll(10, TimeUnit.SECONDS);
        // The failure itself is the assertion message, so an unexpected error shows what it was.
        assertTrue(String.valueOf(failure), failure.getMessage().contains("unknown ID"));
    }
}
