/*
 * Checks a two-slot buffer ring in which a writer fills one slot while a reader holds the other.
 * The reader only gets a frame newer than the timestamp it passes, and the writer gets null when
 * no slot is free. Each handle must be released before its slot can be used again.
 */
package com.renvevex.lime.hlsdk.models.renderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class BufferRingTest {

    private static void writeFrame(BufferHandle handle, byte value) {
        handle.getBuffer().setDimensions(2, 2, 0, Buffer.ImageEnum.I420);
        // Fills every byte up to the limit set by setDimensions, then releases the handle so the
        // frame can be read.
        for (int i = 0; i < handle.getBufferData().limit(); i++) {
            handle.getBufferData().put(i, value);
        }
        handle.release();
    }

    @Test
    public void readerGetsTheNewestFrameOnceAndWriterSkipsLockedSlots() {
        BufferRing ring = new BufferRing(2, "test");
        assertNull(ring.getReadBuffer(-1));

        writeFrame(ring.getWriteBuffer(), (byte) 1);
        BufferHandle read = ring.getReadBuffer(-1);
        assertNotNull(read);
        // A 2x2 I420 frame is 4 luma bytes plus one byte for each of the two quarter-size chroma
        // planes, which makes 6.
        assertEquals(6, read.getBufferData().limit());
        assertEquals(1, read.getBufferData().get(0));
        long seen = read.getBuffer().getTimeStamp();
        assertNull(ring.getReadBuffer(seen));

        // The reader holds the first slot, so the next frame goes to the other one.
        BufferHandle write = ring.getWriteBuffer();
        assertNotSame(read.getBuffer(), write.getBuffer());
        writeFrame(write, (byte) 2);
        // Now one slot is current and the other is being read: nowhere to write.
        assertNull(ring.getWriteBuffer());

        read.release();
        BufferHandle newer = ring.getReadBuffer(seen);
        assertEquals(2, newer.getBufferData().get(0));
        newer.release();
        assertNotNull(ring.getWriteBuffer());
    }
}
