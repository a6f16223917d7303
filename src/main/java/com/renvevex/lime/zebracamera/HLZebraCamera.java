/*
 * Wraps a head-mounted display's camera as a BaseHLCamera and, while the headset is connected,
 * mirrors the phone screen to it. Connection changes arrive through onConnected: on connect it
 * asks the user for screen capture and starts a push thread plus a Timer whose CameraPollTask
 * posts a frame sender every 80 ms; on disconnect it tears these down. After the activity returns
 * the capture grant, setupMediaProjection builds a virtual display that renders into imageReader.
 * Camera frames come back through onCameraImage, which converts them to YUV for the callback and
 * drives the freeze state set by freeze, startPreview and openCamera.
 */
package com.renvevex.lime.zebracamera;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.RemoteException;

import androidx.appcompat.app.AppCompatActivity;

import com.helplightning.camera.BaseHLCamera;
import com.helplightning.camera.FrozenState;
import com.helplightning.camera.HLCameraCallback;
import com.helplightning.camera.HLCameraSetup;
import com.six15.hudservice.IHudService;

import hl.zebracamera.hud.HudCameraStreamer;
import hl.zebracamera.hud.ImagePushThread;

import java.io.ByteArrayOutputStream;
import java.util.Timer;

import timber.log.Timber;

public class HLZebraCamera extends BaseHLCamera implements Application.ActivityLifecycleCallbacks {

    public static final String ACTION_START_INTENT_SERVICE = "com.six15.hudservice.ACTION_START_INTENT_SERVICE";
    /**
     * Request code for the screen-capture prompt started in requestScreenCapture; the result for
     * this code carries the resultCode and Intent that setupMediaProjection expects.
     */
    public static final int SCREEN_CAPTURE_REQUEST_ID = 1984;

    /**
     * Headset streamer created and started in the constructor; its headsetConnected flag gates
     * freezing, opening, pictures and capture restarts, and its hudService is used to stop the
     * camera and clear the display.
     */
    public final HudCameraStreamer zebraConnection;

    public boolean cameraOpen;
    public boolean highResRequested;
    /**
     * NOT_FROZEN passes frames on, FREEZING turns the next frame into the frozen image, FROZEN
     * drops frames; see onCameraImage.
     */
    public FrozenState frozenState;

    /**
     * Replaced rather than reused by startCapture, since a cancelled Timer cannot schedule again;
     * cancelled on disconnect, on onUserWantsToShareScreen and on shutdown.
     */
    public Timer timer;
    public ImagePushThread cameraThread;

    /**
     * Mirroring pipeline: the projection feeds virtualDisplay, which renders into imageReader,
     * which the poll task reads. All three are released together in stopHandlerThread and rebuilt
     * by setupMediaProjection.
     */
    public MediaProjection mediaProjection;
    public ImageReader imageReader;
    public VirtualDisplay virtualDisplay;

    public AppCompatActivity activity;
    public HLCameraCallback callback;

    /**
     * Real display size in pixels, filled in place by getRealSize before the push thread or
     * capture prompt is created; the reader and virtual display are sized from it, so it stays 0x0
     * until an activity has been available.
     */
    public final Point screenSize = new Point(0, 0);


    public void setActivity(AppCompatActivity activity) {
        this.activity = activity;
    }
    public HLZebraCamera(AppCompatActivity activity, HLCameraCallback callback) {
        zebraConnection = new HudCameraStreamer(
                activity.getApplicationContext(), new ZebraCallback(this, activity)
        );
        zebraConnection.start();

        this.activity = activity;
        this.callback = callback;
        this.frozenState = FrozenState.NOT_FROZEN;

        // If the headset is already connected, the capture prompt is shown at once instead of
        // waiting for onConnected.
        if (isConnected()) requestScreenCapture();
    }


    /**
     * Order on connect: ask for capture, start the push thread and poll timer, then report the
     * connection. On disconnect the push thread and mirroring are torn down before the headset
     * camera is stopped and the disconnect is reported.
     */
    public void onConnected(Boolean connected) {
        Timber.d("ANDRSDK-1079 onConnected: %s", connected);
        if (connected) {
            Timber.d("ANDRSDK-1079 connected");
            requestScreenCapture();
            startCapture();
            // Notify that the external camera is connected
            if (callback != null) {
                callback.onExternalCameraConnected(102);
            }
        }
        else {
            stopHandlerThread();
            if (timer != null && cameraThread != null) timer.cancel();
            closeZebraCamera();

            if (callback != null) {
                callback.onExternalCameraDisconnected(102);
            }
        }
    }

