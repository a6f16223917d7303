/*
 * Turns a framed message into a BaseModel, read from either an InputStream or a ByteBuffer. decode
 * first reads header lines up to a blank line, then a body whose byte count comes from the
 * message-length header. The body is inflated when the encoding is DEFLATE and the text is handed
 * to BallyhooSerializer. buildTransmittable wraps the parsed object in a model and copies every
 * header into its extras, and readMultipartPayloads then splits any trailing body parts on the
 * multipart-boundary header. Each delimiter search goes through the private readUntil, which pulls
 * one byte at a time through a ReadBlock and reports end or failure through an ErrorBlock.
 */
package com.renvevex.libballyhooj.comm;

import com.renvevex.libballyhooj.comm.models.BaseModel;
import com.renvevex.libballyhooj.comm.models.CommandRequest;
import com.renvevex.libballyhooj.comm.models.Payload;
import com.renvevex.libballyhooj.comm.models.StatusMessage;
import com.renvevex.libballyhooj.exceptions.BallyhooException;
import com.renvevex.libballyhooj.utils.Utils;
import com.renvevex.librcl.BlockingInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.caltetec.android.c;

public class MessageDecoder {
    /**
     * Supplies up to bufferSize bytes as a buffer, or null once there is no more input; the
     * lambdas below adapt a stream or a ByteBuffer to this interface.
     */
    public interface ReadBlock {
        public ByteBuffer read(int bufferSize) throws Exception;
    }
    public interface ErrorBlock {
        public void onError(Exception error);
    }
    public interface DataBlock {
        public void onData(byte[] bytes);
    }
    /**
     * Upper bound of 10 MiB (10,485,760 bytes), applied to both the declared body length and the
     * inflated text.
     */
    private final int MAX_MESSAGE_LENGTH = 10*1024*1024;
    private final String HEADER_MESSAGE_LENGTH = "message-length";

    private final String HEADER_ENCODING = "encoding";

    public static class IncompleteMessageException extends Exception {
        public IncompleteMessageException() { this("Incomplete Message"); }
        public IncompleteMessageException(String message) {
            super(message);
        }
    }

    public static class MalformedMessageException extends Exception {
        public MalformedMessageException() { this("Malformed Message"); }
        public MalformedMessageException(String message) {
            super(message);
        }
    }

    public static class InvalidEncodingException extends Exception {
        public InvalidEncodingException() { this("Invalid Encoding"); }
        public InvalidEncodingException(String message) {
            super(message);
        }
    }

    private BallyhooSerializer ballyhooSerializer;

    public MessageDecoder() {
        ballyhooSerializer = new BallyhooSerializer();
    }

    /**
     * A c becomes a CommandRequest, a BallyhooException becomes a StatusMessage with its error
     * code and message, and anything else becomes a Payload.
     */
    public BaseModel buildTransmittable(Object injectingMessage, HashMap<String, Object> extras) {
        BaseModel base = null;
        if (injectingMessage instanceof c) {
            c msg = (c) injectingMessage;
            base = new CommandRequest(msg.a(), msg.b().toArray());
        }
        else {
            if (injectingMessage instanceof BallyhooException) {
                BallyhooException exception = (BallyhooException) injectingMessage;
                base = new StatusMessage(exception.getErrorCode(), exception.getMessage());
            } else base = new Payload<>(injectingMessage);

        }

        // Keys are lowercased, so extras that differ only in case keep a single value. decode
        // passes its header map here, so the Integer message-length also lands in extras.
        for (Map.Entry<String, Object> entry : extras.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            base.extras.put(key.toLowerCase(), value);
        }

        return base;
    }
    /**
     * The steps run in stream order: headers, then body, then multipart parts. Each step consumes
     * the input that the next one reads.
     */
    public BaseModel decode(InputStream pipe) throws IncompleteMessageException, MalformedMessageException {
        HashMap<String, Object> headers = (HashMap<String, Object>) getHeaders(pipe);
        if (!headers.containsKey(HEADER_MESSAGE_LENGTH)) throw new MalformedMessageException("Missing Message-Length header");
        Object injectingMessage = decodeXMLRPC(pipe, headers);
        BaseModel base = buildTransmittable(injectingMessage, headers);
        readMultipartPayloads(base, pipe);
        return base;
    }

