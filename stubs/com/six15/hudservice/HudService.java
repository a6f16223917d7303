// Stands in for the head-mounted display's on-device service app (com.six15.hudservice, not served): keeps the last JPEG shown and streams headset-camera frames from a source that the run gives.
package com.six15.hudservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import hl.zebracamera.hud.HudConnectionCallback;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

public class HudService extends Service {
    /** JPEG frames of the headset camera. Null means no headset is attached, and the service does not init. */
    public static volatile Supplier<byte[]> cameraSource;
    private static final long FRAME_PERIOD_MS = 33;

    /** The JPEG the headset shows, or null when its display is clear. */
    public volatile byte[] displayed;
    private final List<HudConnectionCallback> callbacks = new CopyOnWriteArrayList<>();
    private Thread capture;

    private final IHudService.Stub binder = new IHudService.Stub() {
        @Override
        public boolean isInited() {
            return cameraSource != null;
        }

        @Override
        public void registerCallback(HudConnectionCallback callback) {
            callbacks.add(callback);
            callback.onConnected(cameraSource != null);
        }

        @Override
        public void sendBufferToHud(ByteFrame frame) {
            displayed = frame.jpgBuffer.clone();
        }

        @Override
        public List<CameraResolution> getSupportedCameraResolutions() {
            return Collections.singletonList(new CameraResolution(640, 480));
        }

        @Override
        public void setCameraResolution(CameraResolution resolution) {
        }

        @Override
        public synchronized void startRawCameraCapture() {
            if (capture != null) return;
            capture = new Thread(HudService.this::streamFrames, "hud_camera");
            capture.start();
        }

        @Override
        public void clearHudDisplay() {
            displayed = null;
        }

        @Override
        public synchronized void stopCamera() {
            if (capture != null) capture.interrupt();
            capture = null;
        }
    };

    private void streamFrames() {
        while (!Thread.currentThread().isInterrupted()) {
            Supplier<byte[]> source = cameraSource;
            byte[] jpeg = source != null ? source.get() : null;
            if (jpeg != null) {
                ByteFrame frame = new ByteFrame();
                frame.set_byte(jpeg);
                for (HudConnectionCallback callback : callbacks) callback.onJpeg(frame);
            }
            try {
                Thread.sleep(FRAME_PERIOD_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
