/*
 * Feeds the publisher from its own capture thread at a rate set through setSendPeriod. With
 * useBufferRing on, each period it reads a buffer from a BufferRing, BufferManager's local I420
 * ring unless one was set before init. It picks a format code from the image type and calls
 * provideBufferFrame. With the ring off, it sends a preallocated black frame. Ring frames are
 * counted in ten-second windows, and onCallStats merges that count with the call's loss and
 * bitrate into a summary for the frame listener. A rate change restarts a running thread a second
 * later through a main-looper handler.
 */
package com.renvevex.lime.hlsdk.models.gss.av.publishing;

import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.helplightning.camera.CallProfile;
import com.opentok.android.BaseVideoCapturer;
import com.opentok.android.Publisher;
import com.renvevex.lime.hlsdk.models.gss.av.callstats.CallStatsListener;
import com.renvevex.lime.hlsdk.models.gss.av.callstats.StatsSummary;
import com.renvevex.lime.hlsdk.models.renderer.BufferHandle;
import com.renvevex.lime.hlsdk.models.renderer.BufferHelper;
import com.renvevex.lime.hlsdk.models.renderer.BufferManager;
import com.renvevex.lime.hlsdk.models.renderer.BufferRing;

import timber.log.Timber;

/**
 * Video capturer that feeds the publisher from the local buffer ring, or with black frames
 * while the ring is not in use.
 */
public class PublisherCapturer extends BaseVideoCapturer implements CallStatsListener {
    /**
     * Applied only to NV21 ring buffers and to black frames; other image types go out with
     * rotation 0.
     */
    public int rotation = 0;
    /**
     * Reported by getCaptureSettings; setSendPeriod does not change it, as the actual pace comes
     * from framePeriodMs.
     */
    public int fps = 15;
    /**
     * Overwritten by the capture thread with the size of each NV21 or I420 buffer, and shown in
     * the publisher summary.
     */
    public int width = DEFAULT_WIDTH;
    public int height = DEFAULT_HEIGHT;
    public static final long DEFAULT_FPS = 15;
    public static final long SLOW_FPS = 2;
    public static final long MIN_FPS = 1;
    public static final int DEFAULT_WIDTH = 1280;
    public static final int DEFAULT_HEIGHT = 720;
    /**
     * Start of the current frame-counting window, from {@link SystemClock#elapsedRealtime()}.
     */
    public long startTimeMs;
    public int pendingCount;
    public StatsSummary latestSummary;

    static {
        Matrix.setIdentityM(new float[16], 0);
    }

    /**
     * Only a different ring resets lastReadNanos to -1, its starting value, so the new ring is not
     * read with a timestamp taken from the old one.
     */
    public void setBufferRing(BufferRing bufferRing) {
        if (this.bufferRing != bufferRing) {
            this.bufferRing = bufferRing;
            lastReadNanos = -1;
        }
    }

    public BufferRing bufferRing;
    public long lastReadNanos = -1;

