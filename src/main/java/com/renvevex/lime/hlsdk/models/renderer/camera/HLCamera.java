// Stand-in for the device camera driver: it keeps the open, torch, rotation and freeze state and reports them to its owner, but delivers no frames.
package com.renvevex.lime.hlsdk.models.renderer.camera;

import android.os.Handler;
import android.os.Looper;

import com.helplightning.camera.FrozenState;
import com.helplightning.camera.HLCameraCallback;
import com.helplightning.camera.HLCameraSetup;
import com.renvevex.lime.hlsdk.R;

/**
 * The hardware camera shared by the front and back camera entries. Callbacks run on the camera
 * thread's looper.
 */
public class HLCamera {
    private final HLCameraCallback callback;
    private final Handler cameraHandler;
    private final Handler mainHandler;

    private boolean cameraOpen = false;
    private boolean torched = false;
    private int cameraId = -1;
    private int rotation = 0;
    private FrozenState frozenState = FrozenState.NOT_FROZEN;

    public HLCamera(HLCameraCallback callback, Looper cameraLooper, Handler mainHandler) {
        this.callback = callback;
        this.cameraHandler = new Handler(cameraLooper);
        this.mainHandler = mainHandler;
    }

    public synchronized void openCamera(HLCameraSetup setup) {
        cameraId = setup.getCameraId();
        cameraOpen = true;
        frozenState = FrozenState.NOT_FROZEN;
        final int id = cameraId;
        cameraHandler.post(() -> callback.onCameraOpened(id));
    }

    public synchronized void releaseCamera() {
        if (!cameraOpen) {
            return;
        }
        cameraOpen = false;
        torched = false;
        cameraHandler.post(callback::onCameraReleased);
    }

    public synchronized void startPreview() {
        if (cameraOpen && frozenState != FrozenState.NOT_FROZEN) {
            frozenState = FrozenState.NOT_FROZEN;
            cameraHandler.post(() -> callback.onCameraFreezeStateChanged(FrozenState.NOT_FROZEN));
        }
    }

    public synchronized void freeze() {
        if (cameraOpen && frozenState == FrozenState.NOT_FROZEN) {
            frozenState = FrozenState.FROZEN;
            cameraHandler.post(() -> callback.onCameraFreezeStateChanged(FrozenState.FROZEN));
        }
    }

    /**
     * There is no sensor to take a picture with, so the owner hears of an error.
     */
    public void takeHighResPicture() {
        mainHandler.post(callback::onHighResPictureCaptureError);
    }

    public synchronized FrozenState getFrozenState() {
        return frozenState;
    }

    public int getNumberOfCameras() {
        return android.hardware.Camera.getNumberOfCameras();
    }

    public int getOffIcon() {
        return R.drawable.hltheme_ic_camera_back_off;
    }

    public int getOnIcon() {
        return R.drawable.hltheme_ic_camera_back_on;
    }

    public synchronized boolean isCameraOpen() {
        return cameraOpen;
    }

    public synchronized boolean isTorched() {
        return torched;
    }

    /**
     * @return the rotation now in use
     */
    public synchronized int setCurrentRotation(int deviceRotation) {
        rotation = deviceRotation;
        return rotation;
    }

    /**
     * @return whether the torch state changed
     */
    public synchronized boolean setTorch(boolean on) {
        if (!cameraOpen || torched == on) {
            return false;
        }
        torched = on;
        return true;
    }
}
