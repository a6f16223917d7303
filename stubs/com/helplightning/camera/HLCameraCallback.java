// Stands in for the camera-device library (com.helplightning.camera): what a camera reports to its owner.
package com.helplightning.camera;

public interface HLCameraCallback {
    void onCameraOpened(int cameraId);

    void onCameraOpenError(int cameraId);

    void onCameraReleased();

    void onExternalCameraConnected(int cameraId);

    void onExternalCameraDisconnected(int cameraId);

    void onFrozenImageCaptured(byte[] jpeg, int rotation, boolean isUntilViewed);

    void onCameraFreezeStateChanged(FrozenState frozenState);

    void onFrameCaptured(byte[] nv21, int width, int height, int rotation, int cameraId);

    void onHighResPictureCaptured(byte[] jpeg, int rotation);

    void onHighResPictureCaptureError();

    boolean isThisCameraActive(HLCameraInterface camera);
}