    /**
     * Asks again for screen capture while the headset is connected; requestScreenCapture does
     * nothing if a projection already exists.
     */
    public void onUserWantsToStopScreenShare() {
        if (isConnected()) requestScreenCapture();

    }
    /**
     * With the headset connected and mirroring active, stops the push thread, releases the
     * projection pipeline and cancels polling; capture starts again on the next connect or
     * activity resume.
     */
    public void onUserWantsToShareScreen(){
        if (isConnected() && mediaProjection != null) {
            stopHandlerThread();
            if (timer != null && cameraThread != null) timer.cancel();
        }
    }

    /**
     * Rebuilds the reader at the new real size, for example 2340x1080 after rotating from
     * 1080x2340, and points the resized virtual display at it.
     */
    @Override
    public void onConfigurationChanged() {
        if (virtualDisplay != null && activity != null) {
            activity.getWindowManager().getDefaultDisplay().getRealSize(screenSize);
            ImageReader oldReader = imageReader;
            imageReader = ImageReader.newInstance(screenSize.x, screenSize.y, 1, 2);
            virtualDisplay.resize(screenSize.x, screenSize.y, activity.getResources().getConfiguration().densityDpi);
            virtualDisplay.setSurface(imageReader.getSurface());
            // The old reader is closed only after the display has switched to the new surface, so
            // the display is not left writing into a closed one.
            if (oldReader != null) oldReader.close();
        }
    }

    /**
     * Final teardown: stops capture and detaches the activity, streamer listener and callback so
     * later events reach none of them; the streamer itself stays referenced because the field is
     * final.
     */
    public void shutdown() {
        stopHandlerThread();
        if (timer != null) timer.cancel();
        activity = null;
        zebraConnection.listener = null;
        callback = null;
    }

    /**
     * Only requests a freeze; the frame that completes it is handled in onCameraImage. Ignored
     * while disconnected or when a freeze is already pending or done.
     */
    @Override
    public void freeze() {
        if (!zebraConnection.headsetConnected) return;// If not connected don't bother with freeze state
        if (frozenState != FrozenState.NOT_FROZEN) return;
        frozenState = FrozenState.FREEZING;
    }

    /**
     * Clears any freeze state and asks the streamer to start the headset camera; does nothing
     * while disconnected.
     */
    @Override
    public void startPreview() {
        Timber.d("ANDRSDK-1079 ZEBRA startPreview");
        if (!zebraConnection.headsetConnected) return;// If not connected don't bother with freeze state
        if (frozenState != FrozenState.NOT_FROZEN) {
            Timber.d("ZEBRA startPreview and set to NOT_FROZEN");
            frozenState = FrozenState.NOT_FROZEN;
        }
        Timber.d("ZEBRA openZebraCamera %s", frozenState);
        zebraConnection.startCameraIfReady();
    }

    /**
     * Starts a push thread sized to the current screen unless one is still alive, then replaces
     * the timer with one that runs CameraPollTask at once and every 80 ms, about 12 ticks per
     * second.
     */
    public final void startCapture() {

        if (cameraThread == null || !cameraThread.isAlive()) {
            if (activity != null) {
                activity.getWindowManager().getDefaultDisplay().getRealSize(screenSize);
            }
            cameraThread = new ImagePushThread(screenSize);
            cameraThread.start();
        }

        if (timer != null && cameraThread != null) timer.cancel();
        timer = new Timer();
        timer.schedule(new CameraPollTask(this), 0, 80);
    }

    /**
     * Stops capture: quits the push thread, releases the projection pipeline and blanks the
     * headset display.
     */
    public final void stopHandlerThread() {
        Timber.d("andrsdk-105 stopHandlerThread");
        if (cameraThread != null) cameraThread.quitSafely();

        // The display and reader are released only when a projection exists; nulling
        // mediaProjection lets requestScreenCapture prompt again.
        if (mediaProjection != null) {
            mediaProjection.stop();
            if (virtualDisplay != null) {
                virtualDisplay.release();
                virtualDisplay = null;
            }

            if (imageReader != null) {
                if (imageReader.getSurface() != null) {
                    imageReader.getSurface().release();
                }
                imageReader.close();
                imageReader = null;
            }

            mediaProjection = null;
        }

        // Reset hud
        try {
            // A RemoteException here is logged and swallowed, so callers such as onConnected
            // continue with their own teardown.
            IHudService hudService = zebraConnection.hudService;
            if (hudService != null) {
                hudService.clearHudDisplay();
            }
        } catch (RemoteException e) {
            Timber.e(e, "Error clearing the hud display");
        }
    }

