package com.renvevex.lime.hlsdk.controllers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlend;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.renvevex.lime.hlsdk.misc.MediaUtils;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.gss.events.DocSharingResourceReadyEvent;
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantStreamChangedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.PhotoResourceEvent;
import com.renvevex.lime.hlsdk.models.renderer.BufferHandle;
import com.renvevex.lime.hlsdk.models.renderer.BufferRing;
import com.renvevex.lime.hlsdk.models.renderer.StateRenderData;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

/**
 * Polls two buffer rings on a background thread, decodes frames to bitmaps and hands them to the
 * UI thread. Subclasses choose the rings in onStateChanged and decide how the two bitmaps are
 * composed.
 */
public abstract class BaseVideoRenderer2 {
    // Cache for better performance which contains the I420 byte buffer
    public ByteBuffer yuvBuffer;
    // Cached byte array for the chroma data
    public byte[] yuvBytes;
    // Image used for JPEG compression of the frame
    public YuvImage yuvImage;
    // Output stream for getting bytes
    public ByteArrayOutputStream jpegStream = new ByteArrayOutputStream();

    // Header timestamp from ARGB rendering for SDK streams
    public long argbTimestamp = 0L;
    // Header timestamp from I420 rendering for local streams
    public long i420Timestamp = 0L;

    public AppCompatImageView imageView;

    // Buffer ring for I420 rendering, contains bytes as I420 TO BE rendered
    public BufferRing i420Ring;
    // Bitmap that has already been decoded from I420 ring TO BE rendered
    public Bitmap i420Bitmap;

    // Buffer ring for ARGB rendering (user photo or doc sharing)
    public BufferRing argbRing;
    // Bitmap that has already been decoded from ARGB ring TO BE rendered on top of i420 bitmap
    public Bitmap helpBitmap;

    public ScriptIntrinsicBlend blendScript;
    public BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
    public int cachedWidth, cachedHeight;
    public int overlayWidth, overlayHeight;
    public RenderScript renderScript;
    // if set uses ARGB ring for rendering only otherwise will scale
    // I420 ring with ARGB ring and render on top
    public boolean photoMode;
    /**
     * Resource ID looked up inside the view passed to attachView, not the view itself.
     */
    public final int viewId;

    public BaseVideoRenderer2(int viewId) {
        Timber.d("andrsdk-111 it's being created");
        this.viewId = viewId;
    }

    // copies the buffer into a reusable heap buffer, whose array yuvToBitmap reads
    public final ByteBuffer copyToDirectBuffer(ByteBuffer source) {
       // Reallocates only when the cached buffer is missing or too small.
       if (yuvBuffer == null || yuvBuffer.capacity() < source.capacity())
           yuvBuffer = ByteBuffer.allocate(source.capacity());
        // Clearing resets position and limit so the whole source is copied, then both are left
        // rewound for the caller.
        source.clear();
        yuvBuffer.clear();
        yuvBuffer.put(source);
        source.clear();
        yuvBuffer.clear();

        return yuvBuffer;
    }

    public Bitmap decodeFrame(BufferHandle handle, Bitmap myBitmap){
        ByteBuffer byteBuffer = handle.getBufferData();
        int width = handle.getBuffer().getWidth();
        int height = handle.getBuffer().getHeight();

        ByteBuffer directBuffer = copyToDirectBuffer(byteBuffer);

        // Chroma size for I420 is width*height/2, two quarter-size planes. For example, 640x480
        // needs 153600 bytes, and the array is reused while the size stays the same.
        if(yuvBytes == null || yuvBytes.length != width * height / 2){
            yuvBytes = new byte[width*height/2];
        }
        MediaUtils.getInstance().packChromaInterleaved(directBuffer, yuvBytes, width, height);

        return yuvToBitmap(directBuffer, myBitmap, width, height);
    }