    public Object decodeXMLRPC(InputStream is, HashMap<String, Object> headers) throws MalformedMessageException, IncompleteMessageException {
        return decodeXMLRPC(bufferSize -> {
            byte[] buffer;
            if (bufferSize > 0) {
                buffer = new byte[bufferSize];
                // A streamed body can arrive in several chunks.
                new DataInputStream(is).readFully(buffer);
                int read = bufferSize;
                if (read > 0) {
                    ByteBuffer bb = ByteBuffer.wrap(buffer);
                    ((Buffer) bb).position(0);
                    ((Buffer) bb).limit(read);
                    return bb;
                }
            }

            return null;

        }, null, headers);
    }

    public Object decodeXMLRPC(ReadBlock readBlock, ErrorBlock errorBlock, HashMap<String, Object> headers) throws MalformedMessageException, IncompleteMessageException {
        // putHeader stored this header as an Integer, which the cast relies on.
        int len = (Integer) headers.get(HEADER_MESSAGE_LENGTH);
        if (len < 0) {
            throw new MalformedMessageException("Invalid Message-Length header");
        }
        if (len > MAX_MESSAGE_LENGTH){
            throw new MalformedMessageException("Message too large");
        }
        Object parsedMessage = null;
        try {

            // This read must yield exactly len bytes. Both readers return null for a zero length,
            // so a message-length of 0 ends as an IncompleteMessageException.
            ByteBuffer bb = readBlock.read(len);
            byte[] payload;
            if (bb == null) throw new IncompleteMessageException("Part 2 payload not complete");
            // When the buffer spans its whole backing array, that array is used as is rather than
            // copied.
            if (bb.hasArray() && bb.arrayOffset() == 0 && bb.position() == 0 && bb.limit() == bb.capacity()) {
                payload = bb.array();
            }
            else {
                payload = new byte[bb.remaining()];
                bb.get(payload);
            }

            MessageEncoding encoding = MessageEncoding.getEncoding((String) headers.get(HEADER_ENCODING));
            if (encoding == null) throw new MalformedMessageException("Invalid encoding");
            String xml = decodeMessage(payload, encoding);
            parsedMessage = ballyhooSerializer.deserialize(xml);

            if (parsedMessage == null) {
                throw new MalformedMessageException("Invalid xmlrpc");
            }
        }
        catch (Exception e) {
            // The error block hears of every failure, including the Malformed ones thrown inside
            // the try. Any other exception from the try is reported as incomplete.
            if (errorBlock != null) {
                errorBlock.onError(e);
            }
            if (e instanceof IncompleteMessageException) throw (IncompleteMessageException) e;
            if (e instanceof MalformedMessageException) throw (MalformedMessageException) e;
            throw new IncompleteMessageException("Part 2 payload not complete");
        }

        return parsedMessage;
    }



