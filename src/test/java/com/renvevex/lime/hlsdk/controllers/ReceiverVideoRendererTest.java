/*
 * Checks the renderer's I420 step on a two-slot ring holding one written frame. The step records
 * that frame's timestamp, and the ring then has nothing more to read at that timestamp.
 */
package com.renvevex.lime.hlsdk.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.models.renderer.Buffer;
import com.renvevex.lime.hlsdk.models.renderer.BufferHandle;
import com.renvevex.lime.hlsdk.models.renderer.BufferRing;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReceiverVideoRendererTest {

    @Test
    public void aFrameOfTheVideoRingIsDecodedAndMarkedSeen() {
        BufferRing ring = new BufferRing(2, "test");
        BufferHandle write = ring.getWriteBuffer();
        write.getBuffer().setDimensions(64, 48, 0, Buffer.ImageEnum.I420);
        write.release();
        // The expected stamp is read from the buffer itself after release, so the test does not
        // rely on how the ring assigns stamps.
        long frame = write.getBuffer().getTimeStamp();

        // As the renderer's thread does; the JPEG step of the decoding has no codec here.
        ReceiverVideoRenderer renderer = new ReceiverVideoRenderer(R.id.merged_view_container);
        renderer.processI420Ring(ring);

        assertEquals(frame, renderer.i420Timestamp);
        // Asking again at the recorded timestamp gives null, which is how the test sees that the
        // frame was taken.
        assertNull(ring.getReadBuffer(renderer.i420Timestamp));
    }
}
