/*
 * Turns command requests, status replies and payloads into wire messages: each model is serialized
 * to text, deflated, and preceded by "key: value" header lines that the encoder first stores in
 * the model's extras. The encode overloads build the whole message in memory as a ByteBuffer.
 * Unless the model has a stream id, they append the attached payload streams, each followed by the
 * boundary. The encodeStream overloads instead return a lazy stream that chains the header bytes
 * with the first attached payload stream and a closing boundary. Since headers are stored with
 * putExtra, encoding changes the model itself, and a second encode overwrites the same keys.
 */
package com.renvevex.libballyhooj.comm;

import android.text.TextUtils;

import com.renvevex.libballyhooj.comm.models.BaseModel;
import com.renvevex.libballyhooj.comm.models.CommandRequest;
import com.renvevex.libballyhooj.comm.models.Payload;
import com.renvevex.libballyhooj.comm.models.StatusMessage;
import com.renvevex.libballyhooj.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.zip.Deflater;

import org.caltetec.android.h;

import timber.log.Timber;

/**
 * Encoder for building a RPCL message
 */
public class MessageEncoder {

    /**
     * Only its API key is used, written into every header block.
     */
    private ConnectionConfiguration mConnectionConfiguration;

    private BallyhooSerializer mBallyhooSerializer;

    /**
     * Written after each payload stream and sent as the Multipart-Boundary header value.
     */
    private static final String MULTIPART_BOUNDARY = "-----xvc342";

    public MessageEncoder(ConnectionConfiguration configuration) {
        mConnectionConfiguration = configuration;
        mBallyhooSerializer = new BallyhooSerializer();
    }

    /**
     * Encodes a statusMessage into a bytebuffer, ready for sending over RCL
     */
    public ByteBuffer encode(StatusMessage message) throws IOException {
        // The status text and code go through serialize_response as an h; header, body and
        // payloads then follow the shared do_encode path.
        h responseMessage = new h(message.getMessage(), message.getCode());

        String xml = mBallyhooSerializer.serialize_response(responseMessage);

        ByteArrayOutputStream stream = do_encode(message, xml);

        return ByteBuffer.wrap(stream.toByteArray());
    }

    /**
     * Same serialization as encode(StatusMessage), but returns the lazily chained stream, or null
     * if building it failed.
     */
    public InputStream encodeStream(StatusMessage message) throws IOException {
        h responseMessage = new h(message.getMessage(), message.getCode());

        String xml = mBallyhooSerializer.serialize_response(responseMessage);

        InputStream stream = encodeStream(message, xml);

        return stream;
    }

    /**
     * The command name and arguments become the request body; attached payload streams follow it
     * as in the other overloads.
     */
    public ByteBuffer encode(CommandRequest command) throws IOException {
        String request = mBallyhooSerializer.serialize(command.getName(), command.getArgs());

        ByteArrayOutputStream stream = do_encode(command, request);

        return ByteBuffer.wrap(stream.toByteArray());
    }

    public InputStream encodeStream(CommandRequest command) throws IOException {
        String request = mBallyhooSerializer.serialize(command.getName(), command.getArgs());

        return encodeStream(command, request);
    }

    /**
     * Only the payload's value is serialized as the body; streams it carries are handled like
     * those of any other model.
     */
    public ByteBuffer encode(Payload payload) throws IOException {
        String response = mBallyhooSerializer.serialize_response(payload.getValue());

        return ByteBuffer.wrap(do_encode(payload, response).toByteArray());
    }

    public InputStream encodeStream(Payload payload) throws IOException {
        String response = mBallyhooSerializer.serialize_response(payload.getValue());

        return encodeStream(payload, response);
    }

    /**
     * UTF-8, the same charset used for header lines.
     */
    private ByteArrayInputStream getInputStreamFromString(String text) throws IOException {
        return new ByteArrayInputStream(text.getBytes("UTF-8"));
    }

    /**
     * Headers and compressed body are built eagerly, but payload bytes are deferred. The returned
     * stream reads the header block, then the first payload stream, then the boundary, so that
     * payload is never copied into memory here. Any exception is logged and null is returned
     * instead of thrown.
     */
    private InputStream encodeStream(BaseModel message, String request) throws IOException {
        InputStream stream = null;
        try {
            ByteArrayOutputStream headerStream = getHeadersAndStuff(message, request);

            SequenceInputStream sstream = null;
            ArrayList<InputStream> sstreams = new ArrayList<>();
            sstreams.add(new ByteArrayInputStream(headerStream.toByteArray()));

            // only the first payload stream is appended
            if (message.hasStreams()) {
                sstreams.add(message.getStreams()[0]);
                sstreams.add(getInputStreamFromString(MULTIPART_BOUNDARY));
            }
            sstream = new SequenceInputStream(Collections.enumeration(sstreams));
            stream = sstream;
        } catch (Exception e) {
            Timber.e(e, "failed to encode stream");
        }
        return stream;
    }