    public String decodeMessage(byte[] payload, MessageEncoding encoding) throws MalformedMessageException {
        // Only DEFLATE bodies are inflated and then decoded with the charset the encoding names;
        // any other encoding is read as UTF-8 text.
        if (encoding == MessageEncoding.DEFLATE) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(payload.length);
            Inflater decompresser = new Inflater();

            try {
                decompresser.setInput(payload);
                byte[] result = new byte[1024];
                // Inflates up to 1024 bytes per pass. A pass that yields nothing while the
                // inflater wants more input or a dictionary cannot make progress, so the body is
                // rejected instead of looped on.
                while (!decompresser.finished()) {
                    int resultLength = decompresser.inflate(result);
                    if (resultLength == 0 && (decompresser.needsInput() || decompresser.needsDictionary())) {
                        throw new MalformedMessageException("Error deflating");
                    }
                    // The size is checked before each write, so the output never passes
                    // MAX_MESSAGE_LENGTH and a small body that inflates hugely stops at the limit.
                    if (baos.size() + resultLength > MAX_MESSAGE_LENGTH) {
                        throw new MalformedMessageException("Message too large");
                    }
                    baos.write(result, 0, resultLength);
                }

                return baos.toString(encoding.getCharset());
            }
            catch (DataFormatException | IOException e) {
                throw new MalformedMessageException("Error deflating");
            }
            finally {
                // The inflater is ended on every path, which releases its native memory.
                decompresser.end();
                Utils.closeQuietly(baos);
            }

        } else {
            try {
                return new String(payload, "UTF-8");
            }
            catch (UnsupportedEncodingException e) {
                return "";
            }
        }
    }

    private Map<String, Object> buildHeaders(byte[] header) {

        ByteBuffer bb = ByteBuffer.wrap(header);

        byte[] currentHeader;

        HashMap<String, Object> headers = new HashMap<>();
        String[] kv;
        // Each CRLF-terminated line is split at its first colon only, so values may contain
        // colons.
        while ((currentHeader = readUntil(bb, "\r\n")) != null) {
            kv = new String(currentHeader).split(":", 2);
            putHeader(headers, kv[0], kv[1]);
        }

        // getHeaders strips the closing blank line, so the last header has no CRLF. The failed
        // search above put the position back, so that line is left as the remaining bytes.
        if (bb.limit() - bb.position() > 0) {
            currentHeader = new byte[bb.limit()-bb.position()];
            bb.get(currentHeader);
            kv = new String(currentHeader).split(":", 2);
            putHeader(headers, kv[0], kv[1]);
        }

        return headers;
    }

    private void putHeader(HashMap<String, Object> headers, String key, String val) {
        // Keys are trimmed and lowercased so lookups ignore case; a repeated key keeps its last
        // value.
        key = key.trim().toLowerCase();
        val = val.trim();
        if (key.compareTo(HEADER_MESSAGE_LENGTH) == 0) {
            headers.put(key, Integer.parseInt(val));
        }
        else {
            headers.put(key, val);
        }
    }




    public Map<String, Object> getHeaders(InputStream is) throws IncompleteMessageException {
        // Returns the bytes before the blank line; null means the input ended before one was
        // found.
        byte[] header = readUntil(is, "\r\n\r\n");
        if (header == null) throw new IncompleteMessageException("Incomplete headers");

        return buildHeaders(header);
    }
    public Map<String, Object> getHeaders(ByteBuffer bb) throws IncompleteMessageException {
        byte[] header = readUntil(bb, "\r\n\r\n");
        if (header == null) throw new IncompleteMessageException("Incomplete headers");

        return buildHeaders(header);
    }

    /**
     * head and tail split a delimiter into its first byte and the rest, which readUntil uses to
     * step through a match one byte at a time. A null or empty delimiter gives byte 0 and an empty
     * tail.
     */
    public byte head(byte[] multipartDelimiter) {
        if (multipartDelimiter == null || multipartDelimiter.length <= 0) return (byte) 0;
        return multipartDelimiter[0];
    }

    public byte[] tail(byte[] multipartDelimiter) {
        if (multipartDelimiter == null || multipartDelimiter.length <= 1) return new byte[0];
        return Arrays.copyOfRange(multipartDelimiter, 1, multipartDelimiter.length);
    }




    public byte[] readUntil(InputStream is, String delimiter) throws IncompleteMessageException {
        Exception[] failure = new Exception[1];
        byte[] bytes = readUntil(bufferSize -> {
            ByteBuffer bb;
            if (bufferSize >= 0) {
                bb = ByteBuffer.allocate(bufferSize);
                // Each call reads at most one byte, since readUntil asks for one; a read of -1 at
                // end of stream becomes null.
                int read = is.read(bb.array(), bb.arrayOffset(), bb.limit());
                if (read >= 0) {
                    ((Buffer) bb).position(0);
                    ((Buffer) bb).limit(read);
                    return bb;
                }
            }

            return null;


        }, error -> failure[0] = error, null, delimiter);
        // A read error is no end of input: the message is cut short.
        if (failure[0] != null) throw new IncompleteMessageException(failure[0].toString());
        return bytes;
    }

    // The error block is also called with null when the input ends before the delimiter is found.
    private byte[] readUntil(ReadBlock readBlock, ErrorBlock errorBlock, DataBlock dataBlock, String s) {
        // currentBytes holds the delimiter bytes matched so far, h is the next byte expected and t
        // is the rest of the delimiter. Bytes that can no longer start a match go to
        // infiniteBuffer and to the DataBlock. A full match returns the bytes before the delimiter
        // and drops the delimiter; end of input or an exception returns null.
        byte[] delimiter = s.getBytes();
        byte[] currentBytes = new byte[0];

        byte[] multipartDelimiter = Arrays.copyOf(delimiter, delimiter.length);
        InfiniteBuffer infiniteBuffer = new InfiniteBuffer(1024);

        byte h = head(multipartDelimiter);
        byte[] t = tail(multipartDelimiter);
        Exception error = null;
        try {
            ByteBuffer bb;
            while ((bb = readBlock.read(1)) != null) {
                byte b = bb.get();
                if (b == h) {
                    if (t.length == 0) {
                        // Example: delimiter "\r\n\r\n" and input "ab\r\n\r\n" push a and b into
                        // the buffer, step through the four delimiter bytes, and return "ab" here.
                        return infiniteBuffer.getTheRest();
                    }
                    byte[] temp = new byte[currentBytes.length + 1];
                    System.arraycopy(currentBytes, 0, temp, 0, currentBytes.length);
                    temp[currentBytes.length] = b;

                    currentBytes = temp;
                    h = head(t);
                    t = tail(t);
                }
                else {
                    // Example: delimiter "aab" and input "aaab" first match "aa", then the third a
                    // fails against b. The window "aaa" keeps its end "aa" as a partial match and
                    // releases one a. The following b completes the match and "a" is returned.
                    byte[] window = Arrays.copyOf(currentBytes, currentBytes.length + 1);
                    window[currentBytes.length] = b;
                    // The longest end of the window that begins the delimiter stays a partial match.
                    int k = 1;
                    while (k < window.length && !Arrays.equals(Arrays.copyOfRange(window, k, window.length),
                            Arrays.copyOf(delimiter, window.length - k))) {
                        k++;
                    }
                    byte[] temp = Arrays.copyOf(window, k);
                    infiniteBuffer.put(temp);
                    if (dataBlock != null) {
                        dataBlock.onData(temp);
                    }
                    currentBytes = Arrays.copyOfRange(window, k, window.length);
                    // The part of the delimiter after the kept partial match becomes the new
                    // expectation.
                    multipartDelimiter = Arrays.copyOfRange(delimiter, currentBytes.length, delimiter.length);
                    h = head(multipartDelimiter);
                    t = tail(multipartDelimiter);

                }
            }
        }
        catch (Exception e) {
            error = e;
        }
        // Reached only at end of input, with error null, or after a thrown exception.
        if (errorBlock != null) errorBlock.onError(error);


        return null;
    }

    /**
     * A failed search, at the end of the buffer or on an error, resets the position to where it
     * began, so nothing is consumed. A successful search leaves the position just past the
     * delimiter.
     */
    public byte[] readUntil(ByteBuffer bb, String delimiter) {
        int pos = bb.position();
        return readUntil(bufferSize -> {

            ByteBuffer b1;
            if (bb.hasRemaining()) {
                b1 = ByteBuffer.allocate(bufferSize);
                // bufferSize is always 1 here, since readUntil asks for one byte at a time.
                bb.get(b1.array(), b1.arrayOffset(), b1.limit());
                ((Buffer) b1).position(0);
                return b1;
            }

            return null;

        }, error -> ((Buffer) bb).position(pos), null, delimiter);

    }


    public BaseModel decode(ByteBuffer bb) throws IncompleteMessageException, MalformedMessageException {
        HashMap<String, Object> headers = (HashMap<String, Object>) getHeaders(bb);
        if (!headers.containsKey(HEADER_MESSAGE_LENGTH)) throw new MalformedMessageException("Missing Message-Length header");
        Object injectingMessage = decodeXMLRPC(bb, headers);
        BaseModel base = buildTransmittable(injectingMessage, headers);
        readMultipartPayloads(base, bb);
        return base;
    }

    /**
     * bb.get throws when fewer than bufferSize bytes remain. That failure becomes an
     * IncompleteMessageException, and the error block restores the position.
     */
    public Object decodeXMLRPC(ByteBuffer bb, HashMap<String, Object> headers) throws MalformedMessageException, IncompleteMessageException {
        int pos = bb.position();
        return decodeXMLRPC(bufferSize -> {

            if (bufferSize > 0) {
                byte[] buffer = new byte[bufferSize];
                bb.get(buffer);
                return ByteBuffer.wrap(buffer);
            }

            return null;

        }, error -> ((Buffer) bb).position(pos), headers);
    }

    public void readMultipartPayloads(BaseModel base, InputStream pipe) throws MalformedMessageException, IncompleteMessageException {
        final String CONTENT_TYPE = "content-type";

        String contentType = (String) base.getExtra(CONTENT_TYPE);
        // Only a content-type equal to "multipart", ignoring case, has parts.
        if (contentType == null || contentType.compareToIgnoreCase("multipart") != 0) return;

        final String MULTIPART_BOUNDARY = "multipart-boundary";
        String multipartBoundary = (String) base.getExtra(MULTIPART_BOUNDARY);
        if (multipartBoundary == null) throw new MalformedMessageException("Missing Multipart-Boundary header");

        // With a stream id the parts are not read here. A single BlockingInputStream is set up
        // instead, for readRelayingPayload to fill later.
        if (base.hasStreamId()) {
            InputStream[] streams = new InputStream[1];
            streams[0] = new BlockingInputStream(4080);
            base.setStreams(streams);

        }
        else {
            ArrayList<InputStream> iss = new ArrayList<>();
            byte[] bodyPart;
            // Each part ends at a boundary and the loop stops when the input ends, so bytes after
            // the last boundary are not kept as a part. A read error throws an
            // IncompleteMessageException.
            while ((bodyPart = readUntil(pipe, multipartBoundary)) != null) {
                iss.add(new ByteArrayInputStream(bodyPart));
            }

            InputStream[] streams = new InputStream[iss.size()];
            iss.toArray(streams);
            base.setStreams(streams);
        }
    }

    public void readMultipartPayloads(BaseModel base, ByteBuffer bb) throws MalformedMessageException, IncompleteMessageException {
        final String CONTENT_TYPE = "content-type";

        String contentType = (String) base.getExtra(CONTENT_TYPE);
        if (contentType == null || contentType.compareToIgnoreCase("multipart") != 0) return;

        final String MULTIPART_BOUNDARY = "multipart-boundary";
        String multipartBoundary = (String) base.getExtra(MULTIPART_BOUNDARY);
        if (multipartBoundary == null) throw new MalformedMessageException("Missing Multipart-Boundary header");

        ArrayList<InputStream> iss = new ArrayList<>();
        byte[] bodyPart;
        while ((bodyPart = readUntil(bb, multipartBoundary)) != null) {
            iss.add(new ByteArrayInputStream(bodyPart));
        }
        // A failed search leaves the position where it began, so any bytes after the last boundary
        // keep it short of the limit. The buffer must therefore end exactly on a boundary.
        if (bb.position() != bb.limit()) throw new IncompleteMessageException("Reached end before finding multipart boundary");
        InputStream[] streams = new InputStream[iss.size()];
        iss.toArray(streams);
        base.setStreams(streams);
    }

    public void readRelayingPayload(final BaseModel base, final InputStream pipe) {

        // Each guard returns quietly, so only a model that readMultipartPayloads prepared with a
        // stream id gets relayed.
        if (!base.hasStreamId()) return; // we're not relaying
        if (!base.hasStreams()) return;
        InputStream is = base.getStreams()[0];
        if (!(is instanceof BlockingInputStream)) return;
        String multipartBoundary = (String) base.getExtra("multipart-boundary");
        if (multipartBoundary == null) return;
        final BlockingInputStream relay = (BlockingInputStream) is;

        try {
            // Bytes reach the relay as soon as readUntil rules them out of a boundary match, so
            // they arrive before the part ends. The boundary itself is never written.
            readUntil(bufferSize -> {
                ByteBuffer bb;
                if (bufferSize >= 0) {
                    bb = ByteBuffer.allocate(bufferSize);
                    int read = pipe.read(bb.array(), bb.arrayOffset(), bb.limit());
                    if (read >= 0) {
                        ((Buffer) bb).position(0);
                        ((Buffer) bb).limit(read);
                        return bb;
                    }
                }

                return null;

            }, error -> {
                // The relay's reader gets the read error, not an end of the payload.
                if (error != null) relay.fail(error.toString());
            }, bytes -> relay.write(ByteBuffer.wrap(bytes)), multipartBoundary);
        }
        finally {
            // finishWriting is called on every path: a found boundary, end of input or a failure.
            relay.finishWriting();
        }
    }
}
