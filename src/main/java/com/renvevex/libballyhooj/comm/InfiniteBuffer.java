/*
 * Keeps a growable circular byte buffer that is written at one end and read through a cursor that
 * can be rewound. put appends bytes at end, wrapping to index 0 and doubling the array when the
 * next write would leave no free slot. getBytes, getByte, getInt and getTheRest read from location
 * onward without freeing anything. reset moves location back to start, and commit makes location
 * the new start so the bytes read so far are released.
 */
package com.renvevex.libballyhooj.comm;

import java.nio.ByteBuffer;
import java.util.Arrays;

import timber.log.Timber;

public class InfiniteBuffer {



    private byte[] messageBuffer = null;

    /**
     * start is the first byte still held, end is the next write slot and location is the read
     * cursor between them. size counts the held bytes from start to end, taken around the wrap.
     */
    private int start;

    private int end;
    private int capacity;

    private int location;
    private int size;

    public static class BufferUnderflowException extends Exception {
        public BufferUnderflowException() {
            super("Buffer Underflow");
        }
    }

    public InfiniteBuffer(int capacity) {
        this.capacity = capacity;
        messageBuffer = new byte[capacity];
        start = 0;
        location = 0;
        end = 0;
        size = 0;
    }

    /**
     * Doubles the array, moves the held bytes so they begin at index 0, then maps location onto
     * the new layout. Example: capacity 8, start 6, end 2, size 4 and location 1 copy old indices
     * 6,7,0,1 to 0..3, and location becomes 4-(2-1)=3.
     */
    private void grow() {
        byte[] temp = messageBuffer;
        int tempCapacity = capacity;
        capacity *= 2;
        messageBuffer = new byte[capacity];
        Timber.v("growing buffer from " + tempCapacity + " to " + capacity);
        if (start <= end) {
            System.arraycopy(temp, start, messageBuffer, 0, size);
        }
        else {
            System.arraycopy(temp, start, messageBuffer, 0, tempCapacity-start);
            System.arraycopy(temp, 0, messageBuffer, tempCapacity - start, end);
        }
        if (location >= start) {
            location -= start;
        }
        else {
            location = size - (end - location);
        }
        start = 0;
        end = size;
    }

    public void put(byte[] bytes) {
        put(bytes, 0, bytes.length);
    }
    public void put(byte[] bytes, int offset, int length) {
        // The >= test keeps at least one slot free after any write. The retried call checks again
        // and doubles until the bytes fit, e.g. size 1000 plus 30 bytes at capacity 1024 grows
        // once to 2048.
        if (size + length >= capacity) { grow(); put(bytes, offset, length); return; }

        if (end >= start) { // where we want to copy will not straddle start
            // Example: capacity 8, end 6 and length 3 write 2 bytes at 6..7 and 1 byte at 0,
            // leaving end at 1.
            if ((end + length >= capacity)) { // but where we want to copy might
                int toEnd = capacity - end;
                System.arraycopy(bytes, offset, messageBuffer, end, toEnd);
                System.arraycopy(bytes, offset + toEnd, messageBuffer, 0, length - toEnd);
                end = length-toEnd;
            }
            else {
                System.arraycopy(bytes, offset, messageBuffer, end, length);
                end += length;
            }
        }
        else {
            System.arraycopy(bytes, offset, messageBuffer, end, length);
            end += length;
        }
        size += length;
    }

    /**
     * size is recomputed from location to end around the wrap; calling this before any read leaves
     * the buffer unchanged.
     */
    public void commit() {
        start = location;
        if (end >= location) {
            size = end - location;
        }
        else {
            size = capacity - location + end;
        }
    }

    public byte getByte() throws BufferUnderflowException {
        return getBytes(1)[0];
    }

    public byte[] getBytes(int len) throws BufferUnderflowException {
        // This test counts from start, not from location, so the branches below also check the
        // read against end.
        if (len > size) throw new BufferUnderflowException();
        if (start <= end) {
            if (location+len > end) throw new BufferUnderflowException();

            byte[] bytes = Arrays.copyOfRange(messageBuffer, location, location+len);
            location += len;
            if (location >= capacity) {
                location -= capacity;
            }
            return bytes;
        }
        else {
            // With the data wrapped, a cursor at or after start reads inside the tail segment when
            // it stays short of capacity. Otherwise the read either crosses index 0 or lies wholly
            // in the head segment before end.
            if (location >= start && location+len < capacity) {
                byte[] bytes = Arrays.copyOfRange(messageBuffer, location, location+len);
                location += len;
                if (location >= capacity) {
                    location -= capacity;
                }
                return bytes;
            }
            else {
                if (location >= start) {
                    int toEnd = capacity - location;
                    // Example: capacity 8, location 6 and len 3 take 2 bytes from 6..7 and 1 from
                    // index 0, leaving location at 1.
                    int overflow = len - toEnd;
                    if (overflow > end) throw new BufferUnderflowException();
                    byte[] bytes = new byte[len];
                    System.arraycopy(messageBuffer, location, bytes, 0, toEnd);
                    System.arraycopy(messageBuffer, 0, bytes, toEnd, overflow);
                    location = overflow;
                    return bytes;
                }
                else {
                    if (location + len > end) throw new BufferUnderflowException();
                    byte[] bytes = Arrays.copyOfRange(messageBuffer, location, location+len);
                    location += len;
                    return bytes;
                }
            }
        }
    }

    public int getInt() throws BufferUnderflowException {
        byte[] intBm = getBytes(4);
        try {
            // ByteBuffer reads the four bytes in big-endian order.
            return ByteBuffer.wrap(intBm).getInt();
        } catch (NumberFormatException e) {
            throw new BufferUnderflowException();
        }
    }

    public byte[] getTheRest() {
        try {
            // Asks for every byte from location to end, around the wrap; an empty buffer yields a
            // zero-length array.
            return getBytes(end >= location ? end - location : capacity - location + end);
        }
        catch (BufferUnderflowException e) {
            return new byte[0];
        }
    }

    public void reset() {
        location = start;
    }

}