    public Bitmap yuvToBitmap(ByteBuffer buffer, Bitmap myBitmap, int width, int height) {
        yuvImage = new YuvImage(buffer.array(), ImageFormat.NV21, width, height, null);
        // Quality 50 keeps each JPEG small, since it is decoded again straight away.
        yuvImage.compressToJpeg(new Rect(0, 0, width, height), 50, jpegStream);
        byte[] byteArray = jpegStream.toByteArray();

        // The reuse check matches the decode size, which is a quarter of each dimension. For
        // 640x480 a reused bitmap must be at least 160x120.
        if (myBitmap == null || myBitmap.getHeight() < height / 4 || myBitmap.getWidth() < width / 4) {
            Timber.d("andrsdk-84 not reusing myBitmap");
            decodeOptions.inBitmap = null;
        } else decodeOptions.inBitmap = myBitmap;

        decodeOptions.inSampleSize = 4;
        // inBitmap needs a mutable target, so every decoded bitmap is made mutable and can be
        // reused next frame.
        decodeOptions.inMutable = true;
        // Reset after toByteArray so the next frame's JPEG does not get appended to this one.
        jpegStream.reset();

        return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, decodeOptions);
    }

    public void attachView(View view) {
        Timber.d("andrsdk-111 onAttachedToWindow");
        imageView = view.findViewById(viewId);
        // In the layout editor this draws a fixed 640x480 blue placeholder and starts no events,
        // RenderScript or thread.
        if (view.isInEditMode()) {
            Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.BLUE);
            imageView.setImageBitmap(bitmap);
        } else {
            // Registers before the first state read so events fired during setup still reach this
            // renderer.
            EventBus.getDefault().register(this);

            Timber.d("andrsdk-111 start");
            try {
                onStateChanged(HLGssVideoManager.INSTANCE.getStateRenderData());
            } catch (NullPointerException e) {
                // Returns with EventBus still registered but with no RenderScript and no render
                // thread; detachView still unregisters.
                return;
            }

            if (renderScript == null) {
                renderScript = RenderScript.create(view.getContext());
                blendScript = ScriptIntrinsicBlend.create(renderScript, Element.U8_4(renderScript));
            }

            new Thread() {
                @Override
                public void run() {
                    Timber.d("andrsdk-83 run on thread");
                    while (view.isAttachedToWindow()) {
                        // approx 13 fps

                        try {
                            // 1000/75 gives about 13.3 loop runs a second, before decode time is
                            // added. An interrupt is logged and the loop goes on.
                            Thread.sleep(75L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // Decoding runs on this worker thread; only the final bitmap swap is
                        // posted to the UI thread.
                        renderFrame();
                        try {
                            // getHandler returns null once the view is detached, so the resulting
                            // exception is swallowed and the loop test ends the thread.
                            view.getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    drawFrame();
                                }
                            });
                        } catch (NullPointerException ignored) { }
                    }
                    Timber.d("andrsdk-83 END THREAD");

                }
            }.start();
        }
    }


    public void detachView(){
        // Pairs with the register call in attachView.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Decode the latest frames and compose the bitmap to be drawn
     */
    public abstract void renderFrame();

    public abstract void processArgbRing(BufferRing ring);

    /**
     * Set ImageView with latest bitmap
     */
    public abstract void drawFrame();

    /**
     * Decode the latest I420 frame of the ring
     */
    public abstract void processI420Ring(BufferRing ring);

    /**
     * Document sharing resource ready event
     *
     * @param event renderer event
     */
    @Subscribe
    public void onDocumentSharingResourceReady(DocSharingResourceReadyEvent event) {
        Timber.d("andrsdk-83 onDocumentSharingResourceReady");
        onStateChanged(HLGssVideoManager.INSTANCE.getStateRenderData());
    }

    /**
     * Participant stream id changed
     *
     * @param event state changed event
     */
    @Subscribe
    public void onParticipantStreamIdChanged(ParticipantStreamChangedEvent event) {
        onStateChanged(HLGssVideoManager.INSTANCE.getStateRenderData());
    }

    /**
     * Reload the render state when the photo state is 0 or 5
     *
     * @param event photo resource event
     */
    @Subscribe
    public void onPhotoResourceEvent(PhotoResourceEvent event) {
        Timber.d("andrsdk-87 onPhotoResourceEvent %s", event.getUsePhotoState());
        if (event.getUsePhotoState() == 0 || event.getUsePhotoState() == 5) {
            onStateChanged(HLGssVideoManager.INSTANCE.getStateRenderData());
        }
    }

    public abstract void onStateChanged(StateRenderData stateRenderData);

}
