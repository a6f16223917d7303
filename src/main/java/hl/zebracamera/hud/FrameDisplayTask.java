/*
 * Runs on the main handler to pass a decoded bitmap to the client, then recycles the previous
 * frame's bitmap so only the newest stays in camera.lastBitmap.
 */
package hl.zebracamera.hud;

import android.graphics.Bitmap;

import com.renvevex.lime.zebracamera.ZebraCallback;

public final class FrameDisplayTask
    implements Runnable
{
    public final HudCameraStreamer camera;
    public final Bitmap bitmap;

    public FrameDisplayTask(HudCameraStreamer camera, Bitmap bitmap)
    {
        this.camera = camera;
        this.bitmap = bitmap;
    }

    public final void run()
    {
        if (camera.listener != null) {
            if (bitmap != null) {
                ((ZebraCallback) camera.listener).client.onCameraImage(bitmap);
            }
            // The identity check stops the bitmap just delivered from being recycled if the same
            // object arrives twice.
            if (camera.lastBitmap != null && camera.lastBitmap != bitmap) {
                camera.lastBitmap.recycle();
            }
        }
        // Stored even when the listener or bitmap is null, so the next run compares against this
        // value.
        camera.lastBitmap = bitmap;
    }
}