    private void writeRelayingPayload(InputStream input, OutputStream output) {
        byte[] buffer = new byte[16384];
        int bytes;

        try {
            while (true) {
                int avail = input.available();
                int size = Math.min(buffer.length, avail);

                // A zero-length read would return 0 at once and spin, so when available() is 0 one
                // byte is requested, making read block until data or end of stream; otherwise up
                // to min(16384, available) bytes are read, and errors are logged and end the copy.
                size = avail == 0 ? 1 : size;
                bytes = input.read(buffer, 0, size);
                if (bytes < 0) {
                    break; // end of message
                } else {
                    output.write(buffer, 0, bytes);
                }

                output.flush();
            }
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    /**
     * Header block and compressed body come first, then every attached payload stream with its
     * boundary; a model with a stream id gets only headers and body.
     */
    private ByteArrayOutputStream do_encode(BaseModel message, String request) throws IOException {
        ByteArrayOutputStream finalStream = null;
        ByteArrayOutputStream payloadStream = null;

        try {
            finalStream = getHeadersAndStuff(message, request);

            if (!message.hasStreamId()) {
                payloadStream = buildPayloads(message.getStreams());
                payloadStream.writeTo(finalStream);
            }
        } finally {
            Utils.closeQuietly(payloadStream);
        }

        return finalStream;
    }

    /**
     * Each element is turned into text and joined with commas, e.g. sizes {120, 45} become
     * "120,45".
     */
    private String getCommaSeparatedStringFromList(Object[] list) {
        return TextUtils.join(",", list);
    }

    private ByteArrayOutputStream getHeadersAndStuff(BaseModel message, String request) throws IOException {
        ByteArrayOutputStream messageStream = null;
        ByteArrayOutputStream finalStream = null;

        try {
            // The body is compressed first because its compressed byte count is the Message-Length
            // value, e.g. a body that deflates to 37 bytes gets "Message-Length: 37".
            messageStream = compressMessage(request);
            message.putExtra("Message-Length", messageStream.size() + "");
            message.putExtra("Encoding", MessageEncoding.DEFLATE.getEncoding());
            message.putExtra("x-helplightning-api-key", mConnectionConfiguration.getApiKey());

            // Streaming models also advertise the boundary and the comma-joined sizes and tags of
            // their parts.
            if (message.isStreaming()) {
                message.putExtra("Content-Type", "multipart");
                message.putExtra("Multipart-Boundary", MULTIPART_BOUNDARY);
                message.putExtra("Multipart-Size", getCommaSeparatedStringFromList(message.getSizes()));
                message.putExtra("Multipart-Id", getCommaSeparatedStringFromList(message.getTags()));
            } else {
                message.putExtra("Content-Type", "message");
            }

            // Headers precede the body; every extra, including those set above and any the caller
            // added, is written in the extras map's iteration order.
            finalStream = buildHeaders(message.getExtras());
            messageStream.writeTo(finalStream);
        } finally {
            Utils.closeQuietly(messageStream);
            // Closing a ByteArrayOutputStream has no effect, so returning finalStream after this
            // close still gives its bytes.
            Utils.closeQuietly(finalStream);
        }

        return finalStream;
    }

    /**
     * Each entry becomes one "key: value\r\n" line and a lone "\r\n" ends the block, e.g.
     * {Encoding=deflate} gives "Encoding: deflate\r\n\r\n". StringBuilder.append writes a null
     * value as "null".
     */
    private ByteArrayOutputStream buildHeaders(Map<String, Object> headers) throws IOException {
        ByteArrayOutputStream stream = null;

        try {
            stream = new ByteArrayOutputStream();

            for (Map.Entry<String, Object> entry : headers.entrySet()) {
                writeStringToStream(new StringBuilder()
                        .append(entry.getKey())
                        .append(": ")
                        .append(entry.getValue())
                        .toString(), stream);
                writeStringToStream("\r\n", stream);
            }

            writeStringToStream("\r\n", stream);
        } finally {
            Utils.closeQuietly(stream);
        }

        return stream;
    }

    private void writeStringToStream(String string, OutputStream stream) throws IOException {
        byte[] buffer = string.getBytes("UTF-8");
        stream.write(buffer, 0, buffer.length);
    }

    /**
     * Each payload is copied whole into memory and followed by the boundary, so payloads A and B
     * give A, boundary, B, boundary; an empty array yields an empty stream.
     */
    private ByteArrayOutputStream buildPayloads(InputStream[] payloads) throws IOException {
        ByteArrayOutputStream stream = null;

        try {
            stream = new ByteArrayOutputStream();
            for (InputStream payload : payloads) {
                Utils.transferTo(payload, stream);
                writeStringToStream(MULTIPART_BOUNDARY, stream);
            }
        } finally {
            Utils.closeQuietly(stream);
        }

        return stream;
    }

    /**
     * Message bodies built by this encoder use DEFLATE, matching the Encoding header set in
     * getHeadersAndStuff.
     */
    private ByteArrayOutputStream compressMessage(String message) throws IOException {
        return compressMessage(message, MessageEncoding.DEFLATE);
    }

    /**
     * The text becomes bytes in the encoding's charset. DEFLATE runs a java.util.zip.Deflater with
     * default settings, which emits zlib-wrapped output, while TEXT copies the bytes unchanged.
     */
    public ByteArrayOutputStream compressMessage(String message, MessageEncoding encoding) throws IOException {
        ByteArrayOutputStream compressedOutputStream = new ByteArrayOutputStream();

        try {
            byte[] buffer = message.getBytes(encoding.getCharset());

            switch (encoding) {
                case DEFLATE:
                    final byte[] tmpBuffer = new byte[1024];
                    Deflater compresser = new Deflater();
                    compresser.setInput(buffer);
                    // finish() marks the input complete, so deflate keeps emitting at most 1024
                    // bytes per call until finished() turns true; without it finished() would
                    // never become true and the loop would not end.
                    compresser.finish();
                    while (!compresser.finished()) {
                        int count = compresser.deflate(tmpBuffer);
                        compressedOutputStream.write(tmpBuffer, 0, count);
                    }

                    compressedOutputStream.close();
                    // end() frees the deflater's native memory.
                    compresser.end();
                    break;
                case TEXT:
                    compressedOutputStream.write(buffer);
                    break;
            }
        } finally {
            Utils.closeQuietly(compressedOutputStream);
        }

        return compressedOutputStream;
    }
}
