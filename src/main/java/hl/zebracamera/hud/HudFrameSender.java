/*
 * Pulls the newest frame from an ImageReader, converts it on the shared ImagePushThread and hands
 * the bitmap to the streamer for the HUD. The busy flag makes frames that arrive while one is
 * still being sent get dropped, not queued.
 */
package hl.zebracamera.hud;

import android.media.ImageReader;

public final class HudFrameSender implements Runnable {
    public final HudCameraStreamer listener;
    public final ImagePushThread imageThread;
    public final ImageReader imageReader;

    public HudFrameSender(ImagePushThread imageThread, ImageReader imageReader, HudCameraStreamer listener) {
        this.imageThread = imageThread;
        this.imageReader = imageReader;
        this.listener = listener;
    }

    @Override
    public void run() {
        boolean hasBitmap = false;
        if (imageThread.busy.get()) {
            return;
        }
        ImagePushThread imagePushThread = imageThread;
        // No handler means onLooperPrepared has not yet run on the push thread, so nothing is
        // sent.
        if (imagePushThread.handler == null) {
            return;
        }
        imagePushThread.busy.set(true);
        imagePushThread.latestBitmap = imagePushThread.convertLatestImage(imageReader);
        if (imagePushThread.latestBitmap != null) {
            hasBitmap = true;
        }
        if (hasBitmap) {
            listener.sendBitmapToHud(imagePushThread.latestBitmap);
        }
        imageThread.busy.set(false);
    }
}
