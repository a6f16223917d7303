/*
 * Applies HUD service callbacks to HudCameraStreamer. Connection changes store the service and
 * show install or permission prompts through the client's activity. Headset changes record the
 * state, notify the client and, on connect, try to start the camera. JPEG frames are throttled and
 * handed to the bitmap thread for decoding.
 */
package hl.zebracamera.hud;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Toast;

import com.six15.hudservice.ByteFrame;
import com.six15.hudservice.IHudService;
import com.renvevex.lime.zebracamera.ZebraCallback;

import timber.log.Timber;

public final class HudEventHandler
    extends HudCallback
{
    public final HudCameraStreamer camera;

    public HudEventHandler(HudCameraStreamer camera, Looper looper)
    {
        super(looper);
        this.camera = camera;
    }

    @Override
    public final void onServiceConnectionChanged(boolean connected, IHudService service, Intent permissionIntent)
    {
        Timber.d("ANDRSDK-1079 onServiceConnectionChanged");
        // Stored before any branch, so a disconnect clears the service even when a prompt is
        // shown.
        this.camera.hudService = service;
        // A disconnect with no permission intent is shown as a toast that the companion app must
        // be installed.
        if (!connected && permissionIntent == null) {

            if (camera.listener != null) {
                Toast.makeText(((ZebraCallback) camera.listener).activity, "Six15 ST1 app must be installed.", Toast.LENGTH_LONG).show();
            }

        }
        // A permission intent, such as the launch intent from onNullBinding, is started from the
        // client's activity.
        if (permissionIntent != null) {
            if (camera.listener != null) {
                ZebraCallback callback = (ZebraCallback) camera.listener;
                Timber.d("ANDRSDK-1079 onServiceAppNeedsPermissions");
                callback.activity.startActivity(permissionIntent);
            }
        }
    }

    @Override
    public final void onConnected(boolean connected) {
        this.camera.headsetConnected = connected;

        if (camera.listener != null) {
            ZebraCallback callback = (ZebraCallback) camera.listener;
            Timber.d("ANDRSDK-1079 onHeadsetConnected: %s", Boolean.valueOf(connected));
            callback.client.onConnected(connected);
        }
        if (connected)
        {
            // Only a connect tries to start the camera; a disconnect just records the state.
            this.camera.startCameraIfReady();
        }
    }

    @Override
    public final void onJpeg(ByteFrame byteFrame) {
        long now = SystemClock.elapsedRealtime();
        // Frames less than 33 ms after the last accepted one are dropped; with frames at 100, 120
        // and 140 ms, 120 is dropped (20 ms) and 140 is kept (40 ms).
        if (now - this.camera.lastFrameTime > 33L) {
            // A second clock read, so the stored time can be slightly later than now.
            this.camera.lastFrameTime = SystemClock.elapsedRealtime();
            if (this.camera.bitmapHandler != null) {
                // Pending decodes are discarded, so only the newest frame waits on the worker
                // thread.
                this.camera.bitmapHandler.removeCallbacksAndMessages(null);
                this.camera.bitmapHandler.post(new FrameDecodeTask(this, byteFrame));
            }
        }

    }
}