    /**
     * Volatile because the capture thread reads both fields while other threads set them; the loop
     * ends once capturing is false or captureThread names another thread.
     */
    public volatile Thread captureThread = null;
    public volatile boolean capturing = false;
    public Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Milliseconds between frames, {@code 1000 / fps}; set by {@link #setSendPeriod(long)}.
     */
    public long framePeriodMs = 500;
    public float scale = 1;

    public CallProfile callProfile;

    public void setFrameListener(CaptureFrameListener frameListener) {
        this.frameListener = frameListener;
    }

    public CaptureFrameListener frameListener = null;

    /**
     * Black I420 frame sent while the buffer ring is not in use; allocated once.
     */
    public static final byte[] BLACK_FRAME =
            BufferHelper.INSTANCE.getYuvBlackByteArray(DEFAULT_WIDTH, DEFAULT_HEIGHT);

    public int channelCount = 4;

    public void setUseBufferRing(boolean useBufferRing) {
        this.useBufferRing = useBufferRing;
        setSendPeriod(useBufferRing ? DEFAULT_FPS : SLOW_FPS);
    }

    public boolean useBufferRing = false;

    @Override
    public void destroy() {

    }

    @Override
    public CaptureSettings getCaptureSettings() {
        CaptureSettings settings = new CaptureSettings();
        settings.fps = fps;
        settings.width = width;
        settings.height = height;
        settings.format = 1;
        settings.expectedDelay = 0;
        return settings;
    }

    /**
     * Stops a running thread first, and assigns BufferManager's local I420 ring only when no ring
     * was set, so an earlier setBufferRing wins.
     */
    @Override
    public void init() {
        Publisher.CameraCaptureResolution resolution = Publisher.CameraCaptureResolution.LOW;
        if (captureThread != null) {
            stopCapture();
        }
        if (bufferRing == null) {
            BufferRing localI420Ring = BufferManager.INSTANCE.getLocalI420Ring();
            setBufferRing(localI420Ring);
        }
    }

    @Override
    public boolean isCaptureStarted() {
        return capturing;
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }


    /**
     * Sets the capture rate in frames per second, capped by the call profile; 0 stops capturing.
     * A running capture is restarted after one second with the new rate.
     */
    public final void setSendPeriod(long period) {
        Timber.d("andrsdk-150>>> setSendPeriod: %s", period);
        // Without a call profile the cap is DEFAULT_FPS; e.g. a request of 15 under a profile cap
        // of 10 gives 10 fps and framePeriodMs 100.
        long cappedFps = callProfile == null ? DEFAULT_FPS : callProfile.getCapturingFPS();
        long propFps = Math.min(period, cappedFps);

        // Zero cancels any pending restart and stops a running thread, leaving framePeriodMs
        // unchanged.
        if (propFps == 0) {
            handler.removeCallbacksAndMessages(null);
            if (captureThread != null) {
                stopCapture();
            }
            return;
        }
        // Integer division: 15 fps gives 66 ms and 2 fps gives 500 ms.
        framePeriodMs = 1000 / propFps;

        if (captureThread != null) {
            stopCapture();

            // Posted after stopCapture, because stopCapture clears the handler's queue and would
            // drop this restart.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startCapture();
                }
            }, 1000);
        }
    }

    public final void notifyListener() {
        if (frameListener != null) {
            frameListener.onDebugStatsUpdated(latestSummary);
        }
    }

    /**
     * Receives the publisher stats summary.
     */
    public interface CaptureFrameListener {
        void onDebugStatsUpdated(StatsSummary summary);
    }

    /**
     * Ring frames sent in the current window, counted on the capture thread; lastFps keeps the raw
     * count of the last finished window, not a per-second rate.
     */
    public int framesInWindow;
    public int lastFps;

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    /**
     * Starts the capture thread: it sends frames from the buffer ring when that is in use,
     * otherwise a black frame, once per frame period.
     */
    @Override
    public synchronized int startCapture() {
        // Returns -1 without starting a second thread when already capturing, and 0 once a new
        // thread is started.
        if (capturing) return -1;
        startTimeMs = SystemClock.elapsedRealtime();
        captureThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (capturing && captureThread == Thread.currentThread()) {
                    long loopStart = System.currentTimeMillis();
                    if (useBufferRing) {
                        // A null handle sends and counts nothing this period; the loop still
                        // sleeps.
                        BufferHandle bufferHandle = bufferRing.getReadBuffer(lastReadNanos);
                        if (bufferHandle != null) {
                            lastReadNanos = System.nanoTime();

                            try {
                                int format = 0;
                                int rot = 0;
                                boolean computeRGBFrame = false;
                                // NV21 takes rotation and updates the size fields; I420 updates
                                // the size with rotation 0; the three RGB types keep rotation 0,
                                // computeRGBFrame false and the old size; any other type stays at
                                // format 0 and is not sent.
                                switch (bufferHandle.getBuffer().getImageType()) {
                                    case NV21:
                                        format = 1;
                                        rot = rotation;
                                        computeRGBFrame = true;
                                        width = bufferHandle.getBuffer().getWidth();
                                        height = bufferHandle.getBuffer().getHeight();
                                        break;
                                    case I420:
                                        format = 3;
                                        computeRGBFrame = true;
                                        width = bufferHandle.getBuffer().getWidth();
                                        height = bufferHandle.getBuffer().getHeight();
                                        break;
                                    case ARGB:
                                        format = 2;
                                        break;
                                    case ABGR:
                                        format = 10;
                                        break;
                                    case BGRA:
                                        format = 7;
                                        break;
                                    default:
                                        break;
                                }
                                if (format > 0) {
                                    provideBufferFrame(bufferHandle.getBuffer().getData(), format,
                                            bufferHandle.getBuffer().getWidth(), bufferHandle.getBuffer().getHeight(),
                                            rot, computeRGBFrame, new byte[0]);
                                }
                            } finally {
                                // Released in finally so the ring gets the buffer back even if
                                // provideBufferFrame throws.
                                bufferHandle.release();
                            }
                            framesInWindow++;
                            // A window closes after more than 10000 ms; e.g. 150 frames give
                            // lastFps 150, which updateSummary shows as 15.
                            if (SystemClock.elapsedRealtime() - startTimeMs > 10000) {
                                startTimeMs = SystemClock.elapsedRealtime();
                                lastFps = framesInWindow;
                                framesInWindow = 0;
                            }
                        }
                    } else {
                        // Black frames use the preallocated default-size array and are not counted
                        // in framesInWindow.
                        provideByteArrayFrame(BLACK_FRAME, 3, DEFAULT_WIDTH, DEFAULT_HEIGHT, rotation, false);
                    }
                    long elapsed = System.currentTimeMillis() - loopStart;
                    long sleepMs = framePeriodMs - elapsed;

                    // If an iteration took a full period or longer, the next starts at once; an
                    // interrupt from stopCapture cuts the sleep short and the loop check then ends
                    // the thread.
                    if (sleepMs > 0) {
                        // Sleep for the rest of the frame period
                        try {
                            Thread.sleep(sleepMs);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }, "VIPTokCapturerThread");

        capturing = true;
        captureThread.start();

        return 0;
    }

    @Override
    public synchronized int stopCapture() {
        // Clearing capturing and captureThread ends the thread at its next check, and clearing the
        // handler drops a restart still pending from setSendPeriod.
        capturing = false;
        handler.removeCallbacksAndMessages(null);
        if (captureThread != null) {
            captureThread.interrupt();
            captureThread = null;
        }
        return 0;
    }

    @Override
    public void onCallStats(CallProfile callProfile, StatsSummary statsSummary) {
        updateSummary(statsSummary);
    }

    /**
     * statsSummary must be non-null. fps is lastFps / 10 in integer division, e.g. 147 frames give
     * "14"; loss and kbps are copied from the call summary.
     */
    public final void updateSummary(StatsSummary statsSummary) {
        String resolution = String.format("%s x %s", width, height);
        String fps = String.valueOf(lastFps / 10);
        String totalPacketLoss = statsSummary.totalPacketLoss;
        String recentPacketLoss = statsSummary.recentPacketLoss;
        String recentVideoKbps = statsSummary.recentVideoKbps;

        latestSummary = new StatsSummary("Publisher", resolution, fps, totalPacketLoss, recentPacketLoss, recentVideoKbps);
        notifyListener();
    }
}
