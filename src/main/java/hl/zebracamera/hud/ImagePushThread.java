/*
 * Background handler thread that turns the latest ImageReader frame into an ARGB_8888 bitmap of
 * the configured size. Its handler exists only after the looper is prepared, and callers share
 * busy to mark a conversion in progress; quitSafely clears that flag.
 */
package hl.zebracamera.hud;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;

import java.nio.Buffer;
import java.util.concurrent.atomic.AtomicBoolean;

import timber.log.Timber;

public final class ImagePushThread extends HandlerThread {
    public static final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.ARGB_8888;

    public final Point size;
    public Handler handler;
    public Bitmap latestBitmap;
    // Set while a frame is being converted and pushed
    public final AtomicBoolean busy = new AtomicBoolean(false);

    public ImagePushThread(Point size) {
        super("push_image_handler_thread");
        this.size = size;
    }

    public Bitmap convertLatestImage(ImageReader reader) {
        Bitmap bitmap = null;

        Image image = reader.acquireLatestImage();
        if (image == null) return null;

        Image.Plane[] planes = image.getPlanes();

        Buffer buffer = ((Buffer) planes[0].getBuffer()).rewind();

        int pixelStride = planes[0].getPixelStride();
        // Row stride can exceed the visible width; for example, width 640, pixel stride 4 and row
        // stride 2688 give rowPadding 128, so the bitmap is 128/4+640 = 672 pixels wide to match
        // the buffer layout.
        int rowPadding = planes[0].getRowStride() - pixelStride * size.x;

        if (pixelStride > 0) {
            bitmap = Bitmap.createBitmap(
                    rowPadding / pixelStride + size.x, size.y, BITMAP_CONFIG
            );
            bitmap.copyPixelsFromBuffer(buffer);

            image.close();
        }
        return bitmap;
    }

    @Override
    public void onLooperPrepared() {
        super.onLooperPrepared();
        // Created here so the handler is bound to this thread's looper.
        this.handler = new Handler(this.getLooper());
    }

    @Override
    public boolean quitSafely() {
        Timber.d("andrsdk-105 quitSafely");
        busy.set(false);
        return super.quitSafely();
    }
}
