/*
 * Links a client to the HUD service. The connector binds the service, HudEventHandler writes the
 * service and headset state back here, and startCameraIfReady starts raw capture once both are
 * present and the client's camera is open. Incoming JPEG frames are decoded on the HandlerThread
 * created by start and shown through mainHandler. sendBitmapToHud goes the other way, letterboxing
 * a bitmap to 640x400 and sending it as JPEG. start must run first, because frames are dropped
 * while bitmapHandler is null.
 */
package hl.zebracamera.hud;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.RemoteException;

import com.six15.hudservice.ByteFrame;
import com.six15.hudservice.CameraResolution;
import com.six15.hudservice.IHudService;
import com.renvevex.lime.zebracamera.ZebraCallback;

import java.io.ByteArrayOutputStream;
import java.util.List;

import timber.log.Timber;

public final class HudCameraStreamer 
{
    /**
     * Cast to ZebraCallback wherever it is read; null disables frame delivery, prompts and camera
     * start.
     */
    public CameraListener listener;
    /**
     * Written by HudEventHandler on every connection change; while it is null, startCameraIfReady
     * returns early and sendBitmapToHud skips the send.
     */
    public IHudService hudService;
    public final HudServiceConnector serviceManager;
    public final Handler mainHandler;
    /**
     * Null until start runs; onJpeg drops frames while it is null.
     */
    public Handler bitmapHandler;

    public final Paint paint;
    /**
     * Shared by every sendBitmapToHud call and reset after each encode.
     */
    public final ByteArrayOutputStream jpegStream;
    public final ByteFrame frame;
    /**
     * Set by HudEventHandler.onConnected; startCameraIfReady requires it.
     */
    public boolean headsetConnected;

    public Bitmap lastBitmap;
    /**
     * Elapsed-realtime milliseconds of the last accepted frame, used by onJpeg for its 33 ms
     * throttle.
     */
    public long lastFrameTime = 0L;
    public HandlerThread thread;

    public HudCameraStreamer(Context context, ZebraCallback callback)
    {
        // Built before the connector so the connector can route service and headset events back to
        // this object.
        HudEventHandler eventHandler = new HudEventHandler(this, Looper.getMainLooper());
        this.listener = callback;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.serviceManager = new HudServiceConnector(context.getApplicationContext(), eventHandler);
        this.jpegStream = new ByteArrayOutputStream();
        this.frame = new ByteFrame();
        this.paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    }
    private static final int TARGET_WIDTH = 640;
    private static final int TARGET_HEIGHT = 400;


    // Letterboxes the bitmap into the HUD frame size and sends it as JPEG.
    public final void sendBitmapToHud(Bitmap bitmap)
    {
        Paint paint = this.paint;
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        float width = rect.width();
        float height = rect.height();
        Matrix matrix = new Matrix();
        // Fit scale: for a 1280x720 source, min(400/720, 640/1280) = min(0.556, 0.5) = 0.5, so the
        // width fills 640 and the height becomes 360.
        float scale = Math.min(TARGET_HEIGHT / (float)height, TARGET_WIDTH / (float)width);
        // Offsets are in source pixels because the translate comes before the scale: for 1280x720,
        // dx = (640/0.5 - 1280)/2 = 0 and dy = (400/0.5 - 720)/2 = 40, giving 20-pixel bars top
        // and bottom after scaling.
        float dx = (TARGET_WIDTH / scale - width) / 2.0F;
        float dy = (TARGET_HEIGHT / scale - height) / 2.0F;
        matrix.postTranslate(dx, dy);
        matrix.postScale(scale, scale);

        // A new 640x400 target for each call; the areas outside the scaled image are not drawn on.
        Bitmap resizedHudBitmap = Bitmap.createBitmap(TARGET_WIDTH, TARGET_HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resizedHudBitmap);
        canvas.drawBitmap(bitmap, matrix, paint);

        resizedHudBitmap.compress(Bitmap.CompressFormat.JPEG, 95, this.jpegStream);
        this.frame.set_byte(this.jpegStream.toByteArray());
        // Without the reset the next frame would be appended to this one's bytes.
        this.jpegStream.reset();
        // Rendering and encoding happen even with no service; only the remote send is skipped.
        if (this.hudService != null) {
            try {
                this.hudService.sendBufferToHud(frame);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public final void start()    {
        thread = new HandlerThread(HudCameraStreamer.class.getName() + "_BitmapThread" );
        thread.start();
        // Created before connecting, so frames that arrive after the service connects find a
        // handler.
        bitmapHandler = new Handler(thread.getLooper());
        this.serviceManager.connectToService();
    }

    /**
     * Called when the headset connects; it starts nothing until the service is bound, the headset
     * is connected and the client reports its camera open.
     */
    public final void startCameraIfReady() {
        if (hudService == null) {
            return;
        }

        if (!headsetConnected) {
            return;
        }

        if (listener != null) {
            ZebraCallback callback = (ZebraCallback) listener;
            Timber.d("ANDRSDK-1079 isReadyForCamera");
            if (callback.client.isCameraOpen()) {
                // A RemoteException or IllegalArgumentException from any service call here is
                // printed and ends the attempt.
                try {
                    List<CameraResolution> resolutions = this.hudService.getSupportedCameraResolutions();
                    if (resolutions != null) {
                        CameraResolution highResVer = null;
                        // Takes the first listed resolution; a null or empty list leaves capture
                        // unstarted.
                        if (resolutions.size() != 0) {
                            CameraResolution s = resolutions.get(0);
                            highResVer = s;
                        }

                        if (highResVer != null) {
                            // The resolution is set before raw capture starts.
                            this.hudService.setCameraResolution(highResVer);
                            this.hudService.startRawCameraCapture();
                        }
                    }
                }
                catch (RemoteException | IllegalArgumentException exception) {
                    exception.printStackTrace();
                }            }
        }
    }
}
