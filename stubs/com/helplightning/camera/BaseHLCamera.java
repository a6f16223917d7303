// Stands in for the camera-device library (com.helplightning.camera): the base of every selectable camera.
package com.helplightning.camera;

import android.hardware.Camera;

public abstract class BaseHLCamera implements HLCameraInterface, Comparable<BaseHLCamera> {

    public abstract void freeze();

    public abstract FrozenState getFrozenState();

    public abstract String getName();

    public abstract int getNumberOfCameras();

    public abstract int getOffIcon();

    public abstract int getOnIcon();

    public abstract int getOpenCameraId();

    public abstract boolean isCameraAppropriate();

    public abstract boolean isCameraOpen();

    public abstract boolean isTorched();

    public abstract void onConfigurationChanged();

    public abstract void openCamera(HLCameraSetup setup);

    public abstract void releaseCamera();

    public abstract int setCurrentRotation(int rotation);

    public abstract boolean setTorch(boolean on);

    public abstract void startPreview();

    public abstract void takeHighResPicture();

    // Camera lists sort the front camera first, then by id: back (0), AR (101), external (102).
    @Override
    public int compareTo(BaseHLCamera other) {
        return Integer.compare(sortKey(), other.sortKey());
    }

    private int sortKey() {
        int id = getOpenCameraId();
        return id == Camera.CameraInfo.CAMERA_FACING_FRONT ? -1 : id;
    }
}