    /**
     * Stops the headset camera only when the HUD service is bound and the headset connected;
     * remote failures are printed and ignored.
     */
    public final void closeZebraCamera() {
        Timber.d("ANDRSDK-1079 ZEBRA closeZebraCamera %s", frozenState);
        IHudService hudService = zebraConnection.hudService;
        if (hudService != null && zebraConnection.headsetConnected) {
            try {
                hudService.stopCamera();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Takes the activity result of the capture prompt. Any previous display and reader are
     * released before a new reader sized to screenSize is created, so only one pipeline exists at
     * a time.
     */
    public void setupMediaProjection(Activity activity, int resultCode, Intent data) {
        MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);

        if (mediaProjectionManager == null) return;
        mediaProjection = mediaProjectionManager.getMediaProjection(resultCode, data);

        if (mediaProjection == null) return;
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }

        if (imageReader != null) {
            if (imageReader.getSurface() != null) {
                imageReader.getSurface().release();
            }
            imageReader.close();
            imageReader = null;
        }

        // maxImages is 2, so the reader can hold the image being read and the next one the display
        // writes.
        imageReader = ImageReader.newInstance(screenSize.x, screenSize.y, 1, 2);

        // The virtual display is created only while an activity is attached, because its density
        // comes from that activity's configuration; AUTO_MIRROR makes it show the default
        // display's contents.
        if (this.activity != null) {
            virtualDisplay = mediaProjection.createVirtualDisplay(
                    "HL_virtual_display",
                    screenSize.x,
                    screenSize.y,
                    this.activity.getResources().getConfiguration().densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    imageReader.getSurface(),
                    null,
                    null);
        }
    }

    /**
     * Handles one frame from the headset camera according to frozenState.
     */
    public void onCameraImage(Bitmap bitmap) {
        switch (frozenState) {
            case NOT_FROZEN:
                if (callback != null) {
                    int inputWidth = bitmap.getWidth();
                    int inputHeight = bitmap.getHeight();

                    int[] argb = new int[inputWidth * inputHeight];

                    bitmap.getPixels(argb, 0, inputWidth, 0, 0, inputWidth, inputHeight);

                    // NV21 layout: a full Y plane followed by interleaved V,U pairs at quarter
                    // resolution. For 640x480 that is 307200 Y bytes plus 153600 chroma bytes,
                    // 460800 in all.
                    byte[] yuv = new byte[inputWidth * inputHeight * 3 / 2];
                    int y_index = 0;
                    int uv_index = inputWidth * inputHeight;

                    for (int j = 0; j < inputHeight; j++) {
                        for (int i = 0; i < inputWidth; i++) {
                            int red = (argb[j * inputWidth + i] & 0x00ff0000) >> 16;
                            int green = (argb[j * inputWidth + i] & 0x0000ff00) >> 8;
                            int blue = (argb[j * inputWidth + i] & 0x000000ff);

                            // BT.601 integer conversion to limited range: white (255,255,255)
                            // gives y 235 with u and v 128, and black gives y 16.
                            int y = ((66 * red + 129 * green + 25 * blue + 128) >> 8) + 16;
                            int u = ((-38 * red + -74 * green + 112 * blue + 128) >> 8) + 128;
                            int v = ((112 * red + -94 * green + -18 * blue + 128) >> 8) + 128;

                            // Keeps each value within 0..255 before the narrowing byte cast.
                            y = y < 0 ? 0 : (y > 255 ? 255 : y);
                            u = u < 0 ? 0 : (u > 255 ? 255 : u);
                            v = v < 0 ? 0 : (v > 255 ? 255 : v);

                            yuv[y_index++] = (byte) y;
                            // Chroma is taken on even rows at even pixel indices (V then U)
                            if (j % 2 == 0 && (j * inputWidth + i) % 2 == 0) {
                                yuv[uv_index++] = (byte)v;
                                yuv[uv_index++] = (byte)u;
                            }
                        }
                    }
                    callback.onFrameCaptured(yuv, bitmap.getWidth(), bitmap.getHeight(), 0, 102);

                    // A pending high-res request is served from this same frame as a quality-100
                    // JPEG, then cleared so one picture is delivered per request.
                    if (highResRequested) {
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                        callback.onHighResPictureCaptured(stream.toByteArray(), 0);
                        highResRequested = false;
                    }
                }
                break;
            // First frame after freeze(): stops the headset camera, marks the state FROZEN even
            // without a callback, then reports the new state and delivers this frame as the frozen
            // JPEG.
            case FREEZING:
                closeZebraCamera();
                frozenState = FrozenState.FROZEN;
                if (callback != null) {
                    callback.onCameraFreezeStateChanged(frozenState);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    callback.onFrozenImageCaptured(stream.toByteArray(), 0, false);
                }
                break;
            case FROZEN:
                // Frames arriving while frozen are dropped until startPreview or openCamera resets
                // the state.
                break;
        }
    }

    public void onCameraImageRawJpeg(byte[] jpegBytes) {
    }

    /* ======================================================== */
    /* ========== OVERRIDE BaseHLCamera PROPERTIES =========== */
    /* ====================================================== */

    @Override
    public int getOpenCameraId() {
        // Same id passed to the connect, disconnect, frame and open callbacks.
        return 102;
    }

    @Override
    public FrozenState getFrozenState() {
        return frozenState;
    }

    @Override
    public String getName() {
        return "HD 4000";
    }

    @Override
    public int getOnIcon() {
        return R.drawable.ic_hmd;
    }

    @Override
    public int getOffIcon() {
        return R.drawable.ic_hmd;
    }

    @Override
    public int getNumberOfCameras() {
        // One camera while the headset is connected, none otherwise.
        return zebraConnection.headsetConnected ? 1 : 0;
    }

    @Override
    public int setCurrentRotation(int angle) {
        return 0;
    }

    @Override
    public boolean isTorched() {
        return false;
    }

    @Override
    public boolean setTorch(boolean state) {
        return false;
    }

    @Override
    public boolean isCameraAppropriate() {
        return isConnected();
    }

    @Override
    public boolean isCameraOpen() {
        return cameraOpen;
    }

    @Override
    public void takeHighResPicture() {
        // Sets a one-shot flag served by the next unfrozen frame in onCameraImage; while
        // disconnected the request fails at once through onHighResPictureCaptureError.
        if (zebraConnection.headsetConnected){
            highResRequested = true;
        } else {
            Timber.e("Zebra not connected, cancel takeHighResPicture");
            if (callback != null) callback.onHighResPictureCaptureError();
        }
    }
    @Override
    public void openCamera(HLCameraSetup setup) {
        // Returns early while already open. Requires a connected headset, clears any freeze, marks
        // the camera open, starts it and reports onCameraOpened; when disconnected it returns
        // without marking open.
        if (cameraOpen) return;

        Timber.d("ZEBRA openCamera. Zebra connected: %s", zebraConnection.headsetConnected);
        if (!zebraConnection.headsetConnected) return;

        if (frozenState != FrozenState.NOT_FROZEN) {
            Timber.d("ZEBRA openCamera and set to NOT_FROZEN");
            frozenState = FrozenState.NOT_FROZEN;
        }

        if (!cameraOpen) {
            cameraOpen = true;
            Timber.d("ZEBRA openZebraCamera %s", frozenState);
            zebraConnection.startCameraIfReady();
            if (callback != null) callback.onCameraOpened(102);
        }
    }

    @Override
    public void releaseCamera() {
        // cameraOpen is cleared even when disconnected, so a later openCamera is not blocked.
        if (zebraConnection.headsetConnected) closeZebraCamera();
        cameraOpen = false;
    }

    public boolean isConnected() {
        return zebraConnection != null && zebraConnection.headsetConnected;
    }

    public final void requestScreenCapture() {
        // Shows the system screen-capture prompt only when no projection exists and an activity is
        // attached; the screen size is read first so setupMediaProjection can size the reader from
        // it.
        if (mediaProjection == null && activity != null) {
            activity.getWindowManager().getDefaultDisplay().getRealSize(screenSize);

            MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            if (mediaProjectionManager != null) {
                activity.startActivityForResult(
                        mediaProjectionManager.createScreenCaptureIntent(),
                        SCREEN_CAPTURE_REQUEST_ID);
            }
        }

    }

    /* ====================================== */
    /* ======== ACTIVITY LIFE CYCLE ========= */
    /* ==================================== */

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Dropping the activity reference halts later size lookups and prompts, which all check
        // the activity for null.
        this.activity = null;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Timber.d("onActivityStarted");
        if (zebraConnection != null) {
            Timber.d("onActivityStarted for real");
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (zebraConnection != null) {
            Timber.d("ZEBRA onActivityStopped %s", activity.getLocalClassName());
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Timber.d("onActivityResumed");
        // Restarts capture when an activity resumes with the headset connected; startCapture
        // reuses a live push thread and only replaces the timer.
        if (zebraConnection != null) {
            Timber.d("onActivityResumed for real");
            if (zebraConnection.headsetConnected) {
                startCapture();
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

}
